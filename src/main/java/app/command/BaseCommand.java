/*
 * Base for asynchronous commands: each gets ids from one process-wide counter, posts messages to a
 * single shared Handler that routes each message back to the command stored in its obj, and
 * reports completion by calling its CommandListener from Fire. Subclasses override
 * handleCommandMessage to react to their own message ids.
 */
package app.command;

import android.os.Handler;
import android.os.Message;

public abstract class BaseCommand implements Command {
	static int idCounter = 0;
	protected Object data = null;
	protected int tag = 0;
	protected int errorCode = 0;
	protected CommandListener resultListener;

	/**
	 * Synchronized so ids stay unique across threads; they are used as message ids on the shared
	 * handler.
	 */
	protected static synchronized int nextId() {
		return ++idCounter;
	}

	@Override
	public abstract void cancel();

	@Override
	public abstract void execute();

	// 커스터마이징 하려면 오버라이드
	public void Fire() {
		// Without a listener, firing does nothing.
		if (resultListener != null)
			resultListener.onCommandCompleted(this);
	}

	/**
	 * Created when the class loads, so it runs on that thread's looper, and every command's
	 * messages share this one queue.
	 */
	@java.lang.SuppressWarnings("SpellCheckingInspection")
	static Handler handler = new Handler() {
		public void handleMessage(Message message) {
			BaseCommand cmd = (BaseCommand) message.obj;
			cmd.handleCommandMessage(message);
		}
	};

	protected Message obtainMessage(int what, int param1, int param2) {
		return handler.obtainMessage(what, param1, param2, this);
	}

	/**
	 * Removes every pending message with this id on the shared handler.
	 */
	protected void removeMessages(int messageId) {
		handler.removeMessages(messageId);
	}

	protected void sendMessage(Message message, long waitTime) {
		if (waitTime > 0) {
			handler.sendMessageDelayed(message, waitTime);
		} else {
			handler.sendMessage(message);
		}
	}

	// 커스터마이징 하려면 오버라이드
	void handleCommandMessage(Message message) {
	}

	// -- Command 인터페이스 구현
	@Override
	public Object getData() {
		return data;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public int getTag() {
		return tag;
	}

	@Override
	public void setData(Object data) {
		this.data = data;
	}

	public void setOnCommandResult(CommandListener listener) {
		resultListener = listener;
	}

	@Override
	public void setTag(int tag) {
		this.tag = tag;
	}
}
