/*
 * Stamps each new alert with the current time, attaches it to the session's brain data repository
 * and gives it an id built from a class-wide prefix and a per-handler counter. Alerts are not
 * stored anywhere, so the delete, lookup and count methods have no alerts to work on.
 */
package zalmerio.logic.brain.repository.files;

import java.util.Date;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class AlertsFileHandler extends AlertsHandler {

	/**
	 * The class load time in milliseconds, shared by every instance; it keeps ids from separate
	 * program runs apart, while alertCounter numbers the ids within one handler.
	 */
	protected static final String globalPrefix = String.valueOf(System.currentTimeMillis());
	
	protected long alertCounter = 0;
	
	public AlertsFileHandler(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}
	
	public AlertsFileHandler(DataSessionRuntime sessionRuntime) {
		super(sessionRuntime);
	}
	
	/**
	 * Synchronized so that two callers on the same handler never get the same counter value; with
	 * prefix P, the third call returns "P_3".
	 */
	protected synchronized String createAlertId() {
		
		alertCounter++;
		
		return globalPrefix + "_" + alertCounter;
		
	}
	
	public boolean createNewAlert(LogicAlert alert) {
		
		alert.setTimestamp(System.currentTimeMillis());
		alert.setBrainDataSesRep(BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep()));
		if(log.isInfoEnabled()) log.info("create alert [ " + alert.getId() + " , " + alert.getType() + " , " + new Date(alert.getTimestamp()) + " , " + alert.getDataAsString() + " ]");

		// The id is assigned only after the log line, so the log shows whatever id the alert
		// carried when it was passed in.
		alert.setId(createAlertId());
		
		return true;
		
	}

	public void deleteAlert(String id) {
		
	}
	
	public LogicAlert getAlertById(String id) {
		
		return null;
		
	}
	
	public LogicAlert[] getAllAlerts() {
		
		return new LogicAlert[0];
		
	}
	
	public long getAlertsCount(long startTime, long endTime) {
		
		return 0;
		
	}
	
	public LogicAlert[] getAllAlerts(long startTime, long endTime, long maxAlerts) {

		return null;
		
	}
	
}
