/*
 * Wires and drives the atomic building pipeline for one data session: init registers the
 * configuration manager with the session's repository, builds and initialises a model engine from
 * the paradigms, data rules, publisher and linger flag, then pulls the builder handlers from the
 * configuration manager and loads them. start and stop act on the engine first and then on each
 * handler in array order. The publisher and configuration manager must be set before init, since
 * both are handed on there.
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.sources.AtomicModelEngine;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class AtomicBuildingManager {
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String ATOMIC_COMP_ELE = "AtomicComp";
	protected AtomicConfigurationManager confManager;
	protected  AtomicBuilderHandler[] handlers;
	protected  Publisher publisher;
	protected DataSessionRuntime dataSessionRuntime= null;
	protected AtomicModelEngine engine = null;
	protected FilterCollection dataRules = null;
	protected  TransactionParadigm[] transactionPdgmIds =  null;
	protected boolean modeMonitoringLinger = false;
	
	/**
	 * Leaves paradigms and data rules null; they can still be set before init.
	 */
	public AtomicBuildingManager(DataSessionRuntime _dsr) {
		this(_dsr, null , null);
	}
	
	public AtomicBuildingManager(DataSessionRuntime _dsr, TransactionParadigm[]  _transactionPdgmIds,FilterCollection _dataRules) {
		dataSessionRuntime = _dsr;
		dataRules = _dataRules;
		transactionPdgmIds = _transactionPdgmIds;
	}	
	
	public AtomicBuildingManager(DataSessionRuntime _dsr, TransactionParadigm[]  _transactionPdgmIds) {
		this(_dsr , _transactionPdgmIds, null);
	}	
	

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
	public void setConfigurationManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;		
	}
	
	public void init() {
		try {
			
			
			AtomicDataRepository.getRepository(dataSessionRuntime, true).setConfManager(confManager);

			this.engine = new AtomicModelEngine(dataSessionRuntime, getTransactionParadigms());
			this.engine.setDataRule(getDataRules());
			this.engine.setConfigurationManager(confManager);
			this.engine.setPublisher(publisher);
			engine.setModeMonitoringLinger(isModeMonitoringLinger());
			engine.setModeMonitoringLinger(isModeMonitoringLinger());
			this.engine.init();
			loadHandlersScanners();
			} catch (Exception e) {
				log.error("Failed to  init atomic building manager" , e);
		}
		

	}

	/**
	 * Each handler gets the shared publisher, configuration manager and session before load, so
	 * load can rely on them; a null handler array becomes an empty one, so the start, stop and
	 * reload loops simply do nothing.
	 */
	private void loadHandlersScanners() {
		handlers = confManager.getBuilderHandlers();
		if (handlers != null) {
			for (int i = 0; i < handlers.length; i++) {
				handlers[i].setPublisher(publisher);
				handlers[i].setConfManager(confManager);
				handlers[i].setDataSessionRuntime(dataSessionRuntime);
				handlers[i].load();
			}
		} else
			handlers  = new AtomicBuilderHandler[0];
	}

	public void start() {
		engine.start();
		if (handlers == null)
			return;
		for (int i = 0; i < handlers.length; i++) {
			handlers[i].start();
		}
		
	}
	
	
	public void stop() {
		engine.stop();
		if (handlers == null)
			return;
		for (int i = 0; i < handlers.length; i++) {
			handlers[i].stop();
		}

	}

	/**
	 * Reloads the handlers already held without re-reading the handler array from the
	 * configuration manager, so handlers added to it later are not picked up here.
	 */
	public void configurationChanged() {
		engine.configurationChanged();
		for (int i = 0; handlers != null && i < handlers.length; i++) {
			handlers[i].load();
		}		
		
	}

	public FilterCollection getDataRules() {
		return dataRules;
	}

	public void setDataRules(FilterCollection dataRules) {
		this.dataRules = dataRules;
	}

	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}

	public TransactionParadigm[] getTransactionParadigms() {
		return transactionPdgmIds;
	}

	public void setTransactionParadigms(TransactionParadigm[] transactionPdgmIds) {
		this.transactionPdgmIds = transactionPdgmIds;
	}
	
	/**
	 * Null until init has created the engine.
	 */
	public JobStatus getJobStatus() {
		if (engine != null)
			return engine.getJobStatus();
		return null;
	}

	public boolean isModeMonitoringLinger() {
		return modeMonitoringLinger;
	}

	public void setModeMonitoringLinger(boolean modeMonitoringLinger) {
		this.modeMonitoringLinger = modeMonitoringLinger;
	}	
}
