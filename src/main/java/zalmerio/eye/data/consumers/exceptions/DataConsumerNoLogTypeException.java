/*
 * Exception a data consumer throws when no log type is available. The constructors pass message
 * and cause unchanged to DataConsumerException.
 */
package zalmerio.eye.data.consumers.exceptions;

public class DataConsumerNoLogTypeException extends DataConsumerException {

	public DataConsumerNoLogTypeException() {
	}

	public DataConsumerNoLogTypeException(String message) {
		super(message);
	}

	public DataConsumerNoLogTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataConsumerNoLogTypeException(Throwable cause) {
		super(cause);
	}

}
