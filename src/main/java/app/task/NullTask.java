package app.task;

/**
 * Base class for Tasks that produce an empty result. Make your own
 * process() method and don't worry about the rest.
 * 
 */
public abstract class NullTask extends Task {
	/**
	 * Always null, so a successful call returns null. A failure still throws from call.
	 */
	@Override
	public Object createResult() {
		return null;
	}
}
