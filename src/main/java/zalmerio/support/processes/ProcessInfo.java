/*
 * Describes one running system process for support output. init copies a
 * ZalmeRioSystemProcessInfo's identity, timing, CPU, thread, user, host and target object into the
 * fields, and getAsXml and toString then render them. Numeric fields start at -1 to mean unknown.
 * Both renderers skip start time and run time unless they are positive, and skip status percent
 * unless it is zero or more, while CPU is always written. String fields start empty and are
 * written unless null, so an empty value still yields an attribute.
 */
package zalmerio.support.processes;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.support.SupportInfo;

public class ProcessInfo extends SupportInfo
{
	private static final long serialVersionUID = -2712397339243572918L;

	public static final String PROCESS_INFO_TAG = "ProcessInfo";
	
	public static final String START_TIME_ATT = "startTime";
	
	public static final String RUN_TIME_ATT = "runTime";
	
	public static final String STATUS_MSG_ATT = "statusMsg";
	
	public static final String STATUS_PERCENT_ATT = "statusPercent";
	
	public static final String CPU_ATT = "cpu";
	
	public static final String THREAD_NAME_ATT = "threadName";
	
	public static final String USER_ATT = "user";
	
	public static final String HOST_ATT = "host";
	
	public static final String OBJECT_TYPE_ATT = "objectType";
	
	public static final String OBJECT_ID_ATT = "objectId";
	
	public static final String OBJECT_NAME_ATT = "objectName";
	
	protected long startTime = -1;
	
	protected long runTime = -1;
	
	protected String statusMessage = "";
	
	/**
	 * init never sets this, so it stays -1 and is left out of the output unless setStatusPecent is
	 * called.
	 */
	protected double statusPecent = -1;
	
	protected double cpu = -1;
	
	protected String threadName = "";
	
	protected String user = "";
	
	protected String host = "";
	
	protected String objectType = "";
	
	protected String objectId = "";
	
	protected String objectName = "";

	@Override
	public String getTagName() 
	{
		return PROCESS_INFO_TAG;
	}

	public void init(ZalmeRioSystemProcessInfo process)
	{
		init(process, System.currentTimeMillis());
	}

	/**
	 * Run time is now minus the process start time, and passing now explicitly lets several
	 * processes be measured against the same instant; for example a start of 1000 and a now of
	 * 151000 gives 150000 ms.
	 */
	public void init(ZalmeRioSystemProcessInfo process, long now)
	{
		// process.getId() must be non-null, since its toString is called.
		setId(process.getId().toString());
		setName(process.getName());
		setDescription(process.getDesc());
		setType(process.getType());
		
		setExists(true);
		
		setStartTime(process.getStartTime());
		setRunTime(now - process.getStartTime());
		setCpu(process.getCpu());
		setThreadName(process.getThreadName());
		// A process with no user gets an empty user name rather than null.
		setUser(process.getUser() == null ? "" : process.getUser().getName());
		setHost(process.getHost());
		setObjectType(process.getObjectType());
		setObjectId(process.getObjectId());
		setObjectName(process.getObjectName());
		
		// A missing job status and a null current status both become an empty status message.
		JobStatus jobStatus = process.getJobStatus();
		String status = (jobStatus == null) ? null : jobStatus.getCurrentStatus();
		
		if (status == null)
		{
			status = "";
		}
		
		setStatusMessage(status);
	}
		
	@Override
	public Element getAsXml(Document doc) 
	{
		// Attributes are added to the element built by the superclass.
		Element elem = super.getAsXml(doc);
		
		// A start time of 0 or less, including the -1 default, omits the attribute.
		if (startTime > 0)
		{
			elem.setAttribute(START_TIME_ATT, dateFormat.format(new Date(startTime)));
		}
		
		if (runTime > 0)
		{
			// minutes, with the remaining seconds written after the decimal point
			double time = runTime / (60 * 1000.0);
			// For example 150000 ms is 2.5 minutes: floor gives 2, and the fraction 0.5 times 60
			// is 30 seconds, which divided by 100 gives 0.30, so the value is 2.30.
			time = Math.floor(time) + (time % 1) * 60.0 / 100;
			
			elem.setAttribute(RUN_TIME_ATT, decFormat.format(time));
		}
		
		if (statusMessage != null)
		{
			elem.setAttribute(STATUS_MSG_ATT, statusMessage);
		}
		
		if (statusPecent >= 0)
		{
			elem.setAttribute(STATUS_PERCENT_ATT, decFormat.format(statusPecent));
		}
		
		// Written even when cpu still holds its -1 default.
		elem.setAttribute(CPU_ATT, String.valueOf(cpu));
		
		if (threadName != null)
		{
			elem.setAttribute(THREAD_NAME_ATT, threadName);
		}
		
		if (user != null)
		{
			elem.setAttribute(USER_ATT, user);
		}
		
		if (host != null)
		{
			elem.setAttribute(HOST_ATT, host);
		}
		
		if (objectType != null)
		{
			elem.setAttribute(OBJECT_TYPE_ATT, objectType);
		}
		
		if (objectId != null)
		{
			elem.setAttribute(OBJECT_ID_ATT, objectId);
		}
		
		if (objectName != null)
		{
			elem.setAttribute(OBJECT_NAME_ATT, objectName);
		}
		
		return elem;
	}

	public long getStartTime() 
	{
		return startTime;
	}

	public void setStartTime(long startTime) 
	{
		this.startTime = startTime;
	}

	public long getRunTime() 
	{
		return runTime;
	}

	public void setRunTime(long runTime) 
	{
		this.runTime = runTime;
	}

	public String getStatusMessage() 
	{
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) 
	{
		this.statusMessage = statusMessage;
	}

	public double getStatusPecent() 
	{
		return statusPecent;
	}

	public void setStatusPecent(double statusPecent) 
	{
		this.statusPecent = statusPecent;
	}

	public double getCpu() 
	{
		return cpu;
	}

	public void setCpu(double cpu) 
	{
		this.cpu = cpu;
	}

	public String getThreadName() 
	{
		return threadName;
	}

	public void setThreadName(String threadName) 
	{
		this.threadName = threadName;
	}

	public String getUser() 
	{
		return user;
	}

	public void setUser(String user) 
	{
		this.user = user;
	}

	public String getHost() 
	{
		return host;
	}

	public void setHost(String host) 
	{
		this.host = host;
	}

	public String getObjectType() 
	{
		return objectType;
	}

	public void setObjectType(String objectType) 
	{
		this.objectType = objectType;
	}

	public String getObjectId() 
	{
		return objectId;
	}

	public void setObjectId(String objectId) 
	{
		this.objectId = objectId;
	}
	
	public String getObjectName()
	{
		return objectName;
	}
	
	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}
	
	public String toString()
	{
		// Every entry, the first included, is prefixed with ", ", so the result starts with a
		// comma. Id and description from the superclass are included, but name and type are not.
		StringBuffer buffer = new StringBuffer();
		
		if (startTime > 0)
		{
			buffer.append(", ").append(START_TIME_ATT).append("=").append(dateFormat.format(new Date(startTime)));
		}
		
		if (runTime > 0)
		{
			double time = runTime / (60 * 1000.0);
			// Same minutes-and-seconds encoding as getAsXml, so 150000 ms gives 2.30 before
			// formatting.
			time = Math.floor(time) + (time % 1) * 60.0 / 100;
			
			buffer.append(", ").append(RUN_TIME_ATT).append("=").append(decFormat.format(time));
		}
		
		if (id != null)
		{
			buffer.append(", ").append("id").append("=").append(id);
		}
		
		if (statusMessage != null)
		{
			buffer.append(", ").append(STATUS_MSG_ATT).append("=").append(statusMessage);
		}
		
		if (statusPecent >= 0)
		{
			buffer.append(", ").append(STATUS_PERCENT_ATT).append("=").append(decFormat.format(statusPecent));
		}
		
		if (description != null)
		{
			buffer.append(", ").append("description").append("=").append(description);
		}
		
		buffer.append(", ").append(CPU_ATT).append("=").append(String.valueOf(cpu));
		
		if (threadName != null)
		{
			buffer.append(", ").append(THREAD_NAME_ATT).append("=").append(threadName);
		}
		
		if (user != null)
		{
			buffer.append(", ").append(USER_ATT).append("=").append(user);
		}
		
		if (host != null)
		{
			buffer.append(", ").append(HOST_ATT).append("=").append(host);
		}
		
		if (objectType != null)
		{
			buffer.append(", ").append(OBJECT_TYPE_ATT).append("=").append(objectType);
		}
		
		if (objectId != null)
		{
			buffer.append(", ").append(OBJECT_ID_ATT).append("=").append(objectId);
		}
		
		if (objectName != null)
		{
			buffer.append(", ").append(OBJECT_NAME_ATT).append("=").append(objectName);
		}
		
		return (buffer.toString());
	}
}
