/*
 * Common contract for reaching the protocol engine, implemented both by a direct native binding
 * and by a socket client. Callers run initializeProxy first, take a module Pointer from
 * createModuleProxy, and pass it back to the packet, event, reset and free calls.
 */
package com.syviren.crw.dlltools;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface IProxy {

    void initializeProxy();

    Pointer createModuleProxy(int handle);

    int resetModuleProxy(Pointer hModule);

    int freeModuleProxy(Pointer hModule);

    int createPacketProxy(Pointer hModule, String Device, String DeviceAddress, String Field, String Parameter,byte[] OutBytes);

    int analysizeAsyncPacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen);

    int analysizePacketProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen);

    int anlysizeEventProxy(Pointer hModule, String Device, String DeviceAddress, byte[] IOBuffer, IntByReference IOLen);

    int decodeFileProxy(String type,String fileName);
}
