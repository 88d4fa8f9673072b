/*
 * Runs pending upgrade actions that are recorded in a properties file under the root path, then
 * deletes that file. doUpgradeActions reads the file through getUpgradeActions, acts on each entry
 * it recognises, and always finishes with deleteUpgradeActionsFile. writeUpgradeActionsFile is the
 * producer side that creates the file for a later run. The only recognised action starts an
 * indexing job on a background thread. So the job may be queued after the file is already gone.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.SystemUserConext;

public class UpgradeActions {

	private final static Logger log = Logger.getLogger(UpgradeActions.class);
	
	public static final String  UPGRADE_ACTIONS_FILE_PATH =  Configuration.ZALMERIO_ROOT_PATH;
	public static final String  UPGRADE_ACTIONS_FILE_NAME = "upgradeActions.properties";

	public static final String  UPGRADE_ACTION_INDEX = "index";
	/**
	 * CPU limit handed to the indexing job builder for the upgrade reindex.
	 */
	public static final double  UPGRADE_ACTION_INDEX_CPU_LIMIT = 50;


	/**
	 * On a non-master node with masterOnly true, this returns before reading or deleting, so the
	 * file stays in place. With masterOnly false, any node runs the actions and removes the file.
	 */
	public void doUpgradeActions(boolean masterOnly) {
		
		if (!Configuration.getInstance().isMaster()) {
			if (masterOnly) {
				return;
			}
		}
		
		 Properties properties = getUpgradeActions();
		 if (properties != null && properties.size() > 0) {
			 
			Iterator it = properties.entrySet().iterator();
			Map.Entry entry = null;
			String action = null;
			String value  = null;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				action = (String) entry.getKey();
				value  = (String) entry.getValue();
				// Only the key "index" with the exact value "true" triggers work. Other keys, or
				// values such as "TRUE", are ignored, yet they are still lost when the file is
				// deleted below.
				if (action.equals(UPGRADE_ACTION_INDEX) && value.equals("true")) {
					doIndexAction();
				}
 			}
		 }
		 
		 // Reached even when the file is missing or empty; deletion then does nothing. Because
		 // doIndexAction returns at once, the file is usually deleted before the indexing job is
		 // queued.
		 deleteUpgradeActionsFile();
	}
	 
	/**
	 * Returns null when the file does not exist. When loading fails, it returns a Properties that
	 * may be empty or partly filled, and the error is only logged. Callers must check for null.
	 */
	public static Properties getUpgradeActions() {
		
		Properties properties = null;
		FileInputStream fis = null;

		File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH, UPGRADE_ACTIONS_FILE_NAME);
		
		if (upgradeActionsFile.exists()) {
			properties = new Properties();	

			try {
				fis = new FileInputStream(new File(UPGRADE_ACTIONS_FILE_PATH, UPGRADE_ACTIONS_FILE_NAME));
				properties.load(fis);
			} catch (IOException ioe) {
				log.error("Failed to load upgrade actions file", ioe);
			} finally {
				if (fis != null)
				{
					try {fis.close();} catch (IOException e) {}
				}
			}
		}

		return properties;
	}
	
	/**
	 * Replaces the whole file with the given entries, so properties must be non-null. The audit
	 * entry is written only after store and flush succeed.
	 */
	public static void writeUpgradeActionsFile(Properties properties) {
		
		FileOutputStream fos = null;

		try {
			File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH, UPGRADE_ACTIONS_FILE_NAME);
			fos = new FileOutputStream(upgradeActionsFile);
			properties.store(fos, null);
			fos.flush();
			
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								"CONFIGURATION", 
								"upgrade actions",
								"UPGRADE", 
								"written upgrade actions file to " + upgradeActionsFile);
			
		} catch (IOException ioe) {
			log.error("Failed to write upgrade actions file", ioe);
		}finally {
			if (fos != null)
			{
				try {fos.close();} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Does nothing if the file is absent. A failed delete is only logged, which leaves the file to
	 * be processed again on the next doUpgradeActions call.
	 */
	public static void deleteUpgradeActionsFile() {
		
		File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH, UPGRADE_ACTIONS_FILE_NAME);
		if (upgradeActionsFile.exists()) {
			if (upgradeActionsFile.delete()) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
						"CONFIGURATION", 
						"upgrade actions",
						"UPGRADE", 
						"deleted upgrade actions file from " + upgradeActionsFile);
			} else {
				log.error("Failed to delete upgrade actions file " + upgradeActionsFile);
			}
		}
	}
	
	/**
	 * Returns immediately; the builder work, the queueing and the audit all run on a new thread.
	 * An exception there is logged without its stack trace and does not reach the caller.
	 */
	protected void doIndexAction() {
		new Thread() {
			@Override
			public void run() {
			try {
				ZalmeRioIndexingMultiJobBuilder zalmeRioIndexingMultiJobBuilder = new ZalmeRioIndexingMultiJobBuilder();
				zalmeRioIndexingMultiJobBuilder.setUseIfIndex(false);
				zalmeRioIndexingMultiJobBuilder.setIndexingType("upgrade");
				zalmeRioIndexingMultiJobBuilder.setCpuLimit(UPGRADE_ACTION_INDEX_CPU_LIMIT);
	
				ZalmeRioQueueJob zalmeRioQueueJob = zalmeRioIndexingMultiJobBuilder.createZalmeRioQueueJob();
				ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
				
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
						"CHANGE", 
						"upgrade actions",
						"UPGRADE", 
						"started upgrade indexing action");
			} catch (Exception e) {
				log.error("Failed to add indexing job for group upgrade");
			}
			}
		}.start();
	}
}
