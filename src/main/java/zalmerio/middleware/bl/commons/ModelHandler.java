package zalmerio.middleware.bl.commons;

/**
 * Collects error messages in one buffer for the lifetime of the handler.
 */
public class ModelHandler {
    /** A log of errors as they may occur. */
    private final StringBuilder errorLog = new StringBuilder();

    protected ModelHandler(){

    }

    /**
     * Adds an error to the error log, replacing each {n} placeholder with the n-th argument.
     */
    protected void appendError(String errorMsg, String... strings) {
        // Placeholders are numbered from zero, and a null argument is written as the text "null".
        // Messages are joined with no separator between them.
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                errorMsg = errorMsg.replace("{" + i + "}", String.valueOf(strings[i]));
            }
        }
        errorLog.append(errorMsg);
    }

    /**
     * Returns a string containing the error results.
     * 
     * @return
     *         the error results
     */
    public String getErrorResults() {
        return errorLog.toString();
    }

    /**
     * Returns true if there have been errors.
     * 
     * @return
     *         true if there have been errors
     */
    protected boolean hasErrors() {
        return errorLog.isEmpty() == false;
    }
}
