/*
 * Runs handleCommand on a new thread, then posts a message tagged with this command's id so
 * handleCommandMessage calls Fire unless cancel got there first.
 */
package app.command;

import android.os.Message;

public abstract class ThreadCommand extends BaseCommand implements Runnable {
    protected int commandId;
    protected Thread thread;
    protected volatile boolean cancelled;

    public ThreadCommand() {
        commandId = nextId();
        thread = null;
        cancelled = false;
    }

    public abstract void handleCommand();

    @Override
    public void cancel() {
        // Sets the flag under the lock handleCommandMessage takes, then joins, so the caller
        // blocks until handleCommand returns; before execute or once cancelled it does nothing.
        if (thread != null && !cancelled) {
            synchronized (this) {
                cancelled = true;
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void execute() {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void handleCommandMessage(Message msg) {
        if (msg.what == commandId) {
            synchronized (this) {
                if (cancelled)
                    return;
                Fire();
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        handleCommand();
        sendMessage(this.obtainMessage(commandId, 0, 0), 0L);
    }
}
