package com.syviren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.net.httpserver.HttpServer;
import com.syviren.build.eureka.NodeUtil;
import com.syviren.build.rocketmq.ConsumerNode;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.crw.dlltools.ProtocolMgrJnaProxy;
import com.syviren.crw.session.SessionManager;
import com.syviren.crw.session.SessionTest;
import com.syviren.utils.StringUtil;
import com.syviren.utils.ZipUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * crw's own Spring context, with real Redis; stood in for: the RocketMQ producer (what is sent is
 * captured) and consumer, discovery, the com nodes' HTTP answer, the protocol library (a Mockito
 * double) and the protocol server (PEER).
 */
@SpringBootTest(properties = {"eureka.client.enabled=false", "crw.path=${java.io.tmpdir}/crw-test",
        "crw.target=TEST-t1, , TEST-t2", "crw.max-cmd-count=3", "crw.change-point-errs=-77",
        "crw.remove-profile-exclude=keep", "crw.client.timeout=500", "crw.test-pwd=TEST-pwd"})
@AutoConfigureMockMvc
public abstract class CrwTestBase {
    protected static final String UP = "inhe-iot-up_127_0_0_1_7000";
    protected static final String M1 = "TEST-M1";
    protected static final String M2 = "TEST-M2";
    /** a com node listing M1 and M2 */
    protected static final String COM = "inhe-iot-com_127_0_0_1_" + comNode().getAddress().getPort();
    /** a com node that refuses connections */
    protected static final String COM_DOWN = "inhe-iot-com_127_0_0_1_1";
    protected static final Peer PEER = new Peer();

    @MockitoBean
    protected ProducerNode producerNode;
    @MockitoBean
    ConsumerNode consumerNode;
    @MockitoBean
    protected NodeUtil nodeUtil;
    @MockitoBean
    protected ProtocolMgrJnaProxy jna;

    @Autowired
    protected StringRedisTemplate redis;
    @Autowired
    protected SessionManager sessionManager;
    @Autowired
    protected SessionTest sessionTest;
    @Value("${crw.path}")
    protected String path;

    @DynamicPropertySource
    static void protocolServer(DynamicPropertyRegistry registry) {
        registry.add("crw.client.urls", () -> "127.0.0.1:" + PEER.server.getLocalPort());
    }

    @BeforeEach
    void standIn() throws Exception {
        SendResult ok = new SendResult();
        ok.setSendStatus(SendStatus.SEND_OK);
        when(producerNode.send(any())).thenReturn(ok);
        when(nodeUtil.getNodeList("inhe-iot-com")).thenReturn(List.of(COM_DOWN, COM));
        when(jna.createModuleProxy(anyInt())).thenAnswer(i -> new Pointer(i.getArgument(0, Integer.class)));
        // the packet of a command is the text addr|field|params
        doAnswer(i -> put(i.getArgument(5), i.getArgument(2) + "|" + i.getArgument(3) + "|" + i.getArgument(4)))
                .when(jna).createPacketProxy(any(), any(), any(), any(), any(), any());
        ReflectionTestUtils.invokeMethod(sessionTest, "checkOnlineDev");
    }

    @AfterEach
    void clean() {
        redis.delete(redis.keys("*TEST-*"));
        ((Map<?, ?>) ReflectionTestUtils.getField(sessionManager, "sessionMap")).clear();
        ((Collection<?>) ReflectionTestUtils.getField(sessionManager, "freeSession")).clear();
    }

    protected static int put(byte[] buffer, String text) {
        byte[] bytes = text.getBytes(UTF_8);
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return bytes.length;
    }

    /** the protocol reads a device answer as this code and text */
    protected void analyse(int code, String text) {
        doAnswer(i -> {
            i.getArgument(4, IntByReference.class).setValue(put(i.getArgument(3), text));
            return code;
        }).when(jna).analysizePacketProxy(any(), any(), any(), any(), any());
    }

    /** the bodies sent on ws_node under this tag */
    protected List<JSONObject> sent(String tag) throws Exception {
        ArgumentCaptor<Message> captor = ArgumentCaptor.forClass(Message.class);
        verify(producerNode, atLeast(0)).send(captor.capture());
        return captor.getAllValues().stream().filter(m -> tag.equals(m.getTags()))
                .map(m -> JSON.parseObject(new String(m.getBody(), UTF_8))).collect(Collectors.toList());
    }

    /** hands the body to crw as its RocketMQ consumer does */
    protected static void consume(JSONObject body) {
        ReflectionTestUtils.invokeMethod(new ConsumerNode(), "dispatch", body.toJSONString());
    }

    protected static JSONObject msg(String cmd, String source, Object content) {
        JSONObject body = new JSONObject();
        body.put("cmd", cmd);
        body.put("source", source);
        body.put("content", content);
        body.put("timestamp", System.currentTimeMillis());
        return body;
    }

    /** a $0060 for dev with the given scheme and commands */
    protected static JSONObject cmd0060(String source, String dev, String scheme, JSONObject... cmds) {
        return msg("$0060", source, JSON.parseObject("{'dev':'" + dev + "','scheme':'" + scheme + "'}").fluentPut("cmds", cmds));
    }

    /** a command of priority 5, with more fields as "key:value" */
    protected static JSONObject cmd(String code, String field, String params, String... more) {
        JSONObject cmd = JSON.parseObject("{'head':'h','priority':5}").fluentPut("cmd", code).fluentPut("field", field).fluentPut("params", params);
        for (String kv : more) {
            cmd.put(kv.split(":")[0], kv.split(":", 2)[1]);
        }
        return cmd;
    }

    /** the meter's answer frame, as the com node hands it on */
    protected static JSONObject answer(String addr, String frame) {
        return msg("$00B4", COM, JSON.parseObject("{}").fluentPut("addr", addr).fluentPut("data", hex(frame)));
    }

    protected static String hex(String text) {
        return StringUtil.bytesToHexString(text.getBytes(UTF_8), text.length());
    }

    private static HttpServer comNode() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            byte[] body = ("{\"code\":0,\"result\":\"" + ZipUtil.gzip(M1 + "," + M2) + "\"}").getBytes(UTF_8);
            server.createContext("/online-list", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A protocol server: each request frame is kept and answered, on its own thread, with what reply gives (null: no answer). */
    protected static class Peer {
        public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
        public volatile Function<JSONObject, String> reply = request -> null;
        final ServerSocket server;

        Peer() {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        private void serve(Socket socket) {
            try (Scanner frames = new Scanner(socket.getInputStream(), UTF_8).useDelimiter(Pattern.quote("[$#]"))) {
                OutputStream out = socket.getOutputStream();
                while (frames.hasNext()) {
                    JSONObject request = JSON.parseObject(frames.next());
                    requests.add(request);
                    new Thread(() -> {
                        String answer = reply.apply(request);
                        synchronized (out) {
                            try {
                                if (answer != null) {
                                    out.write((answer + "[$#]").getBytes(UTF_8));
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
