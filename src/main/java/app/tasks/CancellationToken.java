package app.tasks;

import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * A view onto a CancellationTokenSource, which holds all the state; tokens sharing a source see
 * the same cancellation. Only this package can create one.
 */
public class CancellationToken {
  private final CancellationTokenSource source;

  CancellationToken(CancellationTokenSource source) {
    this.source = source;
  }

  public boolean isCancellationRequested() {
    return source.isCancellationRequested();
  }

  /**
   * Registers a Runnable to be run when the token is cancelled.
   * <p/>
   * To ensure garbage collection, make sure to call {@link CancellationRegistration#close} on the
   * resulting handle when the registration is no longer needed.
   */
  public CancellationRegistration register(Runnable action) {
    return source.register(action);
  }

  public void throwIfCancellationRequested() throws CancellationException {
    source.throwIfCancellationRequested();
  }

  /**
   * Returns a String that represents the current object.
   */
  @Override
  public String toString() {
    // Locale.US keeps the text the same under every default locale.
    return String.format(
        Locale.US,
        "%s@%s[cancellationRequested=%s]",
        CancellationToken.class.getName(),
        Integer.toHexString(hashCode()),
        Boolean.toString(source.isCancellationRequested()));
  }
}
