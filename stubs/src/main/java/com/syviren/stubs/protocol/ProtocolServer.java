/*
 * Serves each loopback connection on its own thread, answering its frames one at a time and in
 * order. All threads share the one library loaded and initialized in the constructor. An exception
 * inside any command becomes code -1. CreatePacket reports a negative size as its code, with empty
 * data. AnalysizeEvent returns empty data when its code is negative.
 */
package com.syviren.stubs.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.syviren.crw.dlltools.ProtocolMgr;
import com.syviren.utils.FileUtil;
import com.syviren.utils.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Stand-in for the protocol server that crw reaches with crw.client.enable=true, for the local run
 * only. It reads JSON frames ending "[$#]" ({CMD, SRCADD, ID, Paramters}) and answers each with
 * {"ID": same, "Result": {...}}[$#]. The protocol work is done by the stand-in library
 * &lt;base&gt;/libProtocolMgr.so through crw's ProtocolMgr interface; files live under &lt;base&gt;.
 * Arguments: [port, default 9100] [base folder, default $CRW_PATH or /tmp/crw].
 */
public class ProtocolServer {

    private static final String END = "[$#]";

    private final ProtocolMgr lib;
    private final String base;

    ProtocolServer(String base) {
        this.base = base;
        this.lib = Native.load(base + "/libProtocolMgr.so", ProtocolMgr.class);
        String cfg = "PTLFILE=" + base + "/protocol/AMI;DEBUG=0;";
        lib.Initialize(cfg, cfg.length());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String env = System.getenv("CRW_PATH");
        String base = args.length > 1 ? args[1] : env != null ? env : "/tmp/crw";
        ProtocolServer server = new ProtocolServer(base);
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.serve(socket)).start();
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; Scanner frames = new Scanner(socket.getInputStream(), StandardCharsets.UTF_8)) {
            frames.useDelimiter(Pattern.quote(END));
            OutputStream out = socket.getOutputStream();
            while (frames.hasNext()) {
                String frame = frames.next().trim();
                if (frame.isEmpty()) {
                    continue;
                }
                JSONObject request = JSON.parseObject(frame);
                JSONObject response = new JSONObject();
                response.put("ID", request.getString("ID"));
                response.put("Result", answer(request.getString("CMD"), request.getJSONObject("Paramters")));
                out.write((response.toString() + END).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("connection closed: " + e);
        }
    }

    /**
     * The Result of one command; code -1 for an unknown command, or a file that can't be read or
     * written.
     */
    JSONObject answer(String cmd, JSONObject p) {
        JSONObject result = new JSONObject();
        Pointer module = p.containsKey("handle") ? new Pointer(p.getLongValue("handle")) : null;
        String data = p.getString("data");
        byte[] io = StringUtil.hexStringToBytes(data == null ? "" : data, 4096);
        IntByReference len = new IntByReference(data == null ? 0 : data.length() / 2);
        int code = 0;
        try {
            switch (cmd) {
                case "CreateModule":
                    module = lib.CreateModule(p.getIntValue("handle"), p.getIntValue("svctype"), p.getString("param"), p.getString("param").length());
                    result.put("handle", Pointer.nativeValue(module));
                    break;
                case "ResetModule":
                    code = lib.ResetModule(module);
                    break;
                case "FreeModule":
                    code = lib.FreeModule(module);
                    break;
                case "CreatePacket":
                    int size = lib.CreatePacket(module, p.getString("device"), p.getString("conaddr"), p.getString("fieldid"), p.getString("params"), io);
                    code = Math.min(size, 0);
                    result.put("data", StringUtil.bytesToHexString(io, Math.max(size, 0)));
                    break;
                case "AnalysizePacket":
                    code = lib.AnlysizePacket(module, p.getString("device"), p.getString("conaddr"), io, len);
                    if (code == 0) {
                        result.put("data", new String(io, 0, len.getValue(), StandardCharsets.UTF_8));
                    } else if (code == 1) {
                        result.put("data", StringUtil.bytesToHexString(io, len.getValue()));
                    }
                    break;
                case "AnalysizeEvent":
                    code = lib.AnlysizeEvent(module, p.getString("device"), p.getString("conaddr"), io, len);
                    result.put("data", StringUtil.bytesToHexString(io, code < 0 ? 0 : len.getValue()));
                    break;
                case "decodeFile":
                    code = lib.decodeFile(p.getString("type"), p.getString("filename"));
                    break;
                case "WriteFile":
                    FileUtil.writeFileContent(base + "/" + p.getString("fileName"), p.getString("fileText"));
                    break;
                case "ReadFile":
                    String path = base + "/" + p.getString("fileName");
                    result.put("data", FileUtil.readToString(path));
                    if (p.getIntValue("isDelete") == 1) {
                        Files.delete(Paths.get(path));
                    }
                    break;
                default:
                    code = -1;
            }
        } catch (Exception e) {
            code = -1;
        }
        result.put("code", code);
        return result;
    }
}
