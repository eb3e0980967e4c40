/*
 * Exercises crw's jobs through its own Spring wiring. Each test feeds a message in with consume,
 * calls a service directly, or runs a private method by reflection. Where the answer matters, it
 * scripts the mocked protocol library jna. It then checks the messages that went out per topic
 * through sent, what the Redis sorted sets and keys hold, and which files remain under path. Tests
 * that change private fields such as clientMode, protocolMgrProxy, tryEnable or testPwd restore
 * them in a finally block, because the Spring test context and its beans are reused by the other
 * tests.
 */
package com.syviren.crw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.ptr.IntByReference;
import com.syviren.CrwTestBase;
import com.syviren.crw.dlltools.ProtocolMgrSktProxy;
import com.syviren.crw.session.Session;
import com.syviren.crw.socket.SocketClientPool;
import com.syviren.crw.subscribe.SubscribeCmd00B2;
import com.syviren.crw.subscribe.SubscribeCmd0202;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** One test a job, through crw's own wiring. */
class JobsTest extends CrwTestBase {

    @Autowired
    SubscribeCmd00B2 subscribeCmd00B2;
    @Autowired
    SubscribeCmd0202 subscribeCmd0202;
    /**
     * The socket backend bean, which sessionManager is expected to pick as its protocol proxy once
     * clientMode is on.
     */
    @Autowired
    ProtocolMgrSktProxy socketProxy;
    @Autowired
    SocketClientPool socketClientPool;
    @Autowired
    MockMvc mvc;

    @Test
    void startPicksAndInitializesTheBackendOfTheMode() {
        // With clientMode at false, run is expected to initialize the library proxy and keep jna
        // as protocolMgrProxy.
        sessionManager.run(null);
        verify(jna).initializeProxy();
        assertThat(ReflectionTestUtils.getField(sessionManager, "protocolMgrProxy")).isSameAs(jna);
        // A second run with clientMode on switches protocolMgrProxy to the socket proxy and leaves
        // the socket pool with a poolMap.
        ReflectionTestUtils.setField(sessionManager, "clientMode", true);
        try {
            sessionManager.run(null);
            assertThat(ReflectionTestUtils.getField(sessionManager, "protocolMgrProxy")).isSameAs(socketProxy);
            assertThat(ReflectionTestUtils.getField(socketClientPool, "poolMap")).isNotNull();
        } finally {
            // Both fields are put back, or every later test would go through the socket pool
            // instead of the mocked library.
            ReflectionTestUtils.setField(sessionManager, "clientMode", false);
            ReflectionTestUtils.setField(sessionManager, "protocolMgrProxy", jna);
        }
    }

    @Test
    void commandIsQueuedAndItsPacketSentToTheComNode() throws Exception {
        // The three commands for M1 arrive in one $0060. The first goes out at once and the second
        // must wait. The third has a field of one space and is refused.
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1"), cmd("TEST-2", "F2", "P2"), cmd("TEST-3", " ", "P3")));

        // The single $00B3 carries the hex of M1|F1|P1 as its data, so the blank-field command
        // never reached the com node.
        JSONObject b3 = sent(COM).get(0);
        assertThat(b3.getString("cmd")).isEqualTo("$00B3");
        assertThat(b3.getString("source")).isEqualTo("inhe-iot-crw_127_0_0_1_8080");
        assertThat(b3.getJSONObject("content")).containsEntry("addr", M1).containsEntry("data", hex(M1 + "|F1|P1"));
        assertThat(sent(COM)).hasSize(1);
        // The second valid command is the only member of the CRW_CMD<M1> sorted set while the
        // first is outstanding.
        assertThat(redis.opsForZSet().range("CRW_CMD" + M1, 0, -1)).singleElement().asString().contains("\"cmd\":\"TEST-2\"");
        // The refusal goes back to UP on its own, with result F and -9012 as data.
        JSONObject refused = sent(UP).get(0).getJSONArray("content").getJSONObject(0);
        assertThat(refused).containsEntry("cmd", "TEST-3").containsEntry("result", "F").containsEntry("data", "-9012");
    }

    @Test
    void answerIsReportedToTheSourceOrKeptForCrwAndTheFirstQueuedCommandGoesOut() throws Exception {
        // TEST-3 has priority:1 and TEST-2 is queued after it. Even so, the second packet to COM
        // is TEST-2's, so priority:1 puts TEST-3 behind it.
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1"), cmd("TEST-3", "F3", "P3", "priority:1")));
        // This command's source is crw itself. Its result is expected under CRW_CMD_DEBUG plus the
        // command name rather than on a topic.
        consume(cmd0060("inhe-iot-crw", M1, "DLMS", cmd("TEST-2", "F2", "P2")));
        // The library is made to return code 0 with data F1=P1, which TEST-1's result is expected
        // to carry with result S.
        analyse(0, "F1=P1");

        // Answering the first packet finishes TEST-1 and lets the meter take the next queued
        // command.
        consume(answer(M1, M1 + "|F1|P1"));

        JSONObject result = sent(UP).get(0).getJSONArray("content").getJSONObject(0);
        assertThat(result).containsEntry("cmd", "TEST-1").containsEntry("result", "S").containsEntry("data", "F1=P1");
        assertThat(sent(COM).get(1).getJSONObject("content")).containsEntry("data", hex(M1 + "|F2|P2"));
        consume(answer(M1, M1 + "|F2|P2"));
        // TEST-2's result is read back from its debug key, and sent(UP) still holding one message
        // shows it was not reported on a topic.
        JSONObject kept = JSON.parseObject(redis.opsForValue().get("CRW_CMD_DEBUGTEST-2")).getJSONArray("content").getJSONObject(0);
        assertThat(kept).containsEntry("result", "S");
        assertThat(sent(UP)).hasSize(1);
    }

    @Test
    void eventGoesToEveryTargetWithTheTextOfItsFile() throws Exception {
        // The event file is written before the event arrives, since each target is expected to
        // receive its text keyed by file name.
        Path file = Paths.get(path, "event", "TEST-e1.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "event text");
        // The mocked event analysis writes file=TEST-e1.txt into the buffer (argument 3), sets the
        // length that put returns through argument 4, and returns 7, which comes back as the event
        // type.
        doAnswer(i -> {
            i.getArgument(4, IntByReference.class).setValue(put(i.getArgument(3), "file=TEST-e1.txt"));
            return 7;
        }).when(jna).anlysizeEventProxy(any(), eq("DLMS"), eq(M1), any(), any());

        // dev arrives wrapped in single quotes, but the mock matches only DLMS. So the type 7 seen
        // below also shows the quotes are removed before the library is called.
        consume(msg("$00B0", COM, Map.of("addr", M1, "dev", "'DLMS'", "data", hex("7|file=TEST-e1.txt"))));

        for (String target : new String[] {"TEST-t1", "TEST-t2"}) {
            JSONObject content = sent(target).get(0).getJSONObject("content");
            assertThat(content).containsEntry("type", 7).containsEntry("TEST-e1.txt", "event text");
        }
        // Exactly two sends means one per target and no other message, and the file is deleted
        // once its text has been read.
        verify(producerNode, times(2)).send(any());
        assertThat(file).doesNotExist();
    }

    @Test
    void b2AndA202AreOnlyLogged() throws Exception {
        // A $00B2 with timestamp 0 is answered with "0" and a $0202 with an empty string, and
        // neither makes any send through the producer.
        JSONObject stale = msg("$00B2", COM, Map.of("dev", M1));
        stale.put("timestamp", 0);
        assertThat(subscribeCmd00B2.process(stale)).isEqualTo("0");
        assertThat(subscribeCmd0202.process(msg("$0202", COM, Map.of()))).isEmpty();
        verify(producerNode, never()).send(any());
    }

    @Test
    void silentSessionIsFinishedWithTheTimeoutCode() throws Exception {
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1")));
        // From here on, the library returns -1602 only when crw passes it the text @-1602, and 0
        // otherwise. A failed -1602 result therefore shows that the timeout check feeds that
        // marker through the packet analysis.
        when(jna.analysizePacketProxy(any(), any(), eq(M1), any(), any())).thenAnswer(i ->
                new String(i.getArgument(3, byte[].class), 0, i.getArgument(4, IntByReference.class).getValue()).equals("@-1602") ? -1602 : 0);
        Map<String, Session> sessions = (Map<String, Session>) ReflectionTestUtils.getField(sessionManager, "sessionMap");
        // Moving M1's last receive time back 60 seconds makes the session count as silent without
        // the test waiting; the test relies on 60 seconds being past the limit.
        sessions.get(M1).setLastCmdRevTime(System.currentTimeMillis() - 60000);

        // checkTask is private, so it is run by reflection.
        ReflectionTestUtils.invokeMethod(sessionManager, "checkTask");

        assertThat(sent(UP).get(0).getJSONArray("content").getJSONObject(0)).containsEntry("result", "F").containsEntry("data", "-1602");
    }

    @Test
    void failedCommandComesBackIntoItsQueueWhenItsRetryIsDue() throws Exception {
        // Retries only happen with tryEnable on, and the finally block turns them off again for
        // the other tests.
        ReflectionTestUtils.setField(sessionManager, "tryEnable", true);
        try {
            // Packing fails with -5 for every command. With max_times:2 both commands are kept for
            // a retry instead of being reported, as the empty UP shows.
            doReturn(-5).when(jna).createPacketProxy(any(), any(), any(), any(), any(), any());
            // TEST-1 has cycle:0 and TEST-2 has expire:10 instead; both are expected back in their
            // queues after one pass.
            consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1", "max_times:2", "cycle:0")));
            consume(cmd0060(UP, M2, "DLMS", cmd("TEST-2", "F2", "P2", "max_times:2", "expire:10")));
            assertThat(sent(UP)).isEmpty();
            // The TASK_LOCK keys mark both meters busy, so the requeued commands stay in their
            // CRW_CMD sorted sets, where the test can read them, instead of being sent.
            redis.opsForValue().set("TASK_LOCK" + M1, "");
            redis.opsForValue().set("TASK_LOCK" + M2, "");

            ReflectionTestUtils.invokeMethod(sessionManager, "execTryCmd");

            JSONObject queued = JSON.parseObject(redis.opsForZSet().range("CRW_CMD" + M1, 0, -1).iterator().next());
            // op_times 1 records the one failed attempt.
            assertThat(queued).containsEntry("cmd", "TEST-1").containsEntry("op_times", 1);
            assertThat(JSON.parseObject(redis.opsForZSet().range("CRW_CMD" + M2, 0, -1).iterator().next())).containsEntry("op_times", 1);
            // No CRW_TRY_CMD key is left for either command, so each retry entry is removed when
            // its command is requeued.
            assertThat(redis.keys("CRW_TRY_CMD,*,TEST-*")).isEmpty();
        } finally {
            ReflectionTestUtils.setField(sessionManager, "tryEnable", false);
        }
    }

    @Test
    void cleanupRemovesOldFilesButKeepsNewAndExcludedOnes() throws Exception {
        // Files two hours old under event and profile are expected to go and a new one to stay.
        // profile/keep is left alone even for an old file.
        File old = touch("event/TEST-old.txt", 7200);
        File oldProfile = touch("profile/TEST-old.txt", 7200);
        File fresh = touch("event/TEST-new.txt", 0);
        File kept = touch("profile/keep/TEST-old.txt", 7200);

        ReflectionTestUtils.invokeMethod(sessionManager, "checkFile");

        assertThat(old).doesNotExist();
        assertThat(oldProfile).doesNotExist();
        assertThat(fresh).exists();
        assertThat(kept).exists();
    }

    /**
     * Writes a one-character file under path and sets its modification time secondsAgo back. The
     * 1000L keeps the product in long, so ages above about 24 days would not overflow an int.
     */
    private File touch(String name, int secondsAgo) throws Exception {
        File file = Paths.get(path, name).toFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "x");
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    @Test
    void onlineDevicesComeFromEveryComNodeThatAnswers() {
        // getComServer gives the node that lists the meter, and the online list for the prefix
        // TEST- joins both meters.
        assertThat(sessionTest.getComServer(M1)).isEqualTo(COM);
        assertThat(sessionTest.getOnlieDevices("TEST-")).containsExactlyInAnyOrder(M1, M2);
    }

    @Test
    void testEndpointsRunATaskAndGiveItsResultAndRefuseAWrongPwd() throws Exception {
        // The library result embeds M1 so the answer below, M1|F1|M1|P1, fits the packet built
        // from field F1 and params P1.
        analyse(0, "F1=" + M1 + "|P1");
        // exec-task starts the command and returns the code that exec-result is later asked with.
        // ip and port are left empty.
        String body = mvc.perform(get("/test/exec-task?pwd=TEST-pwd&ptl=DLMS&dev=" + M1 + "&field=F1&params=P1&ip=&port="))
                .andReturn().getResponse().getContentAsString();
        String code = JSON.parseObject(body).getString("result");
        consume(answer(M1, M1 + "|F1|" + M1 + "|P1"));

        // With the right pwd, exec-result gives the stored result, whose first content entry is S.
        // Its CRW_CMD_DEBUG key is then deleted.
        mvc.perform(get("/test/exec-result?pwd=TEST-pwd&code=" + code)).andExpect(jsonPath("$.result.content[0].result").value("S"));
        redis.delete("CRW_CMD_DEBUG" + code);
        mvc.perform(get("/test/exec-result?pwd=wrong&code=" + code)).andExpect(jsonPath("$.code").value(-1));
        // With testPwd set to empty, an empty pwd is still refused with code -1.
        ReflectionTestUtils.setField(sessionTest, "testPwd", "");
        try {
            mvc.perform(get("/test/exec-result?pwd=&code=" + code)).andExpect(jsonPath("$.code").value(-1));
        } finally {
            ReflectionTestUtils.setField(sessionTest, "testPwd", "TEST-pwd");
        }
    }

    @Test
    void stressTestResultHasNoTimeBeforeItsFirstOutcome() throws Exception {
        // Before any run, the success count is 0.
        mvc.perform(get("/test/stress-test-result?pwd=TEST-pwd")).andExpect(jsonPath("$.result.succCount").value(0));
        sessionTest.stressTest(1, "DLMS", "F1", "P1", "TEST-none", 10);
        // An outcome for TEST-1 is recorded between two runs. The result after the second run
        // still has succCount 0 and null lastTime and time, so that outcome is not counted for it.
        sessionTest.stressTestting("TEST-1", true);
        sessionTest.stressTest(1, "DLMS", "F1", "P1", "TEST-none", 10);

        assertThat(sessionTest.stressTestResult()).containsEntry("succCount", 0).containsEntry("lastTime", null).containsEntry("time", null);
    }
}
