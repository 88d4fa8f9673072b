/*
 * An unchecked exception in the DataFlowRuntimeException family. Each constructor only passes its
 * arguments to the matching parent constructor, so the class adds a distinct type for callers to
 * catch and nothing more.
 */
package zalmerio.eye.data.dataflow.exceptions;

public class DataFlowConfigSyntaxException extends DataFlowRuntimeException {

    private static final long serialVersionUID = 6546693634360412006L;

    public DataFlowConfigSyntaxException() {
        super();
    }

    public DataFlowConfigSyntaxException(String message) {
        super(message);
    }

    public DataFlowConfigSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataFlowConfigSyntaxException(Throwable cause) {
        super(cause);
    }

    public DataFlowConfigSyntaxException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
