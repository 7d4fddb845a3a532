package app.tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Groups static methods and data used for thread management.
 */
final class BackgroundExecutors {

  private static final BackgroundExecutors instance = new BackgroundExecutors();

  private final ExecutorService backgroundExecutor;
  private final ScheduledExecutorService scheduledExecutor;
  private final Executor directExecutor;

  private BackgroundExecutors() {
    // Plain JVMs get the JDK cached pool, which has unbounded threads. Android gets the pool sized
    // by processor count.
    backgroundExecutor = !isAndroid()
        ? Executors.newCachedThreadPool()
        : ThreadPools.newCachedThreadPool();
    // One thread runs all delayed tasks, so a slow task holds up the ones behind it.
    scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    directExecutor = new BoundedDirectExecutor();
  }

  /**
   * Gets an {@link java.util.concurrent.Executor} that executes immediately on the same thread,
   * while preventing infinite recursion that may occur on a continuation.
   */
  static Executor direct() {
    return instance.directExecutor;
  }

  private static boolean isAndroid() {
    String sysProp = System.getProperty("java.runtime.name");
    if (sysProp == null) {
      return false;
    }
    // Locale.US keeps the lowercase match independent of the device language.
    sysProp = sysProp.toLowerCase(Locale.US);
    return sysProp.contains("android");
  }

  /**
   * Gets an {@link ExecutorService} for running background work.
   */
  public static ExecutorService background() {
    return instance.backgroundExecutor;
  }

  /**
   * Gets a {@link ScheduledExecutorService} that can be used for delayed execution of tasks.
   */
  static ScheduledExecutorService scheduled() {
    return instance.scheduledExecutor;
  }

  /**
   * An {@link Executor} that runs the continuation on the same thread if the recursion depth is
   * below some max, else it extracts it to the background thread pool.
   */
  private static class BoundedDirectExecutor implements Executor {

    private static final int MAX_DEPTH = 15;

    /**
     * Depth is per thread, so nesting on one thread does not limit others.
     */
    private ThreadLocal<Integer> depth = new ThreadLocal<>();

    /**
     * Decrement depth and remove the thread local if it reaches 0.
     *
     * @return current depth.
     */
    private int decrementDepth() {
      Integer value = depth.get();
      if (value == null) {
        value = 0;
      }
      value -= 1;
      if (value == 0) {
        depth.remove();
      } else {
        depth.set(value);
      }
      return value;
    }

    private int incrementDepth() {
      Integer value = depth.get();
      if (value == null) {
        value = 0;
      }
      value += 1;
      depth.set(value);
      return value;
    }

    @Override
    public void execute(Runnable command) {
      // Calls nested up to 15 deep run inline, and deeper ones go to the background pool, whose
      // thread starts again from depth 0. The finally keeps the count right when the command
      // throws. Removing the entry at 0 leaves no value on pooled threads.
      int currentDepth = incrementDepth();
      try {
        if (currentDepth <= MAX_DEPTH) {
          command.run();
        } else {
          background().execute(command);
        }
      } finally {
        decrementDepth();
      }
    }

  }

}
