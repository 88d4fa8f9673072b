package zalmerio.eye.data.consumers.exceptions;

/**
 * Thrown when a data consumer or its repository fails.
 */
public class DataConsumerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataConsumerException()
	{
		super();
	}

	public DataConsumerException(String message)
	{
		super(message);
	}

	public DataConsumerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataConsumerException(Throwable cause)
	{
		super(cause);
	}
}
