package com.syviren.crw.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.crw.session.SessionManager;
import com.syviren.crw.session.SessionTest;
import com.syviren.exception.ErrCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在线设备列表(与com节点同一接口), 以及需要 crw.test-pwd 的测试接口。
 */
@RestController
public class TestController {

    @Autowired
    SessionTest sessionTest;

    @Autowired
    SessionManager sessionManager;

    @GetMapping("/online-list")
    public ResultInfo onlineList() {
        return ok(sessionTest.getOnlieDevices());
    }

    @GetMapping("/test/online-devices")
    public ResultInfo onlineDevices(String pwd, String addr) {
        return sessionTest.verify(pwd) ? ok(sessionTest.getOnlieDevices(addr)) : refused();
    }

    @GetMapping("/test/dev-info")
    public ResultInfo devInfo(String pwd, String addr) {
        return sessionTest.verify(pwd) ? ok(sessionTest.getDevInfo(addr)) : refused();
    }

    @GetMapping("/test/exec-task")
    public ResultInfo execTask(String pwd, String ptl, String dev, String field, String params, String ip, String port) {
        return sessionTest.verify(pwd) ? ok(sessionTest.execTask(ptl, dev, field, params, ip, port)) : refused();
    }

    @GetMapping("/test/exec-result")
    public ResultInfo execResult(String pwd, String code) {
        return sessionTest.verify(pwd) ? ok(sessionTest.execResult(code)) : refused();
    }

    @GetMapping("/test/stress-test")
    public ResultInfo stressTest(String pwd, Integer threadCount, String ptl, String field, String params, String addr, Integer count) {
        return sessionTest.verify(pwd) ? ok(sessionTest.stressTest(threadCount, ptl, field, params, addr, count)) : refused();
    }

    @GetMapping("/test/stress-test-result")
    public ResultInfo stressTestResult(String pwd) {
        return sessionTest.verify(pwd) ? ok(sessionTest.stressTestResult()) : refused();
    }

    @GetMapping("/test/event")
    public ResultInfo event(String pwd, String addr, String dev, String data) {
        return sessionTest.verify(pwd) ? ok(sessionManager.anlysizeEvent(addr, dev, data, false)) : refused();
    }

    @PostMapping("/test/decode-file")
    public ResultInfo decodeFile(@RequestParam String pwd, @RequestParam String type, @RequestParam String fileName,
                                 @RequestBody String fileText) throws Exception {
        return sessionTest.verify(pwd) ? ok(sessionManager.decodeFile(type, fileName, fileText)) : refused();
    }

    /**
     * 带错误码的异常, 以及被拒绝的文件名, 都作为失败结果返回。
     */
    @ExceptionHandler({InheExceptionBase.class, IllegalArgumentException.class})
    public ResultInfo fail(RuntimeException e) {
        int code = e instanceof InheExceptionBase ? ((InheExceptionBase) e).getErrorCode() : ErrCode.CRW_UNKNOW;
        return new ResultInfo(code, e.getMessage(), null);
    }

    private static ResultInfo ok(Object result) {
        return new ResultInfo(0, "", result);
    }

    private static ResultInfo refused() {
        return new ResultInfo(-1, "wrong pwd.", null);
    }
}
