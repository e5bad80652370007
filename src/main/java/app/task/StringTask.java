package app.task;

/**
 * Class that works on strings and the direct call returns a String
 * 
 */
public abstract class StringTask extends NoOpTask {

    // direct call

    /**
	 * Direct call returning the result as a String
	 */
    public String callForString(Object ...in) {
        // A non-String result throws ClassCastException. A null result is returned as null.
        return (String) super.call(in);
    }

}
