package com.syviren.utils;

import java.util.UUID;

/**
 * 唯一编码, 每次调用都不同。
 */
public class CodeUtil {

    public static String getMqCode() {
        return uuid();
    }

    public static String getCmdCode() {
        return uuid();
    }

    public static String getMessageId() {
        return uuid();
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
