/*
 * Drops empty templates older than the configured interval from a shared FlowSet. Each pass calls
 * releaseOldTemplates with the current time and then sleeps for that same interval, repeating
 * until turnOff clears the run flag.
 */
package zalmerio.netflow.server;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class TemplatesReleaserThread extends Thread {
	
	protected static final Logger log = Logger.getLogger(TemplatesReleaserThread.class);

	private FlowSet flowSets;
	/**
	 * The default is 300000 ms (five minutes), and this one value serves as both the age limit and
	 * the sleep period.
	 */
	private long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.netflow.interval", 300000L);
	private boolean run = true;
	
	public TemplatesReleaserThread(FlowSet flowSets) {
		this.flowSets = flowSets;
	}

    @Override
    public void run() {
		// The FlowSet's monitor is held for the entire loop, sleeps included, so other code
		// synchronizing on the same FlowSet waits until this thread ends.
		synchronized (flowSets) {
			while (run){
				flowSets.releaseOldTemplates(System.currentTimeMillis(), interval);
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					log.error("NetFlow Template release old templates thread interrupted", e);  
				}
			}			
		}
	}
    
    
    public void turnOff(){
    	run = false;
    }

}
