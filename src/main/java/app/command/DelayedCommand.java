/*
 * Runs a one-shot timer: execute posts a message with its own id after the delay, its arrival
 * calls Fire, and cancel removes the pending message so the listener never runs.
 */
package app.command;

import android.os.Message;

public class DelayedCommand extends BaseCommand {
	protected long delay;
	protected int commandId = BaseCommand.nextId();

	public DelayedCommand(long delay) {
		this.delay = delay;
	}
	
	@Override
	public void cancel() {
		removeMessages(commandId);
	}
	
	@Override
	public void execute() {
		sendMessage(obtainMessage(commandId, 0, 0), delay);
	}
	
	@Override
	void handleCommandMessage(Message msg) {
		if (msg.what != commandId) return;
		Fire();
	}
}
