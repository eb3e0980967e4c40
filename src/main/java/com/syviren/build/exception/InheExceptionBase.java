package com.syviren.build.exception;

/**
 * 带错误码的异常; toString 无消息时只给错误码, 否则为 "错误码:消息"。
 */
public class InheExceptionBase extends RuntimeException {

    private final int errorCode;

    public InheExceptionBase(int errorCode) {
        this.errorCode = errorCode;
    }

    public InheExceptionBase(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return getMessage() == null ? errorCode + "" : errorCode + ":" + getMessage();
    }
}
