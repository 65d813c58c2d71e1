/*
 * Posts Runnables to the main thread's looper through one shared Handler, either at once or after
 * a delay in milliseconds. Both methods return without waiting for the task to run.
 */
package com.norbetro.ydbleapi.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行任务
 */
public class MainTaskExecutor {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void runTaskOnUiThread(Runnable task) {
        sHandler.post(task);
    }

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        sHandler.postDelayed(task, delayMillis);
    }
}
