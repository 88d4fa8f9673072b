/*
 * A subtype of DataFlowConfigSyntaxException that declares no fields or behaviour of its own, so
 * it holds no position apart from whatever the message text says. It differs from its parent only
 * in type, so a catch block placed before one for the parent can handle it separately.
 */
package zalmerio.eye.data.dataflow.exceptions;

public class DataFlowConfigSyntaxWithPositionException extends DataFlowConfigSyntaxException {

    private static final long serialVersionUID = -4413340200135499098L;

    public DataFlowConfigSyntaxWithPositionException() {
        super();
    }

    public DataFlowConfigSyntaxWithPositionException(String message) {
        super(message);
    }

    public DataFlowConfigSyntaxWithPositionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataFlowConfigSyntaxWithPositionException(Throwable cause) {
        super(cause);
    }

    public DataFlowConfigSyntaxWithPositionException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
