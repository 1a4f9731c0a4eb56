/*
 * A caller chains method, onException and onResult on a builder and then calls run. The method
 * runs on the shared pool, and its result or exception is posted to the main looper, where the
 * matching handler, if set, receives it. Each run call submits one task, so a builder that is run
 * twice runs its method twice.
 */
package com.drabevo.vsuite.android.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a method off the UI thread and hands its result, or the exception it threw, to the
 * handlers on the main looper.
 */
public class AsyncRunner {

    /**
     * Daemon threads, so that pending work never keeps the process from ending.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncRunner");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The work itself; any Exception it throws is routed to the exception handler.
     */
    public interface RunHandler {
        Object run() throws Exception;
    }

    public interface ExceptionHandler {
        void handle(Exception e);
    }

    public interface ResultHandler {
        void handle(Object result);
    }

    public static AsyncBuilder builder() {
        return new AsyncBuilder();
    }

    public static class AsyncBuilder {
        private RunHandler method;
        private ExceptionHandler exceptionHandler;
        private ResultHandler resultHandler;

        public AsyncBuilder method(RunHandler method) {
            this.method = method;
            return this;
        }

        public AsyncBuilder onException(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public AsyncBuilder onResult(ResultHandler resultHandler) {
            this.resultHandler = resultHandler;
            return this;
        }

        public void run() {
            // Bound to the main looper, not to the caller's thread, so run may be called from any
            // thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            EXECUTOR.execute(() -> {
                try {
                    // If no method was set, this throws NullPointerException, which reaches the
                    // exception handler like any other failure; Errors are not caught, so neither
                    // handler is called for them.
                    final Object result = method.run();
                    // Posted even without a result handler; a null result is passed on as null.
                    mainHandler.post(() -> {
                        if (resultHandler != null) {
                            resultHandler.handle(result);
                        }
                    });
                } catch (final Exception e) {
                    // Without an exception handler the failure is only logged.
                    mainHandler.post(() -> {
                        if (exceptionHandler != null) {
                            exceptionHandler.handle(e);
                        } else {
                            LogUtil.e(e);
                        }
                    });
                }
            });
        }
    }
}
