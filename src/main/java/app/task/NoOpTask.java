package app.task;

/**
 * This Task does nothing but is available to subclass for extensions. It simply
 * overrides the abstract method {@link #process()} with no operation.
 * 
 */
public abstract class NoOpTask extends Task {

    /**
     * Empty, so execute only calls createResult, and the whole result comes from the subclass.
     */
    @Override
    public void process() {
        // do nothing
    }
}
