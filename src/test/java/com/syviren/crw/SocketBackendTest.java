/*
 * Runs crw's socket client pool and socket protocol proxy against PEER, a socket peer inherited
 * from CrwTestBase. Each test sets the peer's reply function to script answers, and reads its
 * requests list to see what crw sent. The checks cover answers matched by ID, the -9008 code when
 * no reply comes in time, and -9007 for a reply without a usable Result. They also cover file
 * writes going to the peer in client mode, and module handles passed as numbers.
 */
package com.syviren.crw;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.syviren.CrwTestBase;
import com.syviren.crw.dlltools.ProtocolMgrSktProxy;
import com.syviren.crw.socket.SocketClientPool;
import com.syviren.crw.utils.FileOperation;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** The protocol server backend, against a socket peer inside the test. */
class SocketBackendTest extends CrwTestBase {

    @Autowired
    SocketClientPool socketClientPool;
    @Autowired
    ProtocolMgrSktProxy socketProxy;
    @Autowired
    FileOperation fileOperation;

    /**
     * initClient runs only while poolMap is still null, so the pool is built once for the shared
     * context. Clearing the recorded requests makes index 0 the current test's first request.
     */
    @BeforeEach
    void connect() {
        if (ReflectionTestUtils.getField(socketClientPool, "poolMap") == null) {
            socketClientPool.initClient();
        }
        PEER.requests.clear();
    }

    /** the peer's answer to a request: its ID and this Result */
    private static String reply(JSONObject request, String result) {
        // The reply is built by hand so that a null result leaves Result out entirely, which the
        // -9007 check needs. Results are written with single quotes, which fastjson parses.
        return "{\"ID\":\"" + request.getString("ID") + "\"" + (result == null ? "" : ",\"Result\":" + result) + "}";
    }

    @Test
    void requestGetsTheResultAnsweredUnderItsIdOrTimesOut() {
        // Only CreatePacket is answered. ResetModule gets no reply, and its call ends with -9008
        // once the pool stops waiting.
        PEER.reply = request -> "CreatePacket".equals(request.getString("CMD")) ? reply(request, "{'code':0,'data':'4142'}") : null;

        assertThat(socketClientPool.invokeWithSync("CreatePacket", new JSONObject())).containsEntry("data", "4142");
        assertThat(socketClientPool.invokeWithSync("ResetModule", new JSONObject())).containsEntry("code", -9008);
    }

    @Test
    @Timeout(10)
    void remoteFailuresBecomeCodesAndALateReplyIsIgnored() throws Exception {
        // A remote code such as -33 passes through unchanged.
        PEER.reply = request -> reply(request, "{'code':-33}");
        assertThat(socketClientPool.invokeWithSync("X", new JSONObject())).containsEntry("code", -33);
        // A reply without Result, or a Result without code, both give -9007.
        PEER.reply = request -> reply(request, null);
        assertThat(socketClientPool.invokeWithSync("X", new JSONObject())).containsEntry("code", -9007);
        PEER.reply = request -> reply(request, "{'data':'4142'}");
        assertThat(socketClientPool.invokeWithSync("X", new JSONObject())).containsEntry("code", -9007);
        // The peer answers 900 ms late, after the pool has stopped waiting, so the call gives
        // -9008. The test thus needs the wait to be shorter than 900 ms.
        PEER.reply = request -> {
            sleep(900);
            return reply(request, "{'code':0}");
        };
        assertThat(socketClientPool.invokeWithSync("X", new JSONObject())).containsEntry("code", -9008);
        // The 600 ms pause lets the late reply arrive before the next call. That call still gets
        // its own code 2, so the late reply is not taken for it.
        sleep(600);
        PEER.reply = request -> reply(request, "{'code':2}");
        assertThat(socketClientPool.invokeWithSync("X", new JSONObject())).containsEntry("code", 2);
    }

    /**
     * Turns the checked InterruptedException into an unchecked one so that sleep can be called
     * inside a reply lambda.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void fileWriteInClientModeGoesOutAsWriteFile() throws Exception {
        PEER.reply = request -> reply(request, "{'code':0}");
        ReflectionTestUtils.setField(fileOperation, "clientMode", true);
        try {
            // With clientMode on, the write returns true from the peer's code 0 without touching
            // the local disk.
            assertThat(fileOperation.writeFileContent(path + "/profile/TEST-a.txt", "text")).isTrue();
        } finally {
            ReflectionTestUtils.setField(fileOperation, "clientMode", false);
        }
        JSONObject request = PEER.requests.get(0);
        assertThat(request.getString("CMD")).isEqualTo("WriteFile");
        // The file name sent to the peer is relative to path, and Paramters is spelled as the
        // protocol uses it.
        assertThat(request.getJSONObject("Paramters")).containsEntry("fileName", "profile/TEST-a.txt").containsEntry("fileText", "text");
        assertThat(Paths.get(path, "profile", "TEST-a.txt")).doesNotExist();
    }

    @Test
    void moduleHandleTravelsInThePointerAndBothAnswerFormsAreRead() {
        // CreateModule returns handle 500, and every other call must send 500 back or it gets -1.
        PEER.reply = request -> {
            JSONObject p = request.getJSONObject("Paramters");
            if ("CreateModule".equals(request.getString("CMD"))) {
                return reply(request, "{'code':0,'handle':500}");
            }
            if (p.getLongValue("handle") != 500) {
                return reply(request, "{'code':-1}");
            }
            return reply(request, p.getString("data").equals(hex("12")) ? "{'code':0,'data':'F=V'}" : "{'code':1,'data':'4142'}");
        };
        // 7 goes to the peer as the handle parameter of CreateModule (checked at the end), and the
        // returned Pointer holds 500.
        Pointer module = socketProxy.createModuleProxy(7);

        // The 16-byte buffer holds 12 in its first two bytes, with len 2. Code 0 answers are
        // written back as text, so the buffer then holds F=V and len is 3.
        byte[] buffer = Arrays.copyOf("12".getBytes(), 16);
        IntByReference len = new IntByReference(2);
        assertThat(socketProxy.analysizePacketProxy(module, "DLMS", M1, buffer, len)).isZero();
        assertThat(new String(buffer, 0, len.getValue())).isEqualTo("F=V");

        // Any other data gets code 1 with hex 4142, which the proxy writes back as bytes: AB, with
        // len 2.
        buffer[0] = 'x';
        len.setValue(1);
        assertThat(socketProxy.analysizePacketProxy(module, "DLMS", M1, buffer, len)).isEqualTo(1);
        assertThat(new String(buffer, 0, len.getValue())).isEqualTo("AB");
        assertThat(PEER.requests.get(0).getJSONObject("Paramters")).containsEntry("handle", 7);
    }
}
