/*
 * Periodic task that makes this node pick up shared configuration changes. execute skips a run
 * while another one is in progress and has not yet reached the maximum time, and it also waits out
 * the first 10 seconds after the node starts. Agent nodes only refresh their cluster keep-alive
 * and listeners. Other nodes do more. A master change reloads schedulers and managers and may
 * raise a system alert. In a cluster, the node writes its keep-alive timestamp and polls shared
 * managers. Then a limited-license check runs under a lock, and finally a long list of
 * checkForUpdate calls. Two static timestamps, gated by updateCheck and updateCheckLargeScale,
 * decide whether the interval-limited checks run on a given call.
 */
package zalmerio.eye.automation.tasks.system;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.global.custom.GlobalCustomization;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.config.ConfigurationMergeManager;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.ListenersRecordHandlerFactory;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.computation.function.analytics.SearchDataAnalyticsFunctionManager;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphManager;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListPredefinedManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioConfigurationChanged extends XpoTask{
	static Logger log = Logger.getLogger(ZalmeRioConfigurationChanged.class);
	
	/**
	 * Read once in the static block when the class loads, so a later change to the large-scale
	 * setting is not seen by this task.
	 */
	private static boolean isLargeScale;
	
	/**
	 * Value is in minutes. Zero or below, including the default -1, makes updateCheck return true
	 * on every run.
	 */
	private final int CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.configurationChanged.checkInterval",-1);
	/**
	 * Value is in minutes and defaults to 10. It only throttles checks when the node is
	 * large-scale.
	 */
	private final int CHECK_INTERVAL_LARGE_SCALE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.configurationChanged.checkIntervalLargeScale",10);
	/**
	 * Slack in milliseconds, default 10000. It lets a run that arrives slightly before the
	 * interval ends still count as due.
	 */
	private final int CHECK_INTERVAL_DELTA = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.configurationChanged.checkIntervalDelta",10 * 1000); 
	
	/**
	 * Static fields, so every instance shares them. Starting at -1 makes the first call of each
	 * gate return true.
	 */
	private static long checkTimestamp = -1;
	private static long checkTimestampLargeScale = -1;

	/**
	 * Shared in-progress flag and the time it was set, used by the guard at the top of execute.
	 */
	private static boolean isUpdating = false;
	private static long startUpdatingTimestamp = -1;

	static {
		isLargeScale = Configuration.getInstance().isLargeScale();
	}
	@Override
	public void execute() {
		//in case stuck on node failure
		if ((isUpdating) && System.currentTimeMillis() - startUpdatingTimestamp < Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.configurationChanged.maxTimeForSkippingUpdate",60 * 60000)) {
			return ;
		}
		
		try {
			long now = System.currentTimeMillis();
							
			// The flag is set before the startup and agent-mode early returns. The finally block
			// clears it on every exit path.
			isUpdating = true;
			startUpdatingTimestamp = now;
			
			// For the first 10,000 ms after the node starts, the run returns without checking
			// anything.
			if (now - Configuration.getInstance().getStartedTime() < 10000) {
				return ; //wait to let node start
			}
			// In agent mode, no master, scheduler or manager checks run. A cluster agent only
			// refreshes its keep-alive and listeners.
			if (Configuration.getInstance().isAgentMode()) {
				if (Configuration.getInstance().isCluster()) {
					Configuration.getInstance().updateKeepAliveFileTimestamp();
					ListenersManager.getInstance().checkForUpdate();
				}
				return ;
			}
			boolean shouldCheck = updateCheck(now);
			boolean shouldCheckLargeScale = updateCheckLargeScale(now);
			Configuration.getInstance().isConfigurationChanged(true);
			SchedulingMgr schedMgr = ZalmeRioScheduleFactory.getSchdulingManager();
			boolean masterUpdated = false;
			ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
			// A master change forces both throttled check groups to run on this call, whatever the
			// intervals say.
			if (Configuration.getInstance().checkForUpdateMaster()) {
				shouldCheck = true;
				shouldCheckLargeScale = true;
				if (Configuration.getInstance().isMaster()) {
					boolean isAllowMaster = Configuration.getInstance().isAllowedMaster();
					String key = "configurationChanaged";
					String templateId = isAllowMaster ? "MasterChangedPositiveTampleate" : "MasterChangedTampleate";
					String policyId = "zalmerio_configuration_changed_policy";
					// A node that is master but not allowed to be master raises a negative system
					// alert. An allowed master raises a positive alert instead. The alert manager
					// decides whether either alert is actually sent.
					if (!isAllowMaster && SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId)) {
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId, templateId, 1, "CONFIGURATION", "updated master, is master: " + Configuration.getInstance().isMaster());
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("MACHINE_NAME", Configuration.getMachineNameUid());
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
					else if (isAllowMaster && SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key)) {
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.SYSTEM_INFORMATION, key, policyId, templateId, 1, "CONFIGURATION", "updated allowed master, is master: " + Configuration.getInstance().isMaster());
						alert.setPositive(true);
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("MACHINE_NAME", Configuration.getMachineNameUid());
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}
				
				// After auditing the change, schedulers and managers are re-initialized for the
				// new master role. masterUpdated then makes the cluster block skip the per-manager
				// change checks that this reload already covers.
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,SystemUserConext.getSystemUserContext(), "VIEW", "zalmerio configuration changed",	"CONFIGURATION", "updated master, is master: " + Configuration.getInstance().isMaster());
				schedMgr.loadScheduler(true);
				ZalmeRioJobsManager.getInstance().masterChanged();
				ZalmeRioJobsManager.getInstance();
				if (ReportsManager.IS_ACTIVE) {
					ReportsManager.getInstance().initReportsScheduler();
				}
				VerifierManager.getInstance().initVerifiersScheduler();
				XpoTaskManager.getInstance().initTasksScheduler();	
				LogCollectionManager.getInstance().reInit();
				LogCollectionSystemManager.getInstance().reInit();
				if (SiteManagment.getInstance().getZalmerioManagment().isAppsValid()) {
					AppsManager.getInstance().initExportSchedulers();
				}
				CloudManager.getInstance().reInit();
				ListenersManager.getInstance().checkForUpdate();
				
				// Upgrade actions run only when the management object reports it is valid to be
				// active.
				if (xman.isValidToBeActive()) {
					UpgradeActions upgradeActions = new UpgradeActions();
					upgradeActions.doUpgradeActions(true);
				}
				SystemAlertsManager.getInstance().updateSystemAlertsScheduler();
				masterUpdated = true;
			}
			else {
				// When the master has not changed, the scheduler only checks whether its file has
				// changed.
				schedMgr.checkForFileChanged(true);
			}	
				
			ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
			if (realm != null) {
				realm.isRealmChanged(true);
			}
			
			if (Configuration.getInstance().isCluster()) {
				// The keep-alive timestamp is written on every cluster run, even when neither
				// throttled group is due.
				Configuration.getInstance().updateKeepAliveFileTimestamp();//to let know other nodes i'm up and running
				if (shouldCheck) {
					GlobalCustomization.getInstance().checkForUpdate(true);
					GlobalFilters.getInstance().checkForUpdate(true);
					IssueTrackingManager.getInstance().checkForUpdate();
					
					ComputationConfiguration.getInstance().checkForUpdate();
					ZalmeRioFunctionManager.getInstance().checkForChanged();
				}
					
				// Dashboard data and the search engine use the large-scale gate. On a node that is
				// not large-scale, that gate is true on every run.
				if (shouldCheckLargeScale) {
					DashboardDataManager.getInstance().checkForUpdate();
				}
								
				if (shouldCheck) {
					SearchHistoryManager.getInstance().checkForUpdate();
					DashboardAlertsManager.getInstance().checkForUpdate();
					SystemAlertsManager.getInstance().checkForUpdate();					
					
					WidgetsViewUIInputDataListPredefinedManager.getInstance().checkForUpdate();
					if (!masterUpdated) {
						if (ReportsManager.IS_ACTIVE) {
							ReportsManager.getInstance().checkForChanged();
						}
						VerifierManager.getInstance().checkForChanged();
						LogCollectionManager.getInstance().getCollectionUnitsManager().checkForChanged();
						ZalmeRioWidgetsManager.getIntsance().checkForChanged();
						LogCollectionSystemManager.getInstance();
						CloudManager.getInstance();
					}		
				}
										
				if (shouldCheckLargeScale) {
					SearchEngineManager.getInstance().checkForUpdate();
				}
				
				// License update is checked on every cluster run, without the interval gate.
				xman.checkForUpdateLicense();
				if (shouldCheck) {
					//Site alerts
					ZalmeRioSystemHealth.getInstance().checkForChanged();
				}
			}
			
			// The check runs while holding the lock object that management provides. The
			// validation timestamp is updated even when updateLicenseLimitations throws, because
			// that exception is caught inside.
			synchronized (xman.getLimitedLicenseValidationCheckLock()) {
				if (ZalmerioLicenseManager.getInstance().isLimitedLicense() && xman.shouldValidateLimitedLicense()) {
	            	try {
	            		xman.updateLicenseLimitations();
	            	}
	            	catch(Exception ex) {
	            		log.error("Failed to update the license limitations", ex);
	            	}
	
	                xman.updateLimitedLicenseValidationCheckTimestamp();
	            }
			}
				
			// This group runs on clustered and non-clustered nodes alike, but only when the
			// CHECK_INTERVAL gate is due.
			if (shouldCheck) {
				ModuleMemberChecker.getInstance().checkForUpdate();
								
				// When metadata has changed, the manager is refreshed, source queries are updated,
				// and the dependent caches and forwarders are flagged to rebuild.
				if (SiteManagment.getInstance().getMetaDataMgr().checkForUpdate()) {
					SiteManagment.getInstance().updateMetaDataManager();
					SiteManagment.getInstance().getMetaDataMgr().updateSourceQueries(false);
					AutoCompleteSourcesCacheManager.updateNeedTimestamp();
					LogColumnNamesCache.updateNeedTimestamp();
					ExtendedDataForwarderManager.getInstance().setNeedToUpdate(true);
				}
				
				SiteManagment.getInstance().getModuleMemberManager().checkForUpdate();
				Configuration.getInstance().getPropertiesManager().checkForChanged();
				TelShActivityManager.getInstance().checkForChanged();
				HostsManager.getInstance().checkForUpdate();
				AppsManager.getInstance().checkForUpdate();
				ExtendedDataForwarderManager.getInstance().checkForChanged();
				ZalmeRioWidgetsConfiguration.getInstance().checkForUpdate();
				LogCollectionSystemManager.getInstance().checkForUpdate();
				ZalmeRioJobsManager.getInstance().checkForChanged();
				AddressBook.getInstance();//todo check for changed
				// The restart task is checked only when the node is not running as a WAR
				// deployment.
				if (!Configuration.isWar()) {
					xman.checkForUpdateRestartTask();
				}
				LogColumnNamesCache.getIntsance().checkForUpdate();
				BusinessHoursUtil.getInstance().checkForChanged();
				ZalmeRioWidgetsManager.getIntsance().checkForUpdate();
				AppsManager.getInstance().checkForUpdateGadgets();
				ConfigurationMergeManager.getInstance().checkForChanged();
				ZalmerioScriptEngine.getInstance().checkForChanged();
				PatternWizardManager.getInstance().checkForChanged();
				SiteManagment.getInstance().checkForChanged();
				ListenersRecordHandlerFactory.checkForChanged();
				GraphManager.getInstance().checkForChanged();
				SearchDataAnalyticsFunctionManager.getInstance().checkForChanged();
				MaskColumn.checkForChanged();
				ShredderManager.getInstance().checkForChanged();			
				EnhancementsBridgeServiceManager.getInstance().checkForChanged();
				ZalmeRioMemoryCacheHandlerManager.getInstance().checkForChanged();
			}
		}
		catch(Exception e) {
			// Any exception ends the rest of the run, which is logged here. The finally block
			// still clears isUpdating.
			log.error("Failed to check for conf changed", e);
		}
		finally {
			isUpdating = false;
		}
	}
	
	/**
	 * Due when the elapsed time plus the delta is greater than the interval in milliseconds. For
	 * example, with CHECK_INTERVAL 5 the limit is 300,000, so a run counts as due once more than
	 * 290,000 ms have passed since checkTimestamp. A due run resets checkTimestamp to now.
	 */
	private boolean updateCheck(long now) {
		boolean result = false;
		if (CHECK_INTERVAL <= 0 || ((now - checkTimestamp) + CHECK_INTERVAL_DELTA) > CHECK_INTERVAL * 60000L) {
			checkTimestamp = now;
			result = true;
		}
		return result;
	}
	
	private boolean updateCheckLargeScale(long now) {
		boolean result = false;
		// Always due on a node that is not large-scale, or when the interval is zero or below.
		// With the default of 10 minutes and 10,000 ms of delta, a run is due once more than
		// 590,000 ms have passed.
		if (!isLargeScale || CHECK_INTERVAL_LARGE_SCALE <= 0 || ((now - checkTimestampLargeScale) + CHECK_INTERVAL_DELTA) > CHECK_INTERVAL_LARGE_SCALE * 60000L) {
			checkTimestampLargeScale = now;
			result = true;
		}
		return result;
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The class name is written as a literal, so a subclass would still record this class
		// under classKey.
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.system.ZalmeRioConfigurationChanged");
		return elem;
	}
}
