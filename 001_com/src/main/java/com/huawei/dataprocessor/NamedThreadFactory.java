package com.huawei.dataprocessor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory naming its threads "prefix-1", "prefix-2", ... so that the log tells which pool a
 * thread belongs to. The threads are plain user threads of normal priority.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    /**
     * NamedThreadFactory construction
     *
     * @param prefix name prefix of the threads
     */
    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter is shared by every thread this factory makes, starting at 1. Threads that
        // runHashedTasks drops still use up a number.
        Thread thread = new Thread(runnable, prefix + "-" + threadNumber.getAndIncrement());
        // A new Thread takes its daemon flag and priority from the thread that creates it, so both
        // are reset here.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
