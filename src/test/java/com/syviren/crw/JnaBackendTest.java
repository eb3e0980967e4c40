package com.syviren.crw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.syviren.crw.dlltools.ProtocolMgrJnaProxy;
import com.syviren.crw.utils.FileOperation;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/** The native backend, over the stand-in library built into crw.path. */
class JnaBackendTest {

    @Test
    void loadsTheLibraryUnderCrwPathAndBuildsAPacketThroughIt(@TempDir Path crwPath) throws Exception {
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", crwPath.resolve("libProtocolMgr.so").toString(),
                "stubs/protocolmgr/ProtocolMgr.c").inheritIO().start();
        assertThat(gcc.waitFor()).isZero();
        ProtocolMgrJnaProxy proxy = initializedProxy(crwPath);
        byte[] packet = new byte[4096];
        int len = proxy.createPacketProxy(proxy.createModuleProxy(1), "DLMS", "M1", "F1", "P1", packet);

        assertThat(new String(packet, 0, len)).isEqualTo("M1|F1|P1");
    }

    /** the JNA backend with crw.path at crwPath, after its start */
    private static ProtocolMgrJnaProxy initializedProxy(Path crwPath) {
        ProtocolMgrJnaProxy proxy = new ProtocolMgrJnaProxy();
        ReflectionTestUtils.setField(proxy, "path", crwPath.toString());
        ReflectionTestUtils.setField(proxy, "dumpLogs", false);
        ReflectionTestUtils.setField(proxy, "fileOperation", new FileOperation());
        proxy.initializeProxy();
        return proxy;
    }

    @Test
    void withoutTheLibraryModulesAndFilesFailWithTheInitCode(@TempDir Path crwPath) {
        ProtocolMgrJnaProxy proxy = initializedProxy(crwPath);

        assertThatThrownBy(() -> proxy.createModuleProxy(1)).extracting("errorCode").isEqualTo(-9003);
        assertThatThrownBy(() -> proxy.decodeFileProxy("1", "d1.txt")).extracting("errorCode").isEqualTo(-9003);
    }
}
