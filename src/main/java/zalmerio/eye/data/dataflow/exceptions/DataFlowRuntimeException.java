/*
 * The abstract root of these data-flow exceptions. It extends RuntimeException, so none of them
 * need to appear in throws clauses. Being abstract, it can only be thrown through a concrete
 * subclass, and its constructors forward to RuntimeException unchanged.
 */
package zalmerio.eye.data.dataflow.exceptions;

public abstract class DataFlowRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6807403245412196760L;

    public DataFlowRuntimeException() {
        super();
    }

    public DataFlowRuntimeException(String message) {
        super(message);
    }

    public DataFlowRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataFlowRuntimeException(Throwable cause) {
        super(cause);
    }

    public DataFlowRuntimeException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
