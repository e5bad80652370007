/*
 * Runnable that forwards run to a wrapped task, used by startNamedThread.
 */
package app.util;

public class RunnableWrapper implements Runnable {
	public Runnable delegate;
	
	public RunnableWrapper(Runnable delegate) {
		this.delegate = delegate;
	}
	
	@Override public void run() { delegate.run(); }
}
