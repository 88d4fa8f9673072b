package zalmerio.middleware.bl.manager.overview.pojo;

/**
 * One listener row of the overview page: its name, display type, port (empty when it has none),
 * the log it writes to, how many logs it feeds and its status.
 */
public class ListenerOverview
{

	private String name;
	private String type;
	private String port;
	private String logName;
	private String logsNumber;
	private String status;

	public ListenerOverview()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getLogName()
	{
		return logName;
	}

	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	public String getLogsNumber()
	{
		return logsNumber;
	}

	public void setLogsNumber(String logsNumber)
	{
		this.logsNumber = logsNumber;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}
}
