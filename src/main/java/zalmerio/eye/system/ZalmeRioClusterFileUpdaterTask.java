/*
 * Runs as a background thread that refreshes the master file timestamp through Configuration and
 * sleeps between refreshes. The interval is reread each pass from cluster.fileUpdaterInterval
 * (default 30000 ms); a non-positive value or setCancel(true) ends the loop.
 */
package zalmerio.eye.system;

import zalmerio.config.Configuration;

public class ZalmeRioClusterFileUpdaterTask extends Thread 
{
	private boolean isCancel = false;

	@Override
	public void run()
	{
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.fileUpdaterInterval", 30*1000);
		
		while (interval > 0 && !isCancel)
		{
			Configuration.getInstance().updateMasterFileTimestamp();
			// Interrupts are swallowed, so only the cancel flag or a non-positive interval stops
			// the thread.
			try{Thread.sleep(interval);}catch(Exception e){}
			interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.fileUpdaterInterval", 30*1000);			
		}
	}
	
	

	/**
	 * @param isCancel the isCancel to set
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
}
