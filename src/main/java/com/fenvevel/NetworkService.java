package com.fenvevel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link NetworkExecutable}s one after another on a background thread and posts each result
 * to the main thread, so requests reach the backend in the order they were made.
 */
class NetworkService {
    private static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon, so a pending request never keeps the process alive.
            Thread thread = new Thread(runnable, "kes-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs the executable whose ACTION the intent carries. An ACTION is the executable's class
     * name, so the class is made from it with its no-argument constructor.
     */
    static void execute(Context context, Intent intent) {
        NetworkExecutable<?> executable;
        try {
            executable = (NetworkExecutable<?>) Class.forName(intent.getAction()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No network task for " + intent.getAction(), e);
        }
        execute(context, intent, executable);
    }

    /**
     * The result goes to the session that was current when the task started.
     */
    static <W extends ResultWrapper> void execute(final Context context, final Intent intent, final NetworkExecutable<W> executable) {
        final KES session = KES.shared();
        final W wrapper = executable.getResultWrapper();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executable.onExecute(context, intent, wrapper);
                } catch (Exception e) {
                    wrapper.exception = e;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        executable.run(context, session, wrapper);
                    }
                });
            }
        });
    }
}
