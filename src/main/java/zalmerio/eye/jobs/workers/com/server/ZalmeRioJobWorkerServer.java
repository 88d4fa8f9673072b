/*
 * Gives master-side servers empty init, start and dispose hooks to override, plus a cancel flag.
 */
package zalmerio.eye.jobs.workers.com.server;

import org.apache.log4j.Logger;

public abstract class ZalmeRioJobWorkerServer 
{
	protected Logger log = Logger.getLogger(getClass());
	protected boolean isCancel = false;
	
	public void init()
	{
		
	}
	
	public void start()
	{
		
	}
	
	public void dispose()
	{
		
	}

	/**
	 * Synchronized so a cancel set from one thread is seen by the thread that checks it.
	 */
	public synchronized boolean isCancel() {
		return isCancel;
	}

	public synchronized void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}	
}
