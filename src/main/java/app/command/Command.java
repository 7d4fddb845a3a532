package app.command;

/**
 * The command type of the older Java app (BaseCommand and its subclasses implement it): a job that runs, then
 * tells its listener with its data, error code and tag.
 */
public interface Command {
	void cancel();

	void execute();

	Object getData();

	int getErrorCode();

	int getTag();

	void setData(Object data);

	void setTag(int tag);

	interface CommandListener {
		void onCommandCompleted(Command command);
	}
}
