/*
 * Integer system states; ModelParadigm.isDeleted counts only ARCHIVED_STATE, not
 * ARCHIVED_AND_ERROR_STATE.
 */
package zalmerio.logic.common;

public class SystemState
{
    public static final int ARCHIVED_STATE = 1;
    public static final int USED_STATE = 2;
    public static final int ARCHIVED_AND_ERROR_STATE = 3;
    public static final int UNUSED_STATE = 4;
    public static final int CLEAN_STATE = 5;
}
