package zalmerio.eye.data.store.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of saving store data: it is ok until an error message is added. The message list is
 * created on the first add.
 */
public class SaveResponse implements Serializable
{
	private static final long serialVersionUID = 6402671329715924413L;

	protected List<String> errorMessages = null;

	public SaveResponse()
	{
		super();
	}

	public void addErrorMessage(String errorMessage)
	{
		if (errorMessages == null)
		{
			errorMessages = new ArrayList<String>();
		}
		errorMessages.add(errorMessage);
	}

	/**
	 * Adds every message of the list; a null list adds nothing.
	 */
	public void addErrorMessages(List<String> messages)
	{
		if (messages != null)
		{
			for (String message : messages)
			{
				addErrorMessage(message);
			}
		}
	}

	/**
	 * Null when no error was added.
	 */
	public List<String> getErrorMessages()
	{
		return errorMessages;
	}

	/**
	 * Replaces the messages; a null or empty list makes the response ok again.
	 */
	public void setErrorMessages(List<String> errorMessages)
	{
		this.errorMessages = errorMessages;
	}

	/**
	 * All messages joined by "; ", or null when there is none.
	 */
	public String getErrorMessage()
	{
		if (errorMessages == null || errorMessages.isEmpty())
		{
			return null;
		}
		return String.join("; ", errorMessages);
	}

	public boolean isError()
	{
		return errorMessages != null && !errorMessages.isEmpty();
	}

	public boolean isOk()
	{
		return !isError();
	}
}
