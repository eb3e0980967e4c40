/*
 * Implements IProxy by loading the native protocol library through JNA and forwarding each call to
 * it. initializeProxy builds the library and config paths from crw.path, loads and initializes the
 * library, and stores the binding in protocolMgr, which every other method reads.
 * createModuleProxy yields the module Pointer that the packet, event, reset and free calls take
 * back.
 */
package com.syviren.crw.dlltools;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.crw.utils.FileOperation;
import com.syviren.exception.ErrCode;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProtocolMgrJnaProxy implements IProxy {

    public static final Log logger = LogFactory.getLog(ProtocolMgrJnaProxy.class);

    private ProtocolMgr protocolMgr;

    @Autowired
    FileOperation fileOperation;

    @Value("${crw.path}")
    private String path;

    @Value("${crw.dump-logs: false}")
    private Boolean dumpLogs;
    //日志路径
    private String logFileName = "LOG:CRW;";

    /**
     * Must run before any other method, because protocolMgr stays null until the library loads.
     * Load failures and negative results are logged, never rethrown, and leave protocolMgr null,
     * so that createModuleProxy and decodeFileProxy then throw CRW_INIT_PROTOCOL.
     */
    @Override
    public void initializeProxy() {

        try {
            String dllPath = "";
            String cfgFilePath = "";
            // DEBUG flag in the config string: 1 when crw.dump-logs is true, else 0.
            String debug = dumpLogs?"1":"0";
            // When getOsType() returns 0, backslash paths and the bare library name are used; any
            // other value uses forward slashes and the full libProtocolMgr.so name. For example,
            // with crw.path /opt/crw and dump-logs off, the else branch gives dllPath
            // /opt/crw/libProtocolMgr.so and cfgFilePath PTLFILE=/opt/crw/protocol/AMI;DEBUG=0;.
            if(fileOperation.getOsType() == 0){
                dllPath = path + "\\ProtocolMgr";
                cfgFilePath = "PTLFILE="+path+"\\protocol\\AMI;DEBUG="+debug+";";
            }else{
                dllPath = path + "/libProtocolMgr.so";
                cfgFilePath = "PTLFILE="+path+"/protocol/AMI;DEBUG="+debug+";";
            }

            logger.debug("Initialize protocol,dllPath: "+dllPath+",cfgFilePath:"+cfgFilePath);

            protocolMgr = Native.loadLibrary(dllPath, ProtocolMgr.class);
            // The length argument is the Java character count of cfgFilePath.
            int result = protocolMgr.Initialize(cfgFilePath, cfgFilePath.length());
            if(result < 0){
                throw new InheExceptionBase(result,"call protocol CreateModule error code.");
            }
        } catch (Throwable e) {
            protocolMgr = null;
            logger.error("Initialize protocol error!", e);
        }
    }

    @Override
    public Pointer createModuleProxy(int Handle) {
        if (protocolMgr == null)
            throw new InheExceptionBase(ErrCode.CRW_INIT_PROTOCOL, "protocol init fail.");
        return protocolMgr.CreateModule(Handle, 0, logFileName, logFileName.length());
    }

    /**
     * This call and the ones below expect a Pointer from createModuleProxy, which throws when
     * loading failed, so they do not check protocolMgr themselves.
     */
    @Override
    public int resetModuleProxy(Pointer hModule) {
        return protocolMgr.ResetModule(hModule);
    }

    @Override
    public int freeModuleProxy(Pointer hModule) {
        return protocolMgr.FreeModule(hModule);
    }

    @Override
    public int createPacketProxy(Pointer hModule, String Device, String DeviceAddress, String Field, String Parameter, byte[] OutBytes) {
        return protocolMgr.CreatePacket(hModule, Device, DeviceAddress, Field, Parameter, OutBytes);
    }

    @Override
    public int analysizeAsyncPacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {
        // Always passes the option string "1" with its length 1 to the native call.
        return protocolMgr.AnalysizeAsyncPacket(hModule, Device, DeviceAddress, IOBuffer, IOLen,"1",1);
    }

    @Override
    public int analysizePacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {
        return protocolMgr.AnlysizePacket(hModule, Device, DeviceAddress, IOBuffer, IOLen);
    }

    @Override
    public int anlysizeEventProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen) {
        return protocolMgr.AnlysizeEvent(hModule, Device, DeviceAddress, IOBuffer, IOLen);
    }

    @Override
    public int decodeFileProxy(String type, String fileName) {
        if (protocolMgr == null)
            throw new InheExceptionBase(ErrCode.CRW_INIT_PROTOCOL, "protocol init fail.");
        return protocolMgr.decodeFile(type,fileName);
    }
}
