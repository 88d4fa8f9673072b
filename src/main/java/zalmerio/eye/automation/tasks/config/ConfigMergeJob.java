/*
 * Scheduled job that runs the configuration merge through the shared ConfigurationMergeManager. It
 * skips cluster nodes that are not the master, and it logs and audits any failure.
 */
package zalmerio.eye.automation.tasks.config;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobExecutionContext;
import zalmerio.eye.site.SystemUserConext;

public class ConfigMergeJob extends XpoJob {
	
	protected Logger log = Logger.getLogger(ConfigMergeJob.class);

	public ConfigMergeJob() {
	}

	
	@Override
	public void execute(XpoJobExecutionContext context) {
		super.execute(context);
		
	}
	
	@Override
	public void execute() {
		try {
			// in a cluster only the master runs the merge
			if( Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()){
				return;
			}
			// getInstance creates and loads the manager on first use, so the first run also reads
			// the merge XML files.
			ConfigurationMergeManager mgr = ConfigurationMergeManager.getInstance();
			mgr.execute();
		} catch (Throwable e){
			log.error( "Failed to Execute configuration merge ", e);
			// A failure is recorded as a CHANGE audit entry under the system user context, in
			// addition to the log line.
			AuditManager.getInstance().write(
					AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
						"execute task", "TASKS", "failed to execute task configuration merge");
		}
		
	}
	
	/**
	 * This job takes no settings from its XML element.
	 */
	@Override
	public void setConfiguration(Element elem) {
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}
	

}
