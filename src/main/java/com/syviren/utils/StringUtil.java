package com.syviren.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtil {

    /**
     * 十六进制串转字节数组, 数组长度为 max(size, hex.length()/2), 解码的字节在前。
     */
    public static byte[] hexStringToBytes(String hex, int size) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[Math.max(size, len)];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 前 len 个字节转大写十六进制串。
     */
    public static String bytesToHexString(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 按 separatorRegex 分段, 每段按第一个 kvSeparator 拆成键值; 没有 kvSeparator 的段值为 ""。
     */
    public static Map<String, String> strToMap(String str, String separatorRegex, String kvSeparator) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : str.split(separatorRegex)) {
            int idx = part.indexOf(kvSeparator);
            if (idx < 0) {
                map.put(part, "");
            } else {
                map.put(part.substring(0, idx), part.substring(idx + kvSeparator.length()));
            }
        }
        return map;
    }
}
