/*
 * Snapshot of one thread for support output. init copies the thread's name, toString text,
 * priority and daemon flag, plus the running time SiteManagment reports for its name, and toString
 * lists them. State and stack frames are read by reflection and are captured and printed only when
 * isJava1_5AndHigher is true. That flag is false by default, so setJava1_5AndHigher(true) must be
 * called before init for them to appear.
 */
package zalmerio.support.processes;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportInfo;

public class ThreadInfo extends SupportInfo
{
	private static final long serialVersionUID = 1658310453143033782L;

	public static final String THREAD_TAG = "Thread";
	
	public static final String NAME_ATT = "name";
	
	public static final String THREAD_STRING_ATT = "threadString";
	
	public static final String PRIORITY_ATT = "priority";
	
	public static final String DAEMON_ATT = "daemon";
	
	public static final String STATE_ATT = "state";
	
	public static final String STACK_TRACE_ATT = "stackTrace";
	
	public static final String RUNNING_TIME_ATT = "runningTime";
	
	protected String name;
	
	protected String threadString;
	
	protected int priority;
	
	protected boolean daemon;
	
	protected Object state;
	
	/**
	 * Holds StackTraceElement objects; toString casts each entry, so a list given to
	 * setStackTraceElements must hold only that type.
	 */
	protected List stackTraceElements = new ArrayList();
	
	protected long runningTime;

	protected boolean isJava1_5AndHigher = false;
	
	@Override
	public String getTagName() 
	{
		return THREAD_TAG;
	}
	
	public void init(Thread thread)
	{
		setName(thread.getName());
		setThreadString(thread.toString());
		setPriority(thread.getPriority());
		setDaemon(thread.isDaemon());
		
		// Frames are appended, not replaced, so calling init twice on one instance lists the
		// frames twice.
		if (isJava1_5AndHigher)
		{
			// A failure here prints the trace and continues. State may then be set while frames
			// are missing, and running time is still recorded.
			try
			{
				Object state = thread.getClass().getMethod("getState").invoke(thread);
				setState(state);
				
				StackTraceElement[] ste = (StackTraceElement[])thread.getClass().getMethod("getStackTrace").invoke(thread);
				
				if (ste != null)
				{
					for (int i = 0; i < ste.length; i++) 
					{
						addStackTraceElement(ste[i]);
					}
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		setRunningTime(SiteManagment.getInstance().getThreadRunningTime(thread.getName()));
	}
	
	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getThreadString() 
	{
		return threadString;
	}

	public void setThreadString(String threadString) 
	{
		this.threadString = threadString;
	}
	
	public void addStackTraceElement(StackTraceElement ste)
	{
		stackTraceElements.add(ste);
	}

	public int getPriority() 
	{
		return priority;
	}

	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

	public boolean isDaemon() 
	{
		return daemon;
	}

	public void setDaemon(boolean daemon) 
	{
		this.daemon = daemon;
	}

	public Object getState() 
	{
		return state;
	}

	public void setState(Object state) 
	{
		this.state = state;
	}

	public List getStackTraceElements() 
	{
		return stackTraceElements;
	}

	public void setStackTraceElements(List stackTraceElements) 
	{
		this.stackTraceElements = stackTraceElements;
	}
	
	public long getRunningTime()
	{
		return runningTime;
	}
	
	public void setRunningTime(long runningTime)
	{
		this.runningTime = runningTime;
	}

	public boolean isJava1_5AndHigher() 
	{
		return isJava1_5AndHigher;
	}

	public void setJava1_5AndHigher(boolean isJava1_5AndHigher) 
	{
		this.isJava1_5AndHigher = isJava1_5AndHigher;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		// Running time is printed raw, as the long SiteManagment returned, unlike the minutes
		// encoding in ProcessInfo.
		buffer.append(NAME_ATT).append("=").append(getName());
		buffer.append(", ").append(THREAD_STRING_ATT).append("=").append(getThreadString()); 
		buffer.append(", ").append(PRIORITY_ATT).append("=").append(getPriority());
		buffer.append(", ").append(DAEMON_ATT).append("=").append(isDaemon());
		buffer.append(", ").append(RUNNING_TIME_ATT).append("=").append(getRunningTime());
		
		if (isJava1_5AndHigher)
		{
			// Printed only under the flag, so without it state and frames are left out even if
			// they were set through the setters.
			buffer.append(", ").append(STATE_ATT).append("=").append(getState());
			
			buffer.append(", ").append(STACK_TRACE_ATT).append("=").append("\n");
			
			StackTraceElement ste = null;
			
			// Each frame goes on its own tab-indented line after the stackTrace label.
			for (int i = 0; i < stackTraceElements.size(); i++) 
			{
				ste = (StackTraceElement)stackTraceElements.get(i);
				
				buffer.append("\t").append(ste.toString());
				buffer.append("\n");
			}
		}
		
		return buffer.toString();
	}
	
}
