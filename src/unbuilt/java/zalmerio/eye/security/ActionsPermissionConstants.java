/*
 * Defines permission-name strings for application actions, one nested holder class per feature
 * area, with no behaviour of its own. Each field is a compile-time constant, so Java inlines its
 * value into the code that reads it, and a changed value reaches callers only after they are
 * recompiled. Several groups reuse values held elsewhere, so the string, not the field name,
 * decides which grant a check needs.
 */
package zalmerio.eye.security;

/**
 * Class of constants of permissions names
 */
public class ActionsPermissionConstants {
	
    /**
     * Module, log and verify keys come as add/remove/edit sets. Snapshots use add/view/export
     * instead, with plural values such as "addSnapshots" behind singular field names.
     */
    public static final class AdministrationPermissions{
        public static final String ADD_MODULE_PERMISSION = "addModule";
        public static final String REMOVE_MODULE_PERMISSION = "removeModule";
        public static final String EDIT_MODULE_PERMISSION = "editModule";
        
        public static final String ADD_LOG_PERMISSION = "addLog";
        public static final String REMOVE_LOG_PERMISSION = "removeLog";
        public static final String EDIT_LOG_PERMISSION = "editLog";
    	
        public static final String ADD_VERIFY_PERMISSION = "addVerify";
        public static final String REMOVE_VERIFY_PERMISSION = "removeVerify";
        public static final String EDIT_VERIFY_PERMISSION = "editVerify";
        public static final String EXECUTE_VERIFIER_PERMISSION = "executeVerifier";
        
        public static final String ADD_SNAPSHOT_PERMISSION = "addSnapshots";
        public static final String VIEW_SNAPSHOT_PERMISSION = "viewSnapshots";
        public static final String EXPORT_SNAPSHOT_PERMISSION = "exportSnapshots";
        
        /**
         * cloud and listeners each have a single key with no add/remove/edit split.
         */
        public static final String CLOUD_PERMISSION = "cloud";
        public static final String LISTENERS_PERMISSION = "listeners";
    }
    
    /**
     * The field LOG_VIEW_SETTINGD_PERMISSION holds "logViewSettings"; search for the field as
     * spelled when tracing where it is checked.
     */
    public static final class SettingsPermissions{
        public static final String LICENSE_PERMISSION = "license";
        public static final String GENERAL_PERMISSION = "general";
        public static final String UPDATES_PERMISSION = "updates";
        public static final String UI_SETTINGS_PERMISSION = "uiSettings";
        public static final String LOG_VIEW_SETTINGD_PERMISSION = "logViewSettings";
        public static final String SYSTEM_AUDIT_SETTINGS_PERMISSION = "systemAuditSettings";
        public static final String ENV_VARS_PERMISSION = "envVars";
        public static final String ABOUT_PERMISSION = "about";
        public static final String VIEW_BUG_TRACKING_SYSTEMS_PERMISSION = "viewBugTrackingSystems";
    }
    
    /**
     * Values mix forms: IMPORT_TEMPLATES and EXPORT_TEMPLATE both map to plural values, while
     * CONF_IMAGE, GLOBAL_CUSTOM and GLOBAL_FILTERS use all-lowercase strings such as
     * "globalfilters".
     */
    public static final class ConfigurationPermissions{
        public static final String IMPORT_TEMPLATES_PERMISSION = "importTemplates";
        public static final String IMPORT_WIZARDS_PERMISSION = "importWizards";
        public static final String SAVE_AS_TEMPLATE_PERMISSION = "saveAsTemplate";
        public static final String EXPORT_TEMPLATE_PERMISSION = "exportTemplates";
        
        
        public static final String CONF_IMAGE_PERMISSION = "configurationimage";
        public static final String GLOBAL_CUSTOM_PERMISSION = "globalcustom";
        public static final String GLOBAL_FILTERS_PERMISSION = "globalfilters";
        public static final String WIZARD_GENERATION_PERMISSION = "wizardGenerator";
    }
    
    /**
     * These values begin with a capital letter ("EditUsers"), unlike most others, so copy them
     * exactly instead of applying the camelCase used elsewhere.
     */
    public static final class SecurityPermissions{
        public static final String EDIT_USERS_PERMISSION = "EditUsers";
        public static final String EDIT_GROUPS_PERMISSION = "EditGroups";
        public static final String EDIT_POLICIES_PERMISSION = "EditPolicies";
        public static final String GENERAL_USER_SETTINGS_PERMISSION = "generalUserSettings";
    }
    
    /**
     * The module and log import/export keys are distinct strings from the add/remove/edit keys in
     * AdministrationPermissions.
     */
    public static final class DataSupportPermissions{
        public static final String EXPORT_MODULE_PERMISSION = "exportModule";
        public static final String IMPORT_MODULE_PERMISSION = "importModule";
        public static final String ADDRESS_BOOK_PERMISSION = "addressBook";
        public static final String IMPORT_LOG_PERMISSION = "importLog";
        public static final String EXPORT_LOG_PERMISSION = "exportLog";
        public static final String ENTERPRISE_PERMISSION = "enterprise";
        public static final String METADATA_PERMISSION = "metadata";
    }
    
    /**
     * Task actions split into view, edit and execute, with scheduler and tasks as two further
     * keys.
     */
    public static final class AutomationPermissions{
        public static final String SCHEDULER_PERMISSION = "scheduler";
        public static final String TASKS_PERMISSION = "tasks";
        public static final String EDIT_TASK_PERMISSION = "editTask";
        public static final String VIEW_TASK_PERMISSION = "viewTask";
        public static final String EXECUTE_TASK_PERMISSION = "executeTask";
    }
    
    /**
     * VIEW_SYSTEM_HEALTH and EDIT_SYSTEM_HEALTH are different strings from "systemHealthViewData"
     * in DashboardPermissions below, so they name separate permissions.
     */
    public static final class ToolsPermissions{
        public static final String SQL_ANALYZER_PERMISSION = "sqlAnalyzer";
        public static final String REPORTS_PERMISSION = "reports";
        public static final String EDIT_REPORTS_PERMISSION = "editReports";
        public static final String EXECUTE_REPORTS_PERMISSION = "executeReports";
        public static final String VIEW_REPORTS_PERMISSION = "viewReports";
        public static final String EDIT_CERTIFICATES_PERMISSION = "editCertificates";
        public static final String VIEW_CERTIFICATES_PERMISSION = "viewCertificates";        
        
        public static final String SYSTEM_AUDIT_PERMISSION = "systemAudit";
        public static final String VIEW_SYSTEM_HEALTH_PERMISSION = "viewSystemHealth";
        public static final String EDIT_SYSTEM_HEALTH_PERMISSION = "editSystemHealth";
    }
    
    public static final class LogViewingPermissions{
        public static final String CUSTOMIZE_LOG_PERMISSION = "logCustomization";
        public static final String SHOW_MASKED_DATA_PERMISSION = "showMaskedData";
        
    }
    
    public static final class LogCollectionPermissions{
        public static final String LOG_COLLECTION_PERMISSION = "logCollection";
        public static final String EDIT_LOG_COLLECTOR_PERMISSION = "editLogCollector";
        public static final String VIEW_LOG_COLLECTION_PERMISSION = "viewLogCollection";
        
        public static final String LOG_COLLECTION_SETTINGS_PERMISSION = "logCollectionSettings";
    }
    
    public static final class IssueTraqckingPermissions{
        public static final String ISSUE_TRACKING_SETTINGS_PERMISSION = "issueTrackingSettings";
        public static final String OPEN_ISSUE_PERMISSION = "openIssue";
    }
    
    /**
     * Every value here repeats one from DashboardPermissionConstants; for example,
     * DASHBOARD_SETTINGS_PERMISSION equals its GENERAL_ADMIN_PERMISSION, "generalAdminSettings".
     * Both classes also declare nested DashboardPermissions and AdministrationPermissions in one
     * package, so code using both must qualify the outer class.
     */
    public static final class DashboardPermissions{
        public static final String DASHBOARD_VIEW_PERMISSION = "systemHealthViewData";
        public static final String DASHBOARD_GENERATE_PERMISSION = "systemHealthGenData";
        public static final String DASHBOARD_SETTINGS_PERMISSION = "generalAdminSettings";
        public static final String DASHBOARD_LOGS_PERMISSION = "logsFiltersSelection";
    }
    
    /**
     * Capitalized "Dashboards" is its own key, separate from the dashboard keys above.
     */
    public static final class DashboardsPermissions{
        public static final String DASHBOARDS_PERMISSION = "Dashboards";
        public static final String VIEW_DASHBOARDS_PERMISSION = "viewDashboards";
        public static final String EDIT_DASHBOARD_PERMISSION = "editDashboard";
    }
    
    public static final class SearchEnginePermissions{
    	/**
    	 * Capitalized like the security keys, so copy it exactly.
    	 */
    	public static final String LIVE_SEARCH_MODE_PERMISSION = "LiveSearchMode";
    }

}
