/*
 * Shared constants for auditing: three numeric detail levels, action and event names, and names of
 * product areas, all plain strings compared by value.
 */
package zalmerio.eye.audit;

public class AuditConstants
{
	/**
	 * Levels are compared numerically against AuditManager's configured level. With MEDIUM (20)
	 * configured, BASIC and MEDIUM events are written and DETAILED (30) events are dropped. BASIC
	 * is used when the configuration file gives no level.
	 */
	public static final int BASIC_AUDIT_LEVEL = 10;
	public static final int MEDIUM_AUDIT_LEVEL = 20;
	public static final int DETAILED_AUDIT_LEVEL = 30;
	
	
	public static final String CHANGE = "CHANGE";
	public static final String VIEW = "VIEW";
	public static final String LOGIN = "LOGIN";
	/**
	 * Several values contain a space, such as "START PROCESS". The comma-split auditTypes list
	 * keeps spaces inside a name, so if such a value is used as an event type it can be listed
	 * there as written.
	 */
	public static final String START_PROCESS = "START PROCESS";
	public static final String END_PROCESS = "END PROCESS";
	public static final String IN_PROCESS = "IN PROCESS";
	public static final String STOP_PROCESS = "STOP PROCESS";
	public static final String START_JOB = "START JOB";
	public static final String END_JOB = "END JOB";
	public static final String IN_JOB = "IN JOB";
	public static final String STOP_JOB = "STOP JOB";
	public static final String IGNORE_JOB = "IGNORE JOB";
	public static final String STOP_THREAD = "STOP THREAD";

	/**
	 * When one of these values is passed as an event type, AuditManager.isTypeIncluded looks it up
	 * case-sensitively in a HashSet, so a filter entry must match it exactly.
	 */
	public static final String CONFIGURATION="CONFIGURATION";
	public static final String LOGS="LOGS";
	public static final String MODULES="MODULES";
	/**
	 * The stored value is "MONITORS", not the constant's name, so any record or type filter that
	 * uses this constant sees "MONITORS".
	 */
	public static final String VERIFIERS="MONITORS";
	public static final String REPORTS="REPORTS";
	public static final String NODES="NODES";
	public static final String SEARCH_ENGINE="SEARCH_ENGINE";
	public static final String SECURITY="SECURITY";
	public static final String TASKS="TASKS";
	public static final String JOBS="JOBS";
	public static final String WORKSPACE="WORKSPACE";
	public static final String PROJECT="PROJECT";
	public static final String TRANSACTION="TRANSACTION";
	public static final String WIZARDS="WIZARDS";
	public static final String DIAGNOSTICS="DIAGNOSTICS";
	public static final String BROWSER="BROWSER";
	public static final String TRANSACTION_DETECTION="TRANSACTION_DETECTION";
	public static final String COMPUTATION="COMPUTATION";
	public static final String LOG_COLLECTION="LOG_COLLECTION";
	public static final String LOG_COLLECTION_POLICY="LOG_COLLECTION_POLICY";
	public static final String ACCOUNTS="ACCOUNTS";
	public static final String DASHBOARD="DASHBOARD";
	public static final String ISSUE_TRACKING = "ISSUE_TRACKING";
	public static final String USER_PORTAL_SEARCH = "USER_PORTAL_SEARCH";
	public static final String SUPPORT_CONSOLE = "SUPPORT_CONSOLE";
	public static final String SAVED_SEARCH = "SAVED_SEARCH";
	public static final String UPGRADE = "UPGRADE";
	public static final String WIDGETS = "WIDGETS";
	public static final String GLOBAL_FILTERS = "GLOBAL_FILTERS";
	public static final String DATA_STORE = "DATA_STORE";
	public static final String DATA_STORE_COLLECTION = "DATA_STORE_COLLECTION";
	public static final String CLOUD = "CLOUD";
	public static final String PERFORMANCE = "PERFORMANCE";
	public static final String SYSTEM_HEALTH = "SYSTEM_HEALTH";
	public static final String LISTENERS = "LISTENERS";
	public static final String FORWARDERS = "FORWARDERS";
	public static final String LOGS_SYNC = "LOGS_SYNC";
	public static final String APPS = "APPS";
	public static final String ENVIRONMENT_TABLE = "ENVIRONMENT_TABLE";
    public static final String AUDITY = "AUDITY";
    public static final String DATA_CONSUMER = "DATA_CONSUMER";
	public static final String SHREDDER = "SHREDDER";
	public static final String ARCHIVING = "ARCHIVING";
}
