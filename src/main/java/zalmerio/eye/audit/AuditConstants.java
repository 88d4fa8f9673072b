package zalmerio.eye.audit;

/**
 * This class provides constants related to Audit service
 * 
 *
 */
public class AuditConstants {
	
	/** Basic audit level **/
	public static final int BASIC_AUDIT_LEVEL = 10;
	
	/** Medium audit level **/
	public static final int MEDIUM_AUDIT_LEVEL = 20;
	
	/** Detailed audit level **/
	public static final int DETAILED_AUDIT_LEVEL = 30;
	
	/**
	 * Audit Activities
	 */
	public static final String CHANGE = "CHANGE";
	
	/**
	 * Activity names are stored as plain text; several contain a space, so callers must match them
	 * exactly rather than as identifiers.
	 */
	public static final String VIEW = "VIEW";
	
	public static final String LOGIN = "LOGIN";
	
	/**
	 * The process activities mirror the job activities below: start, in progress, end and stop.
	 */
	public static final String START_PROCESS = "START PROCESS";
	
	public static final String END_PROCESS = "END PROCESS";
	
	public static final String IN_PROCESS = "IN PROCESS";
	
	public static final String STOP_PROCESS = "STOP PROCESS";
	
	/**
	 * IGNORE JOB exists only for jobs; there is no matching process activity.
	 */
	public static final String START_JOB= "START JOB";
	
	public static final String END_JOB = "END JOB";
	
	public static final String IN_JOB = "IN JOB";
	
	public static final String STOP_JOB = "STOP JOB";
	
	public static final String IGNORE_JOB = "IGNORE JOB";
	
	public static final String STOP_THREAD = "STOP THREAD";
	
	
	/**
	 * Audit Resources
	 */
	public static final String CONFIGURATION = "CONFIGURATION";
	
	/** System logs resource */
	public static final String LOGS = "LOGS";
	
	public static final String MODULES = "MODULES";
	
	/**
	 * The constant name and its stored value differ; audit records hold the value, so search for
	 * that value, not the name.
	 */
	public static final String VERIFIERS = "MONITORS";
	
	public static final String REPORTS = "REPORTS";
	
	public static final String NODES = "NODES";
	
	/** Search Engine Resource */
	public static final String SEARCH_ENGINE = "SEARCH_ENGINE";
	
	/** Security Settings Resource */
	public static final String SECURITY = "SECURITY";
	
	/** Administration Tasks */
	public static final String TASKS = "TASKS";
	
	/**
	 * JOBS is a resource, distinct from the job activities above, which describe what happened to
	 * it.
	 */
	public static final String JOBS = "JOBS";
	
	/** Worskapace Viewer */
	public static final String WORKSPACE = "WORKSPACE";
	
	/** Settings - Project */
	public static final String PROJECT = "PROJECT";

	/** Transaction resource */
	public static final String TRANSACTION = "TRANSACTION";
	
	/** Wizards */
	public static final String WIZARDS = "WIZARDS";

	/** Diagnostics Resource */
	public static final String DIAGNOSTICS = "DIAGNOSTICS";
	
	/** Browser Resource */
	public static final String BROWSER = "BROWSER";
	
	/** Transaction Detection Resource */
	public static final String TRANSACTION_DETECTION = "TRANSACTION_DETECTION";

	/** Computation Resource */
	public static final String COMPUTATION = "COMPUTATION";

	/** Log Collection Resource */
	public static final String LOG_COLLECTION = "LOG_COLLECTION";
	
	/**
	 * A separate resource from LOG_COLLECTION so policy changes can be audited on their own.
	 */
	public static final String LOG_COLLECTION_POLICY = "LOG_COLLECTION_POLICY";
	
	/** Security - Accounts Resource */
	public static final String ACCOUNTS = "ACCOUNTS";

	/** Dashboard Resource */
	public static final String DASHBOARD = "DASHBOARD";	
	
	/** Issue Tracking Resource */
	public static final String ISSUE_TRACKING = "ISSUE_TRACKING";
	
	/** User Portal Search Resource */
	public static final String USER_PORTAL_SEARCH = "USER_PORTAL_SEARCH";
	
	/** Support Console Resource */
	public static final String SUPPORT_CONSOLE = "SUPPORT_CONSOLE";
	
	/**
	 * Resource values are the persisted keys; renaming a value breaks matching against records
	 * already written.
	 */
	public static final String SAVED_SEARCH = "SAVED_SEARCH";
	/**
	 * Upgrade
	 */
	public static final String UPGRADE = "UPGRADE";
	/**
	 * Widgets
	 */
	public static final String WIDGETS = "WIDGETS";
	
	/**
	 * User Settings 
	 */
	public static final String GLOBAL_FILTERS = "GLOBAL_FILTERS";
	
    /** Data Store Resource */
    public static final String DATA_STORE="DATA_STORE";
    
    /**
     * Kept apart from DATA_STORE so collection-level actions are audited separately.
     */
    public static final String DATA_STORE_COLLECTION="DATA_STORE_COLLECTION";

    /** Cloud Configuration Resource */
	public static final String CLOUD="CLOUD";
	
	/**
	 * PERFORMANCE and SYSTEM_HEALTH are separate resources with no shared value.
	 */
	public static final String PERFORMANCE="PERFORMANCE";
	
	public static final String SYSTEM_HEALTH="SYSTEM_HEALTH";
	
	public static final String LISTENERS = "LISTENERS";
	
	public static final String FORWARDERS = "FORWARDERS";
	
	public static final String LOGS_SYNC = "LOGS_SYNC";
	
	/** Flux Resource */
	public static final String FLUX= "FLUX";
	
	/** Apps resource */
	public static final String APPS = "APPS";
	
	public static final String ENVIRONMENT_TABLE = "ENVIRONMENT_TABLE";
	/**
	 * The value matches the name as written; do not change its spelling.
	 */
	public static final String AUDITY = "AUDITY";
	public static final String DATA_CONSUMER = "DATA_CONSUMER";
	
	public static final String SHREDDER = "SHREDDER";

	public static final String ARCHIVING = "ARCHIVING";

	
	

	
	
}
