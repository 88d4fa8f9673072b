/*
 * Represents a middleware failure as a checked exception that carries its message, an optional
 * cause, an HTTP status fixed at construction, and a detailed message that can be attached
 * afterwards through its setter.
 */
package zalmerio.middleware.bl.exceptions;

/**
 * Indicate middleware problem.
 */
public class MiddlewareException extends Exception {

    private static final long serialVersionUID = 8174817247740675907L;

    protected String detailedMsg;

    private final int httpStatus;

    /**
     * The two constructors without a status argument store 200, so getHttpStatus returns 200 for
     * them.
     */
    public MiddlewareException(String msg, Exception e) {
        super(msg, e);
        this.httpStatus = 200;
    }

    public MiddlewareException(String msg) {
        super(msg);
        this.httpStatus = 200;
    }

    public MiddlewareException(String msg, Exception e, int httpStatus) {
        super(msg, e);
        this.httpStatus = httpStatus;
    }

    public MiddlewareException(String msg, int httpStatus) {
        super(msg);
        this.httpStatus = httpStatus;
    }

    public void setDetailedMsg(String detailedMsg) {
        this.detailedMsg = detailedMsg;
    }

    public String getDetailedMsg() {
        return detailedMsg;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
