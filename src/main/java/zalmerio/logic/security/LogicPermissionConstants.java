/*
 * Constant permission key strings, grouped by area into nested final classes that hold only these
 * constants. The administration keys share one prefix, while the monitor and settings keys are
 * bare names. Changing a value changes the key that every reader of the constant receives.
 */
package zalmerio.logic.security;

public class LogicPermissionConstants {

    /**
     * Ten keys, each starting with the same prefix followed by the feature name.
     */
    public static final class AdministrationPermissions {

        public static final String TRANSACTIONS_PERMISSION = "xpologicTransactions";
        public static final String WORKSPACES_PERMISSION = "xpologicWorkspaces";
        public static final String PROJECTS_PERMISSION = "xpologicProjects";
        public static final String RESULT_SET_PERMISSION = "xpologicResultSet";
        public static final String DATA_SERVICES_PERMISSION = "xpologicDataServices";
        public static final String CONF_IMAGE_PERMISSION = "xpologicConfImage";
        public static final String IMPORT_CONF_IMAGE_PERMISSION = "xpologicImportConfImage";
        public static final String UI_SETTINGS_PERMISSION = "xpologicUISettings";
        public static final String SETUP_WIZARD_PERMISSION = "xpologicSetupWizard";
        public static final String TRANSACTION_DETECTION_PERMISSION = "xpologicTransactionDetection";
    }

    /**
     * Four keys with no common prefix.
     */
    public static final class MonitorPermissions {

        public static final String CONTROL_PERMISSION = "monitorControl";
        public static final String TRANSACTION_ADMIN_PERMISSION = "transactionAdmin";
        public static final String TRANSACTION_ALERTS_PERMISSION = "transactionAlerts";
        public static final String TRANSACTION_ALERTS_SUMMARY_PERMISSION = "transactionAlertsSummary";
    }

    /**
     * Holds a single key.
     */
    public static final class SettingsPermissions {

        public static final String DB_SETTINGS_PERMISSION = "dbSettings";
    }
}
