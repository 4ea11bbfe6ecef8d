package com.dorvitia.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class BSkyApp {

    /**
     * The executor shared by the downloads and the extractions, which runs them in parallel.
     */
    public static Executor getExecutor() {
        // Process-wide pool; any AsyncTask run on it shares these same threads.
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
