/*
 * A process-wide singleton that holds the message store, the message configuration and a registry
 * of running system processes keyed by id. Registration happens only when the enableProcessInfo
 * property was true as the class loaded; otherwise additions are ignored, while removals still
 * run. Adding and removing can write an audit event that carries the registry's current size.
 * getNextId hands out increasing numeric ids as strings.
 */
package zalmerio.eye.system;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.ProcessSystemAuditEvent;

/**
 * The system manager that holds system messages, their configuration and the running system processes
 *
 */
public class ZalmeRioSystemMnager 
{
	private static ZalmeRioSystemMnager current = new ZalmeRioSystemMnager();
	/**
	 * Read once when the class initializes; later property changes do not affect this flag.
	 */
	public final static boolean enableProcessInfo = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enableProcessInfo", false);
	protected ZalmeRioSystemMessages systemMessages;
	protected SystemMessageConfiguration config;
	protected HashMap processMap;
	
	
	AtomicLong atomicCounter = new AtomicLong(0);
	
	
	public ZalmeRioSystemMnager() 
	{
		this.systemMessages = new ZalmeRioSystemMessages();
		this.config = new SystemMessageConfiguration();
		this.processMap = new HashMap();
	}

	/**
	 * Gets the one instance of the system.
	 */
	public synchronized static ZalmeRioSystemMnager getInstance()
	{
		return current;
	}
	
	/**
	 * Gets all system messages
	 */
	public ZalmeRioSystemMessages getSystemMessages()
	{
		return this.systemMessages;
	}

	/**
	 * Gets the system configuration that holds configuration of user messages 
	 */
	public synchronized SystemMessageConfiguration getConfig()
	{
		// The configuration is reloaded lazily, here, when it reports a change; the method lock
		// lets only one caller reload at a time.
		if (this.config.checkForChanged())
		{
			config.load();
		}
		
		return config;
	}
	
	public void addSystemProcess(ZalmeRioSystemProcessInfo procInfo)
	{
		addSystemProcess(procInfo, true);		
	}
	
	public synchronized void addSystemProcess(ZalmeRioSystemProcessInfo procInfo, boolean writeAudit)
	{
		if (!enableProcessInfo || procInfo == null)
			return;
		
		synchronized (this.processMap) 
		{
			Object id = procInfo.getId();
			
			// An entry without an id is keyed by the info object itself, so getSystemProcess with
			// a string cannot find it.
			if (id == null)
				id = procInfo;
			
			processMap.put(id, procInfo);		
			
			if (writeAudit)
			{
				writeAudit(procInfo, true);
			}
		}
	}
	
	public void writeAudit(ZalmeRioSystemProcessInfo procInfo, boolean isStart)
	{
		// The size is read after the map change, so a start event counts the new process and an
		// end event excludes the removed one.
		AuditManager.getInstance().write(new ProcessSystemAuditEvent(isStart, procInfo, this.processMap.size()));		
	}
	
	public void removedSystemProcess(ZalmeRioSystemProcessInfo procInfo)
	{
		removedSystemProcess(procInfo, true);
	}
	
	public synchronized void removedSystemProcess(ZalmeRioSystemProcessInfo procInfo, boolean writeAudit)
	{
		if (procInfo == null)
			return;

		synchronized (this.processMap) 
		{
			Object id = procInfo.getId();
			if (id == null)
				id = procInfo;

			processMap.remove(id);		
			if (writeAudit)
			{
				writeAudit(procInfo, false);
			}
		}
	}	
	
	public synchronized ZalmeRioSystemProcessInfo getSystemProcess(String id)
	{
		synchronized (this.processMap) 
		{
			return (ZalmeRioSystemProcessInfo)processMap.get(id);
		}
	}

	public synchronized ZalmeRioSystemProcessInfo[] getProcesses()
	{
		
		ZalmeRioSystemProcessInfo[] procsArray = null;
		
		synchronized (this.processMap) 
		{
			Collection valuesCollection = processMap.values();
			
			// Returns a snapshot in HashMap order; later registry changes do not alter the array.
			procsArray = (ZalmeRioSystemProcessInfo[])valuesCollection.toArray(new ZalmeRioSystemProcessInfo[processMap.size()]);
		}
		
		return procsArray;			
	}

	public String getNextId()
	{
		// Ids start at "1"; when the counter reaches Long.MAX_VALUE it is replaced by a new one
		// starting again from 0.
		long counter = atomicCounter.incrementAndGet();
		if (counter >= Long.MAX_VALUE)
		{
			atomicCounter = new AtomicLong(0);
		}
		
		return String.valueOf(counter);
	}
}
