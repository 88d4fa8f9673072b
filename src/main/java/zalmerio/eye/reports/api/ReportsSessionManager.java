package zalmerio.eye.reports.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.Report;

/**
 * singleton class to hold reports for reuse in the same sessions
 */
public class ReportsSessionManager {

	private static final ReportsSessionManager current = new ReportsSessionManager();
	/**
	 * Default expiry in milliseconds: 24*60*60*1000 = 86,400,000, i.e. 24 hours, unless
	 * configured.
	 */
	protected long defaultTimeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("reports.session.defaultTimeToKeep", 24*60*60*1000); //24 hours

	protected HashMap sessionsMap = new HashMap();

	/**
	 * gets the reports session manager instance
	 * @return the instance
	 */
	public static synchronized ReportsSessionManager getInstance(){
		if (current == null){
			return new ReportsSessionManager();
		}
		return current;
	}


	/**
	 * add a report to the session pool
	 * @param report the report to add
	 * @param key the session key
	 * @param timeToKeep time to keep the report in milliseconds, -1 for the default
	 */
	public void  addSessionReport(Report report, String key, long timeToKeep){
		SessionSlot slot = new SessionSlot();
		slot.report = report;
		slot.key = key;
		slot.createdTime = System.currentTimeMillis();
		slot.lastUpdateTime = slot.createdTime;
		slot.timeToKeep = timeToKeep;
		synchronized(sessionsMap){
			// Putting an existing key replaces the earlier slot.
			sessionsMap.put(key, slot);
		}
	}
	
	/**
	 * gets a report based on a sessionKey
	 * @param key the session key
	 * @return the report
	 */
	public Report getReportFromSession(String key){
		// Reads while locking sessionsMap, like put and remove.
		synchronized(sessionsMap){
			SessionSlot slot = (SessionSlot)sessionsMap.get(key);
			return ((slot == null)?  null : slot.report);
		}
	}

	/**
	 * remove a report from a session
	 * @param key the session key
	 */
	public void removeReportFromSession(String key){
		synchronized(sessionsMap){
			sessionsMap.remove(key);
		}
	}

	/**
	 * removes old reports from the session memory
	 */
	public void removeunUsedReports(){
		// Expired slots are collected first and removed afterwards, because removing while
		// iterating the values view would break the iterator.
		synchronized(sessionsMap){
			List list = new ArrayList();
			//find reports to be removed
			long now = System.currentTimeMillis();
			Iterator iterator = sessionsMap.values().iterator();
			while(iterator.hasNext()){
				SessionSlot slot = (SessionSlot)iterator.next();
				long timeToKeep = ((slot.timeToKeep == -1)? defaultTimeToKeep : slot.timeToKeep);
				// Age is measured from lastUpdateTime; e.g. with the default, a slot last updated
				// 25 hours ago is removed.
				if ((now - slot.lastUpdateTime) > timeToKeep){
					list.add(slot);
				}
			}

			//remove
			for (int i = 0; i < list.size(); i++){
				SessionSlot slot = (SessionSlot)list.get(i);
				// Calls back into a method that locks sessionsMap again; this works because Java
				// monitors are reentrant.
				removeReportFromSession(slot.key);
			}
		}
	}


	static class SessionSlot{
		Report report = null;

		long createdTime = -1;
		long lastUpdateTime = -1;

		String key = null;

		long timeToKeep = -1;
	}

}
