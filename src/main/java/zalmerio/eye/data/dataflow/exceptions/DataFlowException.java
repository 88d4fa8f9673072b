package zalmerio.eye.data.dataflow.exceptions;

/**
 * Unchecked failure while a data flow component runs, such as a forward step that did not
 * succeed. It can be caught as a DataFlowRuntimeException.
 */
public class DataFlowException extends DataFlowRuntimeException {

    private static final long serialVersionUID = -2815570409716735541L;

    public DataFlowException() {
        super();
    }

    public DataFlowException(String message) {
        super(message);
    }

    public DataFlowException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataFlowException(Throwable cause) {
        super(cause);
    }
}
