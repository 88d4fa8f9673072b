package zalmerio.middleware.bl.exceptions;

/**
 * this exception is thrown when a middleware argument does not meet criteria on which it is used to execute a request.
 *
 */
public class MiddlewareForbiddenArgumantException extends MiddlewareException {

	/**
	 * Serialization version id; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 5695072495551762875L;
	
	public MiddlewareForbiddenArgumantException(String msg , Exception e) {
		super(msg,e);
	}

	public MiddlewareForbiddenArgumantException(String string) {
		super(string);
	}

}
