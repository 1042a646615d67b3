package kd.bos.threads;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 平台替身：线程池工厂。
 */
public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize) {
        AtomicInteger threadNo = new AtomicInteger();
        return new ThreadPool(new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), task -> new Thread(task, poolName + "-" + threadNo.incrementAndGet())));
    }
}
