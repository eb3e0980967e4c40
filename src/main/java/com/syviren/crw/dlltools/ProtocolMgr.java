/*
 * JNA binding to the native protocol library. Native.loadLibrary maps each method by name to an
 * exported function of the same name, so names, spelling and parameter order must match the
 * library exactly. ProtocolMgrJnaProxy loads this binding and forwards its calls here.
 */
package com.syviren.crw.dlltools;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * 协议交互dll
 */
public interface ProtocolMgr extends Library {

    int Initialize(String cfgFilePath, int length);
    int Uninitialize();
    Pointer CreateModule(int Handle, int svcType, String param, int paramLength);
    int FreeModule(Pointer hModule);
    int ResetModule(Pointer hModule);
    /**
     * JNA passes each byte[] as native memory and copies it back after the call, so bytes the
     * library writes land in OutBytes or IOBuffer.
     */
    int CreatePacket(Pointer hModule, String Device, String DeviceAddress, String Field, String Parameter, byte[] OutBytes);
    int AnlysizePacket(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen);
    int AnlysizeEvent(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen);

    int CreatePacketEx(Pointer hModule, String Device, String DeviceAddress, String Field, String Parameter, byte[] OutBytes, String extra, int extraLength);
    int AnalysizeAsyncPacket(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen, String option, int optionLength);

    int decodeFile(String type,String filePath);
}
