/*
 * Exception a data consumer throws when it cannot save a reference. The constructors hand message
 * and cause straight to DataConsumerException.
 */
package zalmerio.eye.data.consumers.exceptions;

public class DataConsumerCantSaveRefException extends DataConsumerException {

	public DataConsumerCantSaveRefException() {
	}

	public DataConsumerCantSaveRefException(String message) {
		super(message);
	}

	public DataConsumerCantSaveRefException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataConsumerCantSaveRefException(Throwable cause) {
		super(cause);
	}
}
