/*
 * Checks the rules that the jobs rest on, one per test. They cover which commands are refused and
 * with which code, and how queued commands keep their expiry and files. They also cover how the
 * library's return codes steer a session, and how a failed module, an unlisted meter and a failed
 * event send are reported. Finally, they check that file names leaving their folder are refused.
 * Each test starts from the shared wiring of CrwTestBase and reads results from the messages sent
 * to UP.
 */
package com.syviren.crw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.ptr.IntByReference;
import com.syviren.CrwTestBase;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.crw.send.SendCmdProxy;
import com.syviren.crw.subscribe.SubscribeCmd0060;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules that the jobs rest on. */
class RulesTest extends CrwTestBase {

    @Autowired
    SubscribeCmd0060 subscribeCmd0060;
    @Autowired
    SendCmdProxy sendCmdProxy;

    /**
     * For each message sent to UP, in order, takes the data of its first content entry. Every
     * refusal is its own message, so the list index matches the order of the refused commands.
     */
    private List<String> resultData() throws Exception {
        return sent(UP).stream().map(m -> m.getJSONArray("content").getJSONObject(0).getString("data")).collect(Collectors.toList());
    }

    @Test
    void commandsMissingAPartOrClimbingOutOfThePathAreRefused() throws Exception {
        // Blank protocol, blank meter, blank field, blank params, and a file_name that climbs out
        // with .. are each refused before anything reaches the com node.
        consume(cmd0060(UP, M1, "", cmd("TEST-1", "F", "P")));
        consume(cmd0060(UP, "", "DLMS", cmd("TEST-2", "F", "P")));
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-3", "", "P"), cmd("TEST-4", "F", " "),
                cmd("TEST-5", "F", "P", "file_name:../TEST-x.txt", "file_text:t")));

        // The codes follow the order of the commands: -9013 for the blank protocol, -9015 for the
        // meter, -9012 for the field and -9014 for the params.
        assertThat(resultData()).startsWith("-9013", "-9015", "-9012", "-9014");
        assertThat(resultData().get(4)).startsWith("java.lang.IllegalArgumentException: invalid file_name");
        // The ../ name fails with an IllegalArgumentException text, and no file appears beside
        // path.
        assertThat(Paths.get(path).getParent().resolve("TEST-x.txt")).doesNotExist();
        assertThat(sent(COM)).isEmpty();
    }

    @Test
    void queuedCommandsCarryTheirExpiryAndFilesUntilTheQueueIsFull() throws Exception {
        // With TASK_LOCK set for M1, nothing is sent, so every accepted command stays queued.
        redis.opsForValue().set("TASK_LOCK" + M1, "");
        JSONObject full = cmd0060(UP, M1, "DLMS",
                cmd("TEST-1", "F", "P", "cycle:5", "max_times:4", "file_name:TEST-cfg/TEST-a.txt", "file_text:a"),
                cmd("TEST-2", "F", "P", "expire:10", "file_name:TEST-b.txt", "file_text:b"),
                cmd("TEST-3", "F", "P", "cycle:-1", "max_times:4"),
                cmd("TEST-4", "F", "P"));

        // After three commands are queued, the fourth makes process throw -9011 instead of
        // reporting a result. The three before it stay in the queue.
        assertThatThrownBy(() -> subscribeCmd0060.process(full)).isInstanceOf(InheExceptionBase.class).extracting("errorCode").isEqualTo(-9011);

        // The sorted set is ordered by score, so entries are sorted by command name to compare
        // them by position.
        List<JSONObject> queued = redis.opsForZSet().range("CRW_CMD" + M1, 0, -1).stream().map(JSON::parseObject)
                .sorted((a, b) -> a.getString("cmd").compareTo(b.getString("cmd"))).collect(Collectors.toList());
        // TEST-1 (cycle 5, max_times 4) gets 50, TEST-2 keeps its expire 10, and TEST-3 with cycle
        // -1 gets 30.
        assertThat(queued).extracting(c -> c.getInteger("expire_minutes")).containsExactly(50, 10, 30);
        // A file_name with a folder is written under path as given, while a bare name goes into
        // path/profile.
        assertThat(queued.get(0).getString("file_path")).isEqualTo(path + "/TEST-cfg/TEST-a.txt");
        assertThat(Paths.get(path, "TEST-cfg", "TEST-a.txt")).hasContent("a");
        assertThat(Paths.get(path, "profile", "TEST-b.txt")).hasContent("b");
        // The queue key's time to live is checked as 29 to 30 minutes, which allows for the
        // seconds the test itself takes.
        assertThat(redis.getExpire("CRW_CMD" + M1)).isBetween(29 * 60L, 30 * 60L);
    }

    @Test
    void codeOneSendsTheNextFrameAndANegativeCodeFails() throws Exception {
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1")));
        // Code 1 means the answer needs another frame: NEXT goes out as the second packet and
        // nothing is reported yet.
        analyse(1, "NEXT");
        consume(answer(M1, "first"));
        assertThat(sent(COM).get(1).getJSONObject("content")).containsEntry("data", hex("NEXT"));
        assertThat(sent(UP)).isEmpty();

        // A negative code ends the command as failed, with the code as its data.
        analyse(-3, "");
        consume(answer(M1, "second"));
        assertThat(resultData()).containsExactly("-3");
    }

    @Test
    void answerForAMeterWithoutASessionIsOnlyLogged() throws Exception {
        // M2 has no session, so its answer is dropped without an exception or a report.
        assertThatCode(() -> sessionManager.analysizePacket(M2, hex("late"))).doesNotThrowAnyException();
        assertThat(sent(UP)).isEmpty();
    }

    @Test
    void changePointErrorMakesTheModuleAnewAndRequeuesOnce() throws Exception {
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1")));
        // The library returns -77 for the first answer.
        analyse(-77, "");

        // The first -77 frees the module, makes it again (two creations in all) and sends the
        // packet anew, without failing the command.
        consume(answer(M1, "first"));
        verify(jna).freeModuleProxy(any());
        verify(jna, times(2)).createModuleProxy(anyInt());
        assertThat(sent(COM)).hasSize(2);
        assertThat(sent(UP)).isEmpty();

        // The same code a second time fails the command with op_times 1, so the module is remade
        // only once per command.
        consume(answer(M1, "second"));
        assertThat(resultData()).containsExactly("-77");
        assertThat(sent(UP).get(0).getJSONArray("content").getJSONObject(0)).containsEntry("op_times", 1);
    }

    @Test
    void commandWhoseModuleCannotBeMadeFailsAndTheNextOneGoes() throws Exception {
        // Every module creation throws -9003. Each command fails with code:message as its data,
        // and the second is still tried.
        when(jna.createModuleProxy(anyInt())).thenThrow(new InheExceptionBase(-9003, "protocol init fail."));
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1"), cmd("TEST-2", "F2", "P2")));

        assertThat(resultData()).containsExactly("-9003:protocol init fail.", "-9003:protocol init fail.");
        // No TASK_LOCK is left for M1, so the failed creations do not keep the meter locked.
        assertThat(redis.hasKey("TASK_LOCK" + M1)).isFalse();
    }

    @Test
    void eventOnAPooledSessionOfAnotherMeterKeepsThatMetersNewSession() throws Exception {
        // M2 and then M1 each run a command to its end, and then TEST-3 goes out on M1.
        consume(cmd0060(UP, M2, "DLMS", cmd("TEST-1", "F1", "P1")));
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-2", "F2", "P2")));
        analyse(0, "ok");
        consume(answer(M2, "a"));
        consume(answer(M1, "b"));
        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-3", "F3", "P3")));

        // An event for M2 arrives while TEST-3 waits. TEST-3 still finishes with M1's answer, and
        // all three results reach UP in order.
        sessionManager.anlysizeEvent(M2, "DLMS", hex("3|x"), false);
        consume(answer(M1, "c"));

        assertThat(sent(UP)).extracting(m -> m.getJSONArray("content").getJSONObject(0).getString("cmd")).containsExactly("TEST-1", "TEST-2", "TEST-3");
    }

    @Test
    void commandForAMeterNoComNodeListsFails() throws Exception {
        // No com node lists TEST-M9, so each command fails with -9004 and no packet is sent.
        consume(cmd0060(UP, "TEST-M9", "DLMS", cmd("TEST-1", "F1", "P1"), cmd("TEST-2", "F2", "P2")));

        assertThat(resultData()).containsExactly("-9004", "-9004");
        assertThat(sent(COM)).isEmpty();
    }

    @Test
    void decodeFileRefusesANameOutsideTheEventFolder() {
        // A name with ../ is refused with IllegalArgumentException, and no file is written above
        // the event folder.
        assertThatThrownBy(() -> sessionManager.decodeFile("1", "../TEST-x", "4142")).isInstanceOf(IllegalArgumentException.class);
        assertThat(Paths.get(path, "TEST-x")).doesNotExist();
    }

    @Test
    void fileNamesOutsideTheirFolderAreSkippedInEventsAndFailResults() throws Exception {
        // The file sits directly under path. The event and the answer both try to reach it through
        // ../ from their own folders.
        Path outside = Paths.get(path, "TEST-out.txt");
        Files.createDirectories(outside.getParent());
        Files.writeString(outside, "secret");
        doAnswer(i -> {
            i.getArgument(4, IntByReference.class).setValue(put(i.getArgument(3), "file=../TEST-out.txt"));
            return 3;
        }).when(jna).anlysizeEventProxy(any(), any(), any(), any(), any());
        sessionManager.anlysizeEvent(M1, "DLMS", hex("3|file=../TEST-out.txt"), true);
        // The event is still sent with its type but without that file's text, and the file is not
        // deleted.
        assertThat(sent("TEST-t1").get(0).getJSONObject("content")).doesNotContainKey("../TEST-out.txt").containsEntry("type", 3);
        assertThat(outside).exists();

        consume(cmd0060(UP, M1, "DLMS", cmd("TEST-1", "F1", "P1")));
        analyse(0, "file=../TEST-out.txt");
        consume(answer(M1, "answer"));
        JSONObject result = sent(UP).get(0).getJSONArray("content").getJSONObject(0);
        // In a command result, the same name fails the command with an outside profile folder
        // message and no file_content.
        assertThat(result).containsEntry("result", "F").doesNotContainKey("file_content");
        assertThat(result.getString("data")).contains("outside profile folder");
        assertThat(outside).exists();
    }

    @Test
    void eventSendingStopsAtATargetThatIsNotSentOk() throws Exception {
        // Every send returns FLUSH_DISK_TIMEOUT. TEST-t1 gets the one attempt, and TEST-t2 is
        // never tried.
        SendResult timeout = new SendResult();
        timeout.setSendStatus(SendStatus.FLUSH_DISK_TIMEOUT);
        when(producerNode.send(any())).thenReturn(timeout);
        when(jna.anlysizeEventProxy(any(), any(), any(), any(), any())).thenReturn(3);

        sessionManager.anlysizeEvent(M1, "DLMS", hex("3|x"), true);

        assertThat(sent("TEST-t1")).hasSize(1);
        assertThat(sent("TEST-t2")).isEmpty();
    }

    @Test
    void packetForAnOfflineComNodeIsNotSent() throws Exception {
        // The node named here is not expected among the online ones, so send00B3 makes no producer
        // call at all.
        sendCmdProxy.send00B3(M1, "41", "inhe-iot-com_127_0_0_1_2");
        verify(producerNode, times(0)).send(any());
    }
}
