/*
 * General middleware failure, built from a message alone or from a message plus the exception it
 * wraps.
 */
package zalmerio.middleware.bl.exceptions;

public class MidlewareRuntimeException extends MiddlewareException {

	private static final long serialVersionUID = -4182801762886789858L;

	public MidlewareRuntimeException(String msg , Exception e) {
		super(msg,e);
	}

	public MidlewareRuntimeException(String string) {
		super(string);
	}

}
