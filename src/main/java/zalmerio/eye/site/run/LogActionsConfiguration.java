/*
 * Holds one process-wide set of log action switches, a CPU limit and whether indexing, reports and
 * dashboard run, read once from configuration properties when the class initialises. Callers get
 * the single instance, change values with the setters and call save to write them back as user
 * properties. The setters only change memory; nothing reaches the property store until save runs.
 */
package zalmerio.eye.site.run;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;

public class LogActionsConfiguration {

	/**
	 * Created eagerly at class load, so the field initialisers below read the properties exactly
	 * once and later changes to those properties are not seen by this instance.
	 */
	private static LogActionsConfiguration current = new LogActionsConfiguration();
	
	/**
	 * The defaults here must match the ones used in save, or save would detect a difference that
	 * is not there.
	 */
	protected double cpuLimit  = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("newlog.actions.cpuLimit", -1);
	protected boolean runIndexing  = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runIndexing", true);
	protected boolean runReports = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runReports", true);
	protected boolean runDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runDashboard", true);
	
	private LogActionsConfiguration(){
		
	}
	
	public synchronized void save(){
		double cpuLimitOrg  = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("newlog.actions.cpuLimit", -1);
		boolean runIndexingOrg  = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runIndexing", true);
		boolean runReportsOrg = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runReports", true);
		boolean runDashboardOrg = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("newlog.actions.runDashboard", true);
		
		// Writes only when at least one value differs from what the properties now return; if any
		// differs, all four are written, not just the changed ones.
		if (cpuLimit != cpuLimitOrg 
				|| runIndexing != runIndexingOrg 
				|| runReports != runReportsOrg
				|| runDashboard != runDashboardOrg){
			PropertyManager propMgr = Configuration.getInstance().getPropertiesManager(); 
			
			propMgr.setUserProperty("newlog.actions.cpuLimit", String.valueOf(cpuLimit));
			propMgr.setUserProperty("newlog.actions.runIndexing", String.valueOf(runIndexing));
			propMgr.setUserProperty("newlog.actions.runReports", String.valueOf(runReports));
			propMgr.setUserProperty("newlog.actions.runDashboard", String.valueOf(runDashboard));
		
			propMgr.saveProperties();
		}
	}
	
	public synchronized static LogActionsConfiguration getInstance(){
		return current;
	}
	
	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isRunIndexing() {
		return runIndexing;
	}

	public void setRunIndexing(boolean runIndexing) {
		this.runIndexing = runIndexing;
	}

	public boolean isRunReports() {
		return runReports;
	}

	public void setRunReports(boolean runReports) {
		this.runReports = runReports;
	}

	public boolean isRunDashboard() {
		return runDashboard;
	}

	public void setRunDashboard(boolean runDashboard) {
		this.runDashboard = runDashboard;
	}

}
