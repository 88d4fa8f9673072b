/*
 * Scheduled task that, in cluster mode, re-checks the logic configuration sources for changes and
 * reloads them. It does nothing if the transaction expo is invalid or its component is missing, or
 * during the first ten seconds after startup. The checks run under a static lock, so overlapping
 * runs go one at a time. Any exception is logged and not rethrown.
 */
package zalmerio.logic.automation;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.exe.OnlineExeMgr;

public class LogicConfigurationChanged extends XpoTask {
	static Logger log = Logger.getLogger(LogicConfigurationChanged.class);	
	protected static Object lock = new Object();

	public LogicConfigurationChanged() {
	}

	public void execute() {
		
		boolean transactionExpoValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();
		if (!transactionExpoValidAndComponentExists)
			return;
		
		try {
			// The start time is in milliseconds, so 10*1000 skips runs until ten seconds after
			// startup.
			if (System.currentTimeMillis() - Configuration.getInstance().getStartedTime() < 10*1000)
				return;
			if (Configuration.getInstance().isCluster()) {
				// The lock is static, so runs of every instance of this task are serialized, not
				// just runs of one task.
				synchronized (lock) {
					// If an account change is detected, the other change checks are skipped for
					// this run.
					if (ConfigMgr.getInstance().checkForAccountChange())
						return;
					else {
						ConfigMgr.getInstance().CheckForupdateConfiguration(true);
						ConfigMgr.getInstance().getCtrlMgr().checkForChanged();
						DataServicesConfiguration.getInstance().checkForFileChanged();
						if (Configuration.getInstance().isMaster())
							OnlineExeMgr.getInstace().checkForConfigurationChanged();
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to check for conf changed", e);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.logic.automation.LogicConfigurationChanged");
		return elem;
	}

}
