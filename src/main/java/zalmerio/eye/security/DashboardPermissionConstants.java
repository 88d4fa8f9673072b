/*
 * Holds the permission-name strings for dashboard and system-health features in two nested holder
 * classes; the string value, not the field, decides which grant a check needs.
 */
package zalmerio.eye.security;

/**
 * Class of constants of permissions names
 */
public class DashboardPermissionConstants {
	
    public static final class DashboardPermissions {
        public static final String SYSTEM_HEALTH_PERMISSION =  "systemHealth";
        /**
         * These values and the two administration ones below are repeated in
         * ActionsPermissionConstants.DashboardPermissions, so keep both in step.
         */
        public static final String SYSTEM_HEALTH_VIEW_DATA_PERMISSION = "systemHealthViewData";
        public static final String SYSTEM_HEALTH_GENERATE_DATA_PERMISSION = "systemHealthGenData";
    }
    
    public static final class AdministrationPermissions {
        public static final String ADMINISTRATION_PERMISSION = "dashboardAdministration";
        public static final String LOGS_FILTERS_SELECTION_PERMISSION = "logsFiltersSelection";
        public static final String GENERAL_ADMIN_PERMISSION = "generalAdminSettings";
    }
}
