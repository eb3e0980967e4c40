/*
 * Routes file operations either to the local file system through FileUtil or, when
 * crw.client.enable is true, to a remote peer over SocketClientPool. In client mode, paths are
 * sent relative to crw.path, and a negative code in the reply is raised as an exception with that
 * code.
 */
package com.syviren.crw.utils;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.crw.socket.SocketClientPool;
import com.syviren.utils.FileUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileOperation {
    @Autowired
    SocketClientPool socketClientPool;
    /**
     * Defaults to false, so unless configured otherwise every call goes to the local FileUtil.
     */
    @Value("${crw.client.enable:false}")
    private Boolean clientMode;
    @Value("${crw.path}")
    private String path;

    /**
     * 获取操作系统类型
     */
    public int getOsType() {
        return FileUtil.getOsType();
    }

    /**
     * 写入文件内容
     */
    public boolean writeFileContent(String filePath, String fileText) throws Exception {
        if (!clientMode)
            return FileUtil.writeFileContent(filePath, fileText);
        JSONObject paramters = new JSONObject();
        // Strips the root and one separator: path "/data/crw" and filePath
        // "/data/crw/profile/a.bin" send "profile/a.bin". This requires filePath to start with
        // path.
        paramters.put("fileName", filePath.substring(path.length() + 1));
        paramters.put("fileText", fileText);
        JSONObject result = socketClientPool.invokeWithSync("WriteFile", paramters);
        if (result.getInteger("code") < 0)
            throw new InheExceptionBase(result.getInteger("code"));
        return true;
    }

    /**
     * 文件内容转字符串
     */
    public String readToString(String filePath) {
        if (!clientMode)
            return FileUtil.readToString(filePath);
        JSONObject paramters = new JSONObject();
        // Backslashes are turned into forward slashes so Windows-built paths reach the peer in one
        // form, and isDelete 1 is sent with the read request.
        paramters.put("fileName", filePath.substring(path.length() + 1).replace("\\", "/"));
        paramters.put("isDelete", 1);
        JSONObject result = socketClientPool.invokeWithSync("ReadFile", paramters);
        if (result.getInteger("code") < 0)
            throw new InheExceptionBase(result.getInteger("code"));
        return result.getString("data");
    }

    /**
     * 删除文件
     */
    public boolean delete(String path) {
        if (!clientMode)
            return FileUtil.delete(path);
        return true;
    }

    /**
     * 删除
     */
    public boolean deleteAll(final String path, final Integer beforeSeconds, final List<String> excludes) {
        if (!clientMode)
            return FileUtil.deleteAll(path, beforeSeconds, excludes);
        return true;
    }
}
