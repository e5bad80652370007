package app.task;

/**
 * Base class for things with input and output that can be run.
 * Subclasses should implement the following:
 * <ul>
 *  <li> Implement {@link #process()}. Required. </li>
 *  <li> Implement {@link #createResult()}. Required. </li>
 * </ul>
 */
public abstract class Task implements Runnable {
    // data attributes
    public Object input = null;
    public Object result = null;
    public Throwable error = null;

    /**
	 * Method that processes the input and creates the result.
	 * If an exception occurs then it is captured in field "error".
	 */
    public void execute() {
        try {
            // process runs before createResult, so createResult can read state that process left.
            // If either throws, result keeps its previous value.
            process();             // process the input data
            result = createResult(); // create the result
        } catch (Throwable e) {
            // Catches Errors too. error is never reset here, so once it is set, every later call
            // on this task throws.
            error = e;      // capture the actual exception or throwable
        }
    }

    /**
	 * Do the main work of this task.
	 * @throws Exception - rethrown in a RuntimeException by {@link #call(Object...)}
	 */
    public abstract void process() throws Exception;
    
    public abstract Object createResult();

    /**
	 * Convenience method for extracting input. If
	 * a single object is the input then index is ignored. Otherwise, if array
	 * then the index corresponds to parameter. If there are too few parameters
	 * then an ArrayIndexOutOfBoundsException is thrown.
	 * 
	 * @param index
	 *            Of the input to the method
	 */
    public Object getInput(int index) {
        // just return the input object so it can be decoded by subclass
        Object obj = input;
        if (obj instanceof Object[]) {
            // Array input is indexed, and an index out of range throws. call always stores a
            // varargs array, so a single argument sits at index 0.
            obj = ((Object[]) obj)[index];
        }
        return obj;
    }

    /**
	 * Perform a direct call instead of running asynchronously.
	 * If there is an Error or Exception, it is rethrown in a RuntimeException.
	 * 
	 * @param input is the input parameter to process method.
	 */
    public Object call(Object ...input) {
        this.setInput(input);
        this.execute();
        if(error != null) {
			// Wrapping lets checked exceptions and Errors reach the caller unchecked.
			throw new RuntimeException(error);
		} else {
			return this.result;
        }
    }

    /**
	 * Convenience method for setting the input parameter used in
	 * {@link #call(Object...)} method.
	 * 
	 * @param obj
	 *            to set on the input attribute.
	 */
    public void setInput(Object obj) {
        input = obj;
    }

    @Override
    public void run() {
        execute();
    }
}
