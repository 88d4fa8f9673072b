/*
 * Middleware exception for a resource that cannot be found, built from a message alone or from a
 * message plus a wrapped cause.
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareMissingResourceException extends MiddlewareException {

	private static final long serialVersionUID = 707408854624985138L;

	public MiddlewareMissingResourceException(String msg , Exception e) {
		super(msg,e);
	}

	public MiddlewareMissingResourceException(String string) {
		super(string);
	}
	
}
