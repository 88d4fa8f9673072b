/*
 * Tracks the deployment state of one gadget: an overall status and progress percent, plus a map of
 * per-time-interval PredefinedDeployStatus entries keyed by interval name. A null interval reads
 * the overall fields, a named interval reads the matching map entry, and "Full" aggregates every
 * entry in the map. updateStatus sends an update either to the interval entry it names or to the
 * overall fields when it names none. The map is handed out and replaced directly by its getter and
 * setter, so callers share the same instance. @JsonIgnore keeps the interval lookups and helpers
 * out of Jackson serialisation.
 */
package zalmerio.eye.apps.deploy.status;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

public class GadgetDeployStatus {

	protected String gadgetId = null;
	protected AppDeployStatusType status = AppDeployStatusType.NOT_INIT;
	/**
	 * -1 means no progress has been reported; the "Full" sum treats any non-positive value as
	 * contributing nothing.
	 */
	protected double progressPercent = -1;
	
	/**
	 * Keyed by each entry's getPredefined() name, so adding an entry with an existing name
	 * replaces the old one.
	 */
	protected HashMap<String, PredefinedDeployStatus> predfinedsTimeIntervals = new HashMap<String, PredefinedDeployStatus>();
	
	public GadgetDeployStatus() {}
	
	public GadgetDeployStatus(String gadgetId) {
		this.gadgetId = gadgetId;
	}
	
	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public AppDeployStatusType getStatus() {
		return status;
	}
	
	@JsonIgnore
	public AppDeployStatusType getStatus(String timeInterval) {
		if (timeInterval == null) return getStatus();
		// "Full" combines the status of all predefined time intervals
		if (timeInterval.equals("Full")) {
			// The result starts from the overall status, and HashMap iteration order is
			// unspecified. For example, with overall NOT_INIT and intervals COMPLETED and
			// NOT_INIT, either order ends at PARTIAL: COMPLETED first lifts the result to
			// COMPLETED and NOT_INIT then lowers it, while NOT_INIT first sets hasNotInit so
			// COMPLETED lifts it straight to PARTIAL.
			AppDeployStatusType result = getStatus();
			boolean hasNotInit = false;
			for (PredefinedDeployStatus predefined : predfinedsTimeIntervals.values()) {
				AppDeployStatusType predefinedStatus = predefined.getStatus();
				if (predefinedStatus == null || predefinedStatus == AppDeployStatusType.NOT_INIT) {
					hasNotInit = true;
					if (result == AppDeployStatusType.COMPLETED) result = AppDeployStatusType.PARTIAL;
				}
				else 
				{ 
					// Any PARTIAL interval makes the whole result PARTIAL; a COMPLETED interval
					// only lifts NOT_INIT, to PARTIAL if an interval has not started, so it never
					// overrides PARTIAL.
					if (predefinedStatus == AppDeployStatusType.PARTIAL) result = AppDeployStatusType.PARTIAL;
					else if (predefinedStatus == AppDeployStatusType.COMPLETED && result == AppDeployStatusType.NOT_INIT) result = hasNotInit ? AppDeployStatusType.PARTIAL : AppDeployStatusType.COMPLETED;
				}
			}
			
			return result;
		}
		
		// An interval name that is not in the map yields null rather than a status.
		PredefinedDeployStatus status = getPredefined(timeInterval);
		if (status != null) return status.getStatus();
		else return null;
	}

	public void setStatus(AppDeployStatusType status) {
		this.status = status;
	}

	public double getProgressPercent() {
		return progressPercent;
	}
	
	@JsonIgnore
	public double getProgressPercent(String timeInterval) {
		if (timeInterval == null) return getProgressPercent();
		if (timeInterval.equals("Full")) {
			double result = 0;
			// Each interval's share is 100/n, so with 4 intervals and 3 completed the sum
			// is 3*25 = 75. With no intervals the share is infinite, but the loop does not run and
			// 100 is returned.
			double percentPerLog = ((100.0/((double)predfinedsTimeIntervals.size())));
			
			boolean hasNoCompleted = false;
			for (PredefinedDeployStatus predefined : predfinedsTimeIntervals.values()) {
				AppDeployStatusType predefinedStatus = predefined.getStatus();
				// A COMPLETED interval adds its full share whatever its own percent says.
				if (predefinedStatus != null && predefinedStatus == AppDeployStatusType.COMPLETED) result += percentPerLog;
				else {
					hasNoCompleted = true;
					// Any other interval adds its share scaled by its percent. With 4 intervals,
					// one at 50 adds 25*0.5 = 12.5, while one at -1 (unreported) or 0 adds
					// nothing.
					double gadgetPercent = predefined.getProgressPercent();
					if (gadgetPercent > 0) {
						gadgetPercent = gadgetPercent / 100;
						result += (percentPerLog * gadgetPercent);
					}
				}
			}
			
			// When every interval is completed the result is pinned to exactly 100.
			if (!hasNoCompleted)
			{
				result = 100.0;
			}
			
			return result;
		}
		
		// An unknown interval gives -1, the same value as an unreported percent.
		PredefinedDeployStatus status = getPredefined(timeInterval);
		if (status != null)  return status.getProgressPercent();
		else return -1;
	}

	public void setProgressPercent(double progressPercent) {
		this.progressPercent = progressPercent;
	}
	
	public void addPredefined(String timeInterval) {
		if (timeInterval != null) {
			addPredefined(new PredefinedDeployStatus(timeInterval));
		}
	}
	
	public void addPredefined(PredefinedDeployStatus status) {
		// Entries without a name are dropped because the name is the map key.
		if (status == null || status.getPredefined() == null) return;
		predfinedsTimeIntervals.put(status.getPredefined(), status);
	}
	
	@JsonIgnore
	public PredefinedDeployStatus getPredefined(String timeInterval) {
		return predfinedsTimeIntervals.get(timeInterval);
	}

	public HashMap<String, PredefinedDeployStatus> getPredfinedsTimeIntervals() {
		return predfinedsTimeIntervals;
	}

	public void setPredfinedsTimeIntervals(HashMap<String, PredefinedDeployStatus> predfinedsTimeIntervals) {
		this.predfinedsTimeIntervals = predfinedsTimeIntervals;
	}
	
	@JsonIgnore
	public void updateStatus(AppDeployStatusUpdate deployStatusUpdate) {
		// An update with a non-empty interval touches only that entry; if no entry has that name,
		// the update is discarded and the overall fields stay unchanged.
		String timeInterval = deployStatusUpdate != null ? deployStatusUpdate.getTimeInterval() : null;
		if (timeInterval != null && timeInterval.length() > 0) {
			PredefinedDeployStatus status = getPredefined(timeInterval);
			if (status != null) status.updateStatus(deployStatusUpdate);
		}
		else if (deployStatusUpdate != null && deployStatusUpdate.getStatus() != null){
			setStatus(deployStatusUpdate.getStatus());
			setProgressPercent(deployStatusUpdate.getPercent());
		}
		
	}

	@JsonIgnore
	public boolean isCompleted() {
		// A null status counts as completed; only the overall status is checked, not the interval
		// entries.
		return status == null || status == AppDeployStatusType.COMPLETED;
	}	
}
