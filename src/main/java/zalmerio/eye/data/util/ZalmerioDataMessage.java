package zalmerio.eye.data.util;

import java.io.Serializable;

/**
 * One message received from a data source (syslog, netflow, a listener ...): the format version,
 * the id of the source, the event time, the message text and the host it came from.
 */
public class ZalmerioDataMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected int version;
	protected String sourceId;
	protected long timestamp;
	protected String message;
	protected String sourceHost;

	public ZalmerioDataMessage()
	{
	}

	public ZalmerioDataMessage(int version, String sourceId, long timestamp, String message)
	{
		this(version, sourceId, timestamp, message, null);
	}

	public ZalmerioDataMessage(int version, String sourceId, long timestamp, String message, String sourceHost)
	{
		this.version = version;
		this.sourceId = sourceId;
		this.timestamp = timestamp;
		this.message = message;
		this.sourceHost = sourceHost;
	}

	/**
	 * The key messages are grouped by when forwarded: the id of their source.
	 */
	public String getKey()
	{
		return sourceId;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getSourceHost()
	{
		return sourceHost;
	}

	public void setSourceHost(String sourceHost)
	{
		this.sourceHost = sourceHost;
	}

	public String toString()
	{
		return "[" + sourceId + (sourceHost != null ? "@" + sourceHost : "") + " " + timestamp + "] " + message;
	}
}
