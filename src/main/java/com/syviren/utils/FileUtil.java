package com.syviren.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class FileUtil {

    /**
     * 0: Windows, 1: 其他。
     */
    public static int getOsType() {
        return System.getProperty("os.name").startsWith("Windows") ? 0 : 1;
    }

    public static boolean writeFileContent(String filePath, String fileText) throws IOException {
        Path path = Paths.get(filePath);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.writeString(path, fileText, StandardCharsets.UTF_8);
        return true;
    }

    public static String readToString(String filePath) {
        try {
            return Files.readString(Paths.get(filePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean delete(String filePath) {
        return new File(filePath).delete();
    }

    /**
     * 删除 path 下最后修改早于 beforeSeconds 秒前的文件, 名称在 names 中的文件或目录跳过。
     */
    public static boolean deleteAll(String path, Integer beforeSeconds, List<String> names) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return true;
        }
        long before = System.currentTimeMillis() - beforeSeconds * 1000L;
        for (File file : files) {
            if (names.contains(file.getName())) {
                continue;
            }
            if (file.isDirectory()) {
                deleteAll(file.getPath(), beforeSeconds, names);
            } else if (file.lastModified() < before) {
                file.delete();
            }
        }
        return true;
    }
}
