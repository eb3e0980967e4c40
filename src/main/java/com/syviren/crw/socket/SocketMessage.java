/*
 * A one-shot result holder: the caller blocks in get() on this object's monitor until
 * handleResponse or onRemotingException records an outcome and calls notifyAll. A negative error
 * code makes get() throw InheExceptionBase with that code and message; otherwise it returns the
 * stored response.
 */
package com.syviren.crw.socket;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.exception.ErrCode;

public class SocketMessage {

    private Boolean isDone = false;
    /**
     * 0 means success; get() treats only negative codes as failures.
     */
    private Integer errorCode = 0;
    private String errorMsg;
    private Object appRequ;
    private Object appResp;


    public SocketMessage(Object appRequ) {
        this.appRequ = appRequ;
    }

    public Object get() {
        try {
            //等待直到有结果返回
            synchronized (this) {
                // The loop covers spurious wakeups, and it skips waiting entirely if the message
                // was completed before get() was called.
                while (!isDone) {
                    wait();
                }
            }
        } catch (Exception ex) {
            // An interrupt while waiting is reported as CRW_SOCKET_LOCK.
            throw new InheExceptionBase(ErrCode.CRW_SOCKET_LOCK, ex.toString());
        }

        if (errorCode < 0) {
            throw new InheExceptionBase(errorCode, errorMsg);
        }

        return appResp;
    }


    public void handleResponse(Object _appResponse) {
        appResp = _appResponse;
        setDone();
    }


    public void onRemotingException(int _errorCode, String _errorMsg) {
        errorCode = _errorCode;
        errorMsg = _errorMsg;
        setDone();
    }

    public Object getAppRequ() {
        return appRequ;
    }

    private void setDone() {
        synchronized (this) {
            isDone = true;
            notifyAll();
        }
    }
}
