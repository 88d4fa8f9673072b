/*
 * Middleware exception for an argument that is present but invalid, built from a message alone or
 * with a cause.
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareIllegalArgumentException extends MiddlewareException {

	private static final long serialVersionUID = -717528439018177L;

	public MiddlewareIllegalArgumentException(String string) {
		super(string);
	}

	public MiddlewareIllegalArgumentException(String msg, Exception e) {
			super(msg,e);
	}
}
