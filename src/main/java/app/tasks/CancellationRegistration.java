package app.tasks;

import java.io.Closeable;

public class CancellationRegistration implements Closeable {
  private final Object lock = new Object();
  private boolean closed;
  private CancellationTokenSource token;
  private Runnable onClose;

  CancellationRegistration(CancellationTokenSource token, Runnable onClose) {
    this.token = token;
    this.onClose = onClose;
  }

  /**
   * If this object has been closed then {@link IllegalStateException} is thrown.
   */
  private void checkNotClosed() {
    if (closed) {
      throw new IllegalStateException("Object already closed");
    }
  }

  /**
   * Removes the registration from the {@link CancellationToken}, preventing the action from being
   * run if cancellation is requested.
   */
  @Override
  public void close() {
    // Closing twice does nothing. Dropping the references lets the source and the action be
    // collected once unregistered.
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      token.unregister(CancellationRegistration.this);
      token = null;
      onClose = null;
    }
  }

  /**
   * Runs the action and then closes this registration.
   */
  void runAndClose() {
    // Throws IllegalStateException if already closed, so the action runs at most once. The action
    // runs while the lock is held, so a concurrent close waits for it.
    synchronized (lock) {
      checkNotClosed();
      onClose.run();
      close();
    }
  }
}
