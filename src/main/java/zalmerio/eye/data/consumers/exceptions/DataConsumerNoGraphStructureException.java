/*
 * Exception a data consumer throws when a needed graph structure is absent. The constructors pass
 * message and cause on to DataConsumerException.
 */
package zalmerio.eye.data.consumers.exceptions;

public class DataConsumerNoGraphStructureException extends DataConsumerException {

	public DataConsumerNoGraphStructureException() {
	}

	public DataConsumerNoGraphStructureException(String message) {
		super(message);
	}

	public DataConsumerNoGraphStructureException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataConsumerNoGraphStructureException(Throwable cause) {
		super(cause);
	}

}
