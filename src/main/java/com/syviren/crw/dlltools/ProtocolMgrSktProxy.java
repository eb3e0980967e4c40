/*
 * Implements IProxy by sending each operation as a named JSON request through SocketClientPool and
 * turning the JSON reply back into native-style results. Replies carry an integer code, with
 * negative values treated as failure. Packet calls also carry a data string that is decoded into
 * the caller's byte buffer. A module Pointer here only wraps the numeric handle returned by
 * CreateModule, and getBaseAddress recovers that number so later requests can send it back as
 * "handle".
 */
package com.syviren.crw.dlltools;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.crw.socket.SocketClientPool;
import com.syviren.utils.StringUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProtocolMgrSktProxy implements IProxy {

    public static final Log logger = LogFactory.getLog(ProtocolMgrSktProxy.class);

    @Autowired
    SocketClientPool socketClientPool;

    @Override
    public void initializeProxy() {
        // Delegates setup to the pool, through which every other method sends.
        socketClientPool.initClient();
    }

    @Override
    public Pointer createModuleProxy(int Handle) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle", Handle);
        paramters.put("svctype", 0);
        paramters.put("param", "");

        JSONObject result = socketClientPool.invokeWithSync("CreateModule",paramters);
        // A negative code becomes an exception carrying that code rather than a return value.
        if(result.getInteger("code")<0) {
            throw new InheExceptionBase(result.getInteger("code"));
        }
        // Wraps the numeric handle as a Pointer address; it is never dereferenced here, only
        // turned back into a number by getBaseAddress.
        return new Pointer(result.getLongValue("handle"));
    }

    @Override
    public int resetModuleProxy(Pointer hModule) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle",this.getBaseAddress(hModule));
        JSONObject result = socketClientPool.invokeWithSync("ResetModule",paramters);

        return result.getInteger("code");
    }

    @Override
    public int freeModuleProxy(Pointer hModule) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle",this.getBaseAddress(hModule));
        JSONObject result = socketClientPool.invokeWithSync("FreeModule",paramters);

        return result.getInteger("code");
    }

    @Override
    public int createPacketProxy(Pointer hModule, String Device, String DeviceAddress, String Field, String Parameter, byte[] OutBytes) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle",this.getBaseAddress(hModule));
        paramters.put("device",Device);
        paramters.put("conaddr",DeviceAddress);
        paramters.put("fieldid",Field);
        paramters.put("params",Parameter);

        JSONObject result = socketClientPool.invokeWithSync("CreatePacket",paramters);
        int code = result.getInteger("code");
        // Negative codes are returned unchanged and OutBytes is left untouched.
        if(code < 0) {
            return code;
        }

        String data = result.getString("data");
        // The decoded data is copied to the front of OutBytes, which must be at least that long,
        // and its length is returned instead of the code.
        byte[] newPacket = StringUtil.hexStringToBytes(data,0);
        for(int i=0;i<newPacket.length;i++) {
            OutBytes[i] = newPacket[i];
        }
        return newPacket.length;

    }

    @Override
    public int analysizeAsyncPacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {
        return 0;
    }

    /**
     * integrate socket and protocal
     * @param hModule
     * @param Device
     * @param DeviceAddress
     * @param IOBuffer
     * @param IOLen
     * @return
     */
    @Override
    public int analysizePacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle",this.getBaseAddress(hModule));
        paramters.put("device",Device);
        paramters.put("conaddr",DeviceAddress);
        // IOLen's value is passed as the length of IOBuffer to convert, so only the filled part is
        // sent.
        paramters.put("data",StringUtil.bytesToHexString(IOBuffer,IOLen.getValue()));

        JSONObject result = socketClientPool.invokeWithSync("AnalysizePacket",paramters);
        int code = result.getInteger("code");
        if(code < 0) {
            return code;
        }

        String data = result.getString("data");
        byte[] newPacket = null;
        // Code 0 treats the reply data as text, copied as bytes in the platform default charset;
        // code 1 treats it as packet data to decode.
        if(code == 0){
            newPacket = data.getBytes();
        }else if( code == 1){
            newPacket = StringUtil.hexStringToBytes(data,0);
        }

        // The reply overwrites IOBuffer from the start and IOLen is set to the new length, so the
        // buffer must be large enough for the reply.
        for(int i=0;i<newPacket.length;i++) {
            IOBuffer[i] = newPacket[i];
        }
        IOLen.setValue(newPacket.length);

        return code;
    }

    @Override
    public int anlysizeEventProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {

        JSONObject paramters = new JSONObject();
        paramters.put("handle",this.getBaseAddress(hModule));
        paramters.put("device",Device);
        paramters.put("conaddr",DeviceAddress);
        paramters.put("data",StringUtil.bytesToHexString(IOBuffer,IOLen.getValue()));

        JSONObject result = socketClientPool.invokeWithSync("AnalysizeEvent",paramters);
        int code = result.getInteger("code");
        if(code < 0) {
            return code;
        }

        String data = result.getString("data");
        // Same in-place buffer exchange as analysizePacketProxy, but here the reply data is
        // decoded the same way for every non-negative code.
        byte[] newPacket = StringUtil.hexStringToBytes(data,0);
        for(int i=0;i<newPacket.length;i++) {
            IOBuffer[i] = newPacket[i];
        }
        IOLen.setValue(newPacket.length);

        return code;
    }

    /**
     * Recovers the numeric address from the Pointer's toString text, which must split on '@' into
     * exactly two parts with the second starting 0x. For example, "native@0x1a2b" yields 0x1a2b =
     * 6699; any other shape throws IllegalStateException.
     */
    private long getBaseAddress(Pointer pointer) {
        String stringPointer = pointer.toString();

        String[] splitStringPointer = stringPointer.split("@");

        int expectedSplitLength = 2;
        if (splitStringPointer.length != expectedSplitLength) {
            throw new IllegalStateException(
                    "Expected a length of " + expectedSplitLength + " but got " + splitStringPointer.length);
        }
        String hexadecimalAddress = splitStringPointer[1].substring("0x".length());
        return Long.parseLong(hexadecimalAddress, 16);
    }

    @Override
    public int decodeFileProxy(String type, String fileName) {

        JSONObject paramters = new JSONObject();
        paramters.put("type",type);
        paramters.put("filename",fileName);

        JSONObject result = socketClientPool.invokeWithSync("decodeFile",paramters);

        // Only the code is returned; any data in the reply is ignored.
        return result.getInteger("code");

    }
}
