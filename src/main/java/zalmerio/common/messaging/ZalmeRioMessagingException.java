package zalmerio.common.messaging;

/**
 * Thrown when a message cannot be handled or a communication cannot be created.
 */
public class ZalmeRioMessagingException extends Exception {

	private static final long serialVersionUID = -1828931744712230935L;

	public ZalmeRioMessagingException(String message) {
		super(message);
	}

	public ZalmeRioMessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
