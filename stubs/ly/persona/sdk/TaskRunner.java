/*
 * Stand-in for the offerwall SDK's background task runner (part of its core, not in the tree):
 * runs tasks on a small pool of background threads; tasks given with a group can be cancelled by it.
 */
package ly.persona.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class TaskRunner {
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "personaly-task");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, List<Future<?>>> groups = new HashMap<>();

    /** A task of a group, run after delayMillis. */
    abstract static class Task2 implements Runnable {
        final String group;
        final long delayMillis;
        final String name;

        Task2(String group, long delayMillis, String name) {
            this.group = group;
            this.delayMillis = delayMillis;
            this.name = name;
        }

        public abstract void doWork();

        @Override
        public final void run() {
            doWork();
        }
    }

    static void execute(Runnable task) {
        executor.execute(task);
    }

    static synchronized void submit(Task2 task) {
        Future<?> f = executor.schedule(task, task.delayMillis, TimeUnit.MILLISECONDS);
        List<Future<?>> list = groups.get(task.group);
        if (list == null) {
            groups.put(task.group, list = new ArrayList<>());
        }
        list.removeIf(Future::isDone);
        list.add(f);
    }

    static synchronized void cancelGroup(String group, boolean mayInterrupt) {
        List<Future<?>> list = groups.remove(group);
        if (list != null) {
            for (Future<?> f : list) {
                f.cancel(mayInterrupt);
            }
        }
    }

    static void cancel(String group, boolean mayInterrupt) {
        cancelGroup(group, mayInterrupt);
    }
}
