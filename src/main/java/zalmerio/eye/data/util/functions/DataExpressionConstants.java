package zalmerio.eye.data.util.functions;

/**
 * Names of the tag groups.
 */
public class DataExpressionConstants {
    /**
     * Default tag group.
     */
    public static final String LOG_GROUP = "log";
    /**
     * Log data tag group.
     */
    public static final String LOG_DATA_GROUP = "logData";
    /**
     * Transaction tag group.
     */
    public static final String TRAN_GROUP = "transaction";
    /**
     * Routine tag group.
     */
    public static final String ROUTINE_GROUP = "routine";

    public static final String ROUTINE_DATA_GROUP = "routineData";
}
