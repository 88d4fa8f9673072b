/*
 * Abstract base for alert storage built on RepositoryHandler. Subclasses supply creation, lookup,
 * deletion, counting and time-range listing. This class adds a way to create an alert from a type
 * name and a time-range query with no limit. The static alertLock is a single object shared by
 * every instance of every subclass.
 */
package zalmerio.logic.brain.repository;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class AlertsHandler extends RepositoryHandler {

	protected static Object alertLock = new Object();
	
	public AlertsHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}
	
	public AlertsHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(_dataSessionRuntime, sessionConfigRep);
	}
	
	public abstract boolean createNewAlert(LogicAlert alert);
	
	public abstract LogicAlert getAlertById(final String alertId);
	
	public abstract LogicAlert[] getAllAlerts();
	
	public abstract void deleteAlert(final String alertId);
	
	public abstract long getAlertsCount(long timeFrom, long timeTo);
	
	public abstract LogicAlert[] getAllAlerts(long timeFrom, long timeTo, long limit);


	protected LogicAlert createAlertByType(final String type){
		// ClassResourceManager creates an object of the class named by type, so that class must be
		// a LogicAlert, or the cast fails.
		return (LogicAlert)ClassResourceManager.createObject(type);
	}
	
	public LogicAlert[] getLogicAlert(long timeFrom, long timeTo){
		// Passes -1 as the limit, and the subclass's getAllAlerts decides what that value means.
		return getAllAlerts(timeFrom, timeTo, -1);
	}
}
