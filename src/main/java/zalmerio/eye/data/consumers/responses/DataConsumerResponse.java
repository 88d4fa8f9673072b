package zalmerio.eye.data.consumers.responses;

/**
 * Outcome of one data consumer run: whether it succeeded, the number of events it handled and
 * the error message when it failed.
 */
public class DataConsumerResponse
{
	protected boolean successful = false;
	protected int numOfEvents = 0;
	protected String errorMessage;

	public DataConsumerResponse()
	{
	}

	public DataConsumerResponse(boolean successful)
	{
		this.successful = successful;
	}

	public static DataConsumerResponse success()
	{
		return new DataConsumerResponse(true);
	}

	public boolean isSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean successful)
	{
		this.successful = successful;
	}

	public int getNumOfEvents()
	{
		return numOfEvents;
	}

	public void setNumOfEvents(int numOfEvents)
	{
		this.numOfEvents = numOfEvents;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
