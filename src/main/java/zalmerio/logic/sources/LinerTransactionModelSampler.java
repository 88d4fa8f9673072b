package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * 
 *         This sampler can combine few sampler togeter and reduce the
 *         connectors.
 * 
 */
public class LinerTransactionModelSampler implements ModelSampler {

	protected ArrayList smaplers = null;
	protected int location = 0;
	protected String Id;
	protected boolean isRunning = true;
	protected boolean modeMonitoringLinger = false;
	/**
	 * The list is copied, so later changes to the caller's list do not change the rotation; a null
	 * list throws here.
	 */
	public LinerTransactionModelSampler(List _samplers,String _Id){
		smaplers = new ArrayList(_samplers);
		Id = _Id;
	}	
	
	/**
	 * @return next DataObj to be used in the system
	 */
	public DataObj buildNextDataObj() {
		
	 	// Samplers are read in round-robin order, one call per sampler. With three samplers,
	 	// location goes 0, 1, 2, 0. An empty list throws on this get.
	 	ModelSampler sampler = (ModelSampler) smaplers.get(location);
        
	 	
	 	// The index moves on before the chosen sampler is called, so a failing sampler does not
	 	// stall the rotation.
	 	if (location == smaplers.size() - 1)
            location = 0;
        else
            location++;
	 	return sampler.buildNextDataObj();
	}
	/**
	 * Set the mode of monitoring (get only NEW events)
	 */
	public void setModeMonitoringLinger(boolean _modeMon){
		// The mode is kept here and pushed to every child, so all combined samplers share one
		// monitoring mode.
		modeMonitoringLinger = _modeMon;
		for (int i=0;i<smaplers.size();i++){
			ModelSampler sampler = (ModelSampler) smaplers.get(i);
			sampler.setModeMonitoringLinger(modeMonitoringLinger);
		}
	}
	public boolean isModeMonitor(){
		return modeMonitoringLinger;
	}
	/**
	 * 
	 * @return transaction Id related to this sampler
	 */
	public String getId(){
		return Id;
	}

	/**
     * @return Returns the smaplers.
     */
    public ArrayList getSmaplers() {
        return smaplers;
    }

    /**
     * @param smaplers
     *            The smaplers to set.
     */
    public void setSmaplers(ArrayList smaplers) {
        this.smaplers = smaplers;
    }
    /**
     * don't used for now
     */
	public FilterCollection getDataRules() {
		return null;
	}
	/**
	 * init of the sampler
	 */
	public void initSamplerWithRules() {
	}

	/**
	 * only for logic reasons 
	 */
	public void setDataRules(FilterCollection flc) {
	}
	@Override
	public void close() {
		// The flag is cleared before the children are closed, so the runner loop ends even if a
		// child's close throws.
		isRunning = false;
		if (smaplers == null)
			return;
		for (int i = 0; i < smaplers.size(); i++) {
			ModelSampler sampler = (ModelSampler) smaplers.get(i);
			sampler.close();
		}
	}
	@Override
	public JobStatus getJobStatus() {
		return null;
	}
	@Override
	public boolean isRunning() {
		return isRunning;
	}
}
