/*
 * Stand-in for the video trimmer's background executor, which no registry here serves. One
 * background thread runs the tasks in turn, each after its delay.
 */
package life.knowledge4.videotrimmer.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private BackgroundExecutor() {
    }

    public static void execute(final Task task) {
        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, task.delay, TimeUnit.MILLISECONDS);
    }

    public abstract static class Task {
        private final long delay;

        public Task(String id, long delay, String serial) {
            this.delay = delay;
        }

        public abstract void execute();
    }
}
