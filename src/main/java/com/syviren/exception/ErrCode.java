package com.syviren.exception;

/**
 * 错误码, 均为负数。
 */
public class ErrCode {
    public static final int CRW_UNKNOW = -9000;
    public static final int CRW_MQ_SEND = -9001;
    public static final int CRW_COM_OFFLINE = -9002;
    public static final int CRW_INIT_PROTOCOL = -9003;
    public static final int CRW_DEV_OFFLINE = -9004;
    public static final int CRW_SESSION_NULL = -9005;
    public static final int CRW_SOCKET_NOSERVER = -9006;
    public static final int CRW_SOCKET_FORMAT = -9007;
    public static final int CRW_SOCKET_TIMEOUT = -9008;
    public static final int CRW_SOCKET_LOCK = -9009;
    public static final int CRW_CMD_CONTENT_NULL = -9010;
    public static final int CRW_CMD_OVERFLOW = -9011;
    public static final int CRW_FIELD_NOT = -9012;
    public static final int CRW_DEVICEID_NOT = -9013;
    public static final int CRW_PARAMS_NOT = -9014;
    public static final int CRW_ADDR_NOT = -9015;
    public static final int CRW_CMD_TIMEOUT = -9016;
}
