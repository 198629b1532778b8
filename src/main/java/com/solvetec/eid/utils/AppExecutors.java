package com.solvetec.eid.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs the SDK's card work on worker threads, away from the caller's thread.
public class AppExecutors {
    private static final AppExecutors appExecutors = new AppExecutors();
    private final ExecutorService workerThreads = Executors.newCachedThreadPool();

    public static AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public void postScheduledExecutorThread(Runnable runnable) {
        workerThreads.execute(runnable);
    }
}
