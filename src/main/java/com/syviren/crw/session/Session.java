/*
 * Holds the state of one pooled protocol module: its handle and the JNA pointer to the native
 * module, the device address and communication server, and the command in flight with its
 * timestamps and a text record of the packets sent and received. The manager reuses instances, so
 * it clears the command fields after each command ends.
 */
package com.syviren.crw.session;

import com.sun.jna.Pointer;

public class Session {
    private Integer handle;
    private Pointer pointer;
    /**
     * Empty by default. A session that is never given an address keeps this value and is never
     * entered into the address map.
     */
    private String addr = "";
    private String comSrv;
    private String scheme;

    public Integer getHandle() {
        return handle;
    }

    public void setHandle(Integer handle) {
        this.handle = handle;
    }

    public Pointer getPointer() {
        return pointer;
    }

    protected void setPointer(Pointer pointer) {
        this.pointer = pointer;
    }

    public String getAddr() {
        return addr;
    }

    protected void setAddr(String addr) {
        this.addr = addr;
    }

    public String getComSrv() {
        return comSrv;
    }

    public void setComSrv(String comSrv) {
        this.comSrv = comSrv;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    private String lastCmd = "";
    private Long lastCmdTime;
    private Long lastCmdPacketTime;
    private Long lastCmdRevTime;

    private String packet;

    protected String getLastCmd() {
        return lastCmd;
    }

    protected void setLastCmd(String lastCmd) {
        this.lastCmd = lastCmd;
    }

    protected Long getLastCmdTime() {
        return lastCmdTime;
    }

    public void setLastCmdTime(Long lastCmdTime) {
        this.lastCmdTime = lastCmdTime;
    }

    public Long getLastCmdPacketTime() {
        return lastCmdPacketTime;
    }

    public void setLastCmdPacketTime(Long lastCmdPacketTime) {
        this.lastCmdPacketTime = lastCmdPacketTime;
    }

    public Long getLastCmdRevTime() {
        // A missing receive time reads as 0. Elapsed-time checks against the current clock then
        // treat the session as long idle instead of failing on null.
        return lastCmdRevTime == null ? 0 : lastCmdRevTime;
    }

    public void setLastCmdRevTime(Long lastCmdRevTime) {
        this.lastCmdRevTime = lastCmdRevTime;
    }

    public String getPacket() {
        return packet;
    }

    public void setPacket(String packet) {
        // A value of 1024 characters or more is ignored and the earlier record is kept. A null
        // argument throws.
        if (packet.length() < 1024) {
            this.packet = packet;
        }
    }
}
