package zalmerio.logic.sources;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * Intereface that each class responsible to create DataObj objects must
 * implemented 
 * 
 *
 */
public interface ModelSampler {
	/**
	 * Build the next DataObj and return it
	 */
    public  DataObj    buildNextDataObj(); 
    /**
     * Return the id of the DataObj
     * @return
     */
    public String getId();
    /**
     * Set the data rules to the data sampler
     * @param flc
     */
    public void	   setDataRules        (FilterCollection flc);
    /**
     * Get filters that used
     * @return
     */
    public FilterCollection getDataRules();
    /**
     * Initialize the sampler with the filters
     */
    public void	    initSamplerWithRules();
    /**
     * Get current status of the sampler
     * @return
     */
	public JobStatus getJobStatus();
	/**
	 * Close the sampler
	 */
	public void close();
/**
 * set the sampler to be in online mode or not
 * @param modeMon
 */
	public void setModeMonitoringLinger(boolean modeMon);
	
	/**
	 * Current mode of the sampler. monittor only new events or batch also.
	 * @return
	 */
	public boolean isModeMonitor();
	/**
	 * Return true if it is started and running
	 * @return
	 */
	public boolean isRunning();
}
