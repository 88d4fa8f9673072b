/*
 * Defines the type strings used across the system to label objects, plus two lookups keyed by
 * those strings. getName dispatches on the type to the matching manager or registry, fetches the
 * object by id, and returns its name or null. getTypeDisplayName maps a few types to labels meant
 * for display. Comparisons use equals, so the strings match case-sensitively.
 */
package zalmerio.eye;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.template.Template;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;

public class ZalmeRioObjectTypes {
	
	public static final String MODULE_TYPE = "Module";
	public static final String LOG_TYPE = "Log";
	public static final String VERIFIER_TYPE = "Verifier";
	public static final String ACCOUNT_TYPE = "Account";
	public static final String REPORT_TYPE = "Report";
	public static final String TASK_TYPE = "Task";
	public static final String SCHEDULER_TYPE = "Scheduler";
	public static final String WIZARD_TYPE = "Wizard";
	public static final String TEMPLATE_TYPE = "Template";
	public static final String XPLG_NODE_TYPE = "XplgNode";
	public static final String CONF_IMAGE_TYPE = "ConfigImage";
	public static final String TRANSACTION_TYPE = "TransactionParadigm";
	public static final String PROJECT_TYPE = "DataSession";
	public static final String WORKSAPCE_TYPE = "Workspace";
	public static final String SESSION_RUNTIME_TYPE = "SessionRuntime";
	public static final String FILTER_TYPE = "Filter";
	public static final String MONITOR_FILTER_TYPE = "MonitorFilter";
	public static final String COLUMN_TYPE = "Column";
	public static final String META_DATA_TYPE = "MetaData";
	public static final String CATEGORY_TYPE = "Category";
	public static final String APPLICATION_TYPE = "Application";
	public static final String COMPUTATION_RESULT_TYPE = "CompResult";
	public static final String ENVIRONMENT_VARIABLE_TYPE = "envVariable";
	public static final String ENVIRONMENT_VARIABLES_TABLE_TYPE = "environmentVariablesTable";
	public static final String KNOWLEDGE_TYPE = "knowledge";
	public static final String HOST_TYPE = "Host";
	public static final String SUBJECT_TYPE = "Subject";
	public static final String COLLECTION_UNIT_TYPE = "CollectionUnit";
	public static final String LOG_COLLECTION_POLICY_TYPE = "LogCollectionPolicy";
	public static final String COLLECTION_HANDLER_TYPE = "CollectionHandler";
	public static final String COLLECTION_ADAPTER_TYPE = "CollectionAdapter";
	public static final String ANALYTICS_TYPE = "Analytics";
	public static final String SNAPSHOT_TYPE = "Snapshot";
	public static final String ANOMALY_TYPE = "Anomaly";
	public static final String HOST_MEASUREMENT_TYPE = "HostMeasurement";
	public static final String GENERAL_TYPE ="General";
	public static final String STATISTICS_TYPE = "Statistics";
	public static final String WIDGET_TYPE = "Widget";
	public static final String GADGET_TYPE = "Gadget";
	public static final String GLOBAL_CACHE_TYPE = "Global_Cache";
	public static final String SAVED_SEARCHES_TYPE = "SavedSearches";
	public static final String GLOBAL_FILTER_TYPE = "GlobalFilter";
	public static final String CLOUD_ACCOUNT_INFO_TYPE = "CloudAccountInfo";
	public static final String LISTENER_ACCOUNT_INFO_TYPE = "ListenerAccountInfo";
	public static final String APP_TYPE = "App";
	public static final String SOURCE_LOG_TYPE = "SourceLogType";
	public static final String USER_FIELD_TYPE = "UserFieldTypes";
	public static final String SYSTEM_DEFAULT_FIELD_TYPE = "SystemDefaultFieldTypes";
	public static final String SYSTEM_LOG_TYPE = "SystemLogType";
	public static final String EXTENDED_DATA_FORWARDER_TYPE = "ExtendedDataForwarder";
	
	/**
	 * ZalmerioNode appends this as a "-Ancestor" suffix to a type when it searches ancestor
	 * folders for app-tag permissions.
	 */
	public static final String ANCESTOR_FOLDER_TYPE = "Ancestor";

	public static String getName(String id, String type) {
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			// A null type throws NullPointerException here, and the catch below turns that into
			// null.
			if (type.equals(MODULE_TYPE)) {
				ModuleMember member = mgmt.getModuleMember(id);
				if (member == null) {
					return null;
				}

				// The root module is matched only after its member is found, and it then gets a
				// fixed label instead of its stored name.
				if (id.equals("rootModule")) {
					return "Folders and Logs";
				}
				else {
					return member.getName();
				}
			}
			if (type.equals(LOG_TYPE)) {
				ModuleMember member = mgmt.getModuleMember(id);
				return member == null ? null : member.getName();
			}
			if (type.equals(VERIFIER_TYPE)) {
				Verifier verifier = mgmt.getVerifierManager().getVerfierFromId(id);
				return verifier == null ? null : verifier.getName();
			}
			if (type.equals(ACCOUNT_TYPE)) {
				Account acc = AddressBook.getInstance().getAccountById(id);
				return acc == null ? null : acc.getAccountName();
			}
			// APPLICATION_TYPE and META_DATA_TYPE both resolve through the metadata manager.
			if(type.equals(APPLICATION_TYPE)){
				MetaData md = mgmt.getMetaDataMgr().getMetaData(id);
				return md == null ? null : md.getName();
			}
			if (type.equals(REPORT_TYPE)) {
				Report report = ReportsManager.getInstance().getReportById(id, true);
				return report == null ? null : report.getReportName();
			}
			if (type.equals(TASK_TYPE)) {
				XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
				return task == null ? null : task.getName();
			}
			if (type.equals(SCHEDULER_TYPE)) {
				XpoScheduledOperation op = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp(id);
				// A null from getDetails would throw here, and the catch below would return null.
				return op == null ? null : op.getDetails().getName();
			}
			// WIZARD_TYPE, TRANSACTION_TYPE, PROJECT_TYPE and WORKSAPCE_TYPE return null directly,
			// the same result as an unhandled type.
			if (type.equals(WIZARD_TYPE)) {			
				return null;
			}
			if (type.equals(TEMPLATE_TYPE)) {
				Template temp = mgmt.getTemplateManager().getTemplateById(id);
				return temp == null ? null : temp.getName();
			}
			if (type.equals(XPLG_NODE_TYPE)) {			
				XplgNode node = mgmt.getCloudMgr().getNodeById(id);
				return node == null ? null : node.getName();
			}
			if (type.equals(CONF_IMAGE_TYPE)) {
				ConfigurationImage img = ConfigurationImageManager.getInstance().getConfigurationImageById(id);
				return img == null ? null : img.getName();
			}
			if (type.equals(TRANSACTION_TYPE)) {			
				return null;
			}
			if (type.equals(PROJECT_TYPE)) {			
				return null;
			}
			if (type.equals(WORKSAPCE_TYPE)) {			
				return null;
			}
			if (type.equals(META_DATA_TYPE)) {			
				MetaData md =  mgmt.getMetaDataMgr().getMetaData(id);
				return md == null ? null : md.getName();
			}
			if(type.equals(HOST_TYPE)){
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(id);
				return hostInfo == null ? null : hostInfo.getName();
			}
			if(type.equals(LOG_COLLECTION_POLICY_TYPE)){
				LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(id);
				return policy == null ? null : policy.getName();
			}
			
		}
		catch (Exception e) {
			return null;
		}
		
		// Types with no branch, such as FILTER_TYPE or HOST_MEASUREMENT_TYPE, end here with null.
		return null;
	}
	
	/**
	 * Returns "" for null and for every type except Log, Module ("Folder"), MetaData ("AppTag")
	 * and Host ("Server").
	 */
	public static String getTypeDisplayName(String type) {
		if (type == null) {
			return "";
		}
		if (type.equals(LOG_TYPE)) {
			return "Log";
		}
		if (type.equals(MODULE_TYPE)) {
			return "Folder";
		}
		if (type.equals(META_DATA_TYPE)) {
			return "AppTag";
		}
		if(type.equals(HOST_TYPE)){
			return "Server";
		}
		return "";
	}
}
