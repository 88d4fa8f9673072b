/*
 * Middleware exception for a required argument that is absent, as when the banner executers find a
 * null user setting.
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareMissingArgumentException extends MiddlewareException {

	private static final long serialVersionUID = 8514489529386433401L;

	public MiddlewareMissingArgumentException(String string) {
		super(string);
	}
	
	public MiddlewareMissingArgumentException(String msg , Exception e) {
		super(msg,e);
	}

}
