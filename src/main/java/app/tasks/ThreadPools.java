/*
 * Supplies thread pools and a main-thread executor for Android. Each pool built here gets
 * CPU-based thread counts, an unbounded queue and a one-second keep-alive that also applies to
 * core threads, so an idle pool can shrink to zero threads.
 */
package app.tasks;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Groups static methods and data used for thread management.
 */
final class ThreadPools {

  private static final ThreadPools instance = new ThreadPools();

  /**
   * The pool sizes are derived from this count, e.g. 4 processors give a core size of 5 and a
   * maximum of 9.
   */
  private static final int cpuCount = Runtime.getRuntime().availableProcessors();
  static final int corePoolSize = cpuCount + 1;
  static final int maximumPoolSize = cpuCount * 2 + 1;

  private final Executor uiExecutor;

  /**
   * Core-thread timeout is only switched on when the running SDK level is at least Gingerbread; on
   * lower levels the call is skipped and core threads stay alive.
   */
  @SuppressLint("NewApi")
  public static void allowCoreThreadTimeout(ThreadPoolExecutor executor, boolean value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      executor.allowCoreThreadTimeOut(value);
    }
  }

  public static ExecutorService newCachedThreadPool() {
    // Because the queue is unbounded, once corePoolSize threads are busy new tasks wait in the
    // queue instead of starting more threads.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
        corePoolSize,
        maximumPoolSize,
        1L,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    allowCoreThreadTimeout(executor, true);
    return executor;
  }

  private ThreadPools() {
    uiExecutor = new MainThreadExecutor();
  }

  /**
   * Gets an {@link Executor} that runs the continuation on the main UI
   * thread.
   */
  public static Executor uiThread() {
    return instance.uiExecutor;
  }

  /**
   * Same settings as the no-argument overload, but threads come from the given factory.
   */
  public static ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
        corePoolSize,
        maximumPoolSize,
        1L,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(),
        threadFactory);
    allowCoreThreadTimeout(executor, true);
    return executor;
  }

  /**
   * An {@link Executor} that runs actions on the main UI thread.
   */
  private static class MainThreadExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
      // The command runs later on the main looper, even when execute is called from the main
      // thread.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(command);
    }

  }

}
