package com.syviren.build.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池, 不限线程数: 常驻的循环任务和压测任务都提交到这里。
 */
public class InheThreadPool {

    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
}
