package zalmerio.eye.media.telsh;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of checking a remote path over SSH: whether it exists and can be read or written, with
 * the messages gathered on the way.
 */
public class SSHFilePermissionsResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected boolean exists = false;
	protected boolean canRead = false;
	protected boolean canWrite = false;
	protected boolean error = false;
	protected String message = null;
	protected List<String> messages = new ArrayList<String>();

	public SSHFilePermissionsResult()
	{
	}

	public boolean exists()
	{
		return exists;
	}

	public void setExists(boolean exists)
	{
		this.exists = exists;
	}

	public boolean canRead()
	{
		return canRead;
	}

	public void setCanRead(boolean canRead)
	{
		this.canRead = canRead;
	}

	public boolean canWrite()
	{
		return canWrite;
	}

	public void setCanWrite(boolean canWrite)
	{
		this.canWrite = canWrite;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	/**
	 * The last message set (or the first one added when none was set).
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets the message and keeps it in the message list.
	 */
	public void setMessage(String message)
	{
		this.message = message;
		if (message != null)
		{
			messages.add(message);
		}
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public void addMessages(List<String> messages)
	{
		if (messages == null)
		{
			return;
		}
		this.messages.addAll(messages);
		if (message == null && !messages.isEmpty())
		{
			message = messages.get(0);
		}
	}

	public String toString()
	{
		return "exists=" + exists + ", canRead=" + canRead + ", canWrite=" + canWrite + ", error=" + error + (message != null ? ", message=" + message : "");
	}
}
