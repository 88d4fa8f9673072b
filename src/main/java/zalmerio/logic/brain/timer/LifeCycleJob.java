package zalmerio.logic.brain.timer;

import org.quartz.Job;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Basic class for activating jobs by stored paradigms.
 */
public abstract class LifeCycleJob implements Job {

	/**
	 * Reference to session related data repository in the case when this class is
	 * executed in session model
	 */
	protected DataSessionRuntime dataSesRep = null;
	/**
	 * Repository used in session mode; setting it also sets dataSesRep.
	 */
	protected BrainSessionDataRepository dataRep;

	public DataSessionRuntime getDataSesRep() {
		return dataSesRep;
	}

	public void setDataSesRep(DataSessionRuntime dataSesRep) {
		this.dataSesRep = dataSesRep;
	}

	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}

	public void setDataRep(BrainSessionDataRepository dataRep) {
		this.dataRep = dataRep;
		// A null repository leaves dataSesRep unchanged rather than clearing it.
		if (dataRep!=null) this.setDataSesRep(dataRep.getDataSessionRuntime());
	}

}
