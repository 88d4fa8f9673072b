/*
 * Abstract serializable base for data-integrity issues. Each subclass returns one type code from
 * getType, getTypeDisplay turns any code into a display label, and every issue carries a
 * last-update time and a validity flag.
 */
package zalmerio.eye.data.store.log.issues;

import java.io.Serializable;

public abstract class LogDataInfoIssue implements Serializable {

    private static final long serialVersionUID = 4168465900228288913L;

    /**
     * getTypeDisplay has one label for each of these codes and returns "N/A" for any other value,
     * including a code a subclass might add without a matching case.
     */
    public static final int NONE_TYPE = 0;
    public static final int UNPARSED_TYPE = 1;
    public static final int TIME_DIFF_TYPE = 2;
    public static final int FILES_ORDER_TYPE = 3;
    public static final int OUT_OF_RANGE_TIME_TYPE = 4;

    /**
     * lastUpdate starts at -1 and valid starts at true, and they keep those values until a caller
     * sets them.
     */
    protected long lastUpdate = -1;
    protected boolean valid = true;

    public abstract int getType();

    public static String getTypeDisplay(int type) {
        switch (type) {
            case NONE_TYPE:
                return "None";
            case UNPARSED_TYPE:
                return "Unparsed records";
            case TIME_DIFF_TYPE:
                return "Time difference";
            case FILES_ORDER_TYPE:
                return "Files order";
            case OUT_OF_RANGE_TIME_TYPE:
                return "Time out of range";
            default:
                return "N/A";
        }
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
