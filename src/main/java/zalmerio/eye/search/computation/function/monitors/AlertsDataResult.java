package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * One alert row gathered by the alerts function: the monitor, its entities, the execution times,
 * counts and result id.
 */
public class AlertsDataResult implements Serializable, Cloneable {

	private static final long serialVersionUID = 2254771904612283520L;

	protected String monitorId;
	protected Map<String, Set<String>> entities;
	protected String startTime;
	protected String endTime;
	protected int numberOfFailAlerts = 0;
	protected int eventsCount = 0;
	protected String lastUpdateTime;
	protected String resultId;
	protected Date date;

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public Map<String, Set<String>> getEntities() {
		return entities;
	}

	public void setEntities(Map<String, Set<String>> entities) {
		this.entities = entities;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getNumberOfFailAlerts() {
		return numberOfFailAlerts;
	}

	public void setNumberOfFailAlerts(int numberOfFailAlerts) {
		this.numberOfFailAlerts = numberOfFailAlerts;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The copy gets its own entities map, so changing one alert's entities leaves the other as it
	 * was.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		AlertsDataResult result = (AlertsDataResult) super.clone();
		if (entities != null) {
			result.entities = MonitorAlertsUtil.cloneEntitiesMap(entities);
		}
		return result;
	}
}
