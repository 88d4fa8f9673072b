/*
 * Groups fixed values into nested classes: statistic and time-unit name strings, integer codes for
 * information units, time units, execution statuses and comparison operations, and a few string
 * keys. Only InformationUnits, ExecutionStatus and OperationTypes have methods, small helpers that
 * translate or test their codes. Each integer group reserves 0 as NA.
 */
package zalmerio.eye.util;

public class Constants {

    public static class Statistics {

        public static final String AVG = "AVG";

        public static final String MIN = "MIN";

        public static final String MAX = "MAX";

        public static final String TOTAL = "TOTAL";

        public static final String COUNT = "COUNT";

    }

    /**
     * The names follow the same order as the TimeUnits codes 1 to 8, from MS through YEAR.
     */
    public static class TimeUnitString {

        public static final String MS = "MS";

        public static final String SECOND = "SECOND";

        public static final String MINUTE = "MINUTE";

        public static final String HOUR = "HOUR";

        public static final String DAY = "DAY";

        public static final String WEEK = "WEEK";

        public static final String MONTH = "MONTH";

        public static final String YEAR = "YEAR";

    }

    public static class InformationUnits {

        public static final int NA = 0;

        public static final int BYTE = 1;

        public static final int KBYTE = 2;

        public static final int MBYTE = 3;

        public static final int GBYTE = 4;

        /**
         * Translates a unit code to its label; NA or any other unlisted code yields null.
         */
        public static String getUnitDescription(int unitType) {
            if (unitType == BYTE) {
                return "Byte";
            } else if (unitType == KBYTE) {
                return "KB";
            } else if (unitType == MBYTE) {
                return "MB";
            } else if (unitType == GBYTE) {
                return "GB";
            }

            return null;
        }

        /**
         * Inverse of getUnitDescription with exact, case-sensitive matching: an unknown label
         * gives NA, and a null description throws NullPointerException.
         */
        public static int getUnit(String description) {
            if (description.equals("Byte")) {
                return BYTE;
            } else if (description.equals("KB")) {
                return KBYTE;
            } else if (description.equals("MB")) {
                return MBYTE;
            } else if (description.equals("GB")) {
                return GBYTE;
            }

            return NA;
        }

        /**
         * Builds a new array on each call, ordered from smallest to largest unit, so a caller can
         * change it without affecting others.
         */
        public static int[] getInformationUnits() {
            int[] units = { BYTE, KBYTE, MBYTE, GBYTE };
            return units;
        }

    }

    public static class TimeUnits {

        public static final int NA = 0;

        public static final int INTERVAL_UNIT_MS = 1;

        public static final int INTERVAL_UNIT_SECOND = 2;

        public static final int INTERVAL_UNIT_MINUTE = 3;

        public static final int INTERVAL_UNIT_HOUR = 4;

        public static final int INTERVAL_UNIT_DAY = 5;

        public static final int INTERVAL_UNIT_WEEK = 6;

        public static final int INTERVAL_UNIT_MONTH = 7;

        public static final int INTERVAL_UNIT_YEAR = 8;

    }

    public static class ExecutionStatus {

        public static final int NA = 0;

        public static final int RUNNING = 1;

        public static final int CANCELED = 2;

        public static final int SUCCESS = 3;

        public static final int FAILURE = 4;

        public static final int IDLE = 5;

        /**
         * These predicates test by plain equality; NA and IDLE have no predicate of their own.
         */
        public static boolean isRunning(int status) {
            return status == RUNNING;
        }

        public static boolean isCanceled(int status) {
            return status == CANCELED;
        }

        public static boolean isSuccess(int status) {
            return status == SUCCESS;
        }

        public static boolean isFailed(int status) {
            return status == FAILURE;
        }

    }

    public static class OperationTypes {

        public static final int NA = 0;

        // String & Numerical operation types
        public static final int EQUALS = 1;

        public static final int NOT_EQUALS = 2;

        // String operation types
        public static final int CONTAINS = 3;

        // Numerical operation types
        public static final int LESS_THAN = 4;

        public static final int LESS_THAN_OR_EQUALS = 5;

        public static final int GREATER_THAN = 6;

        public static final int GREATER_THAN_OR_EQUALS = 7;

        public static final int BETWEEN = 8;

        /**
         * True only for codes 4 to 8 (LESS_THAN through BETWEEN), so EQUALS and NOT_EQUALS return
         * false even though they are grouped with numerical operations. The test relies on code
         * order, so a new numerical code must fall inside this range.
         */
        public static boolean isNumericalOperationType(int opType) {
            return (opType >= LESS_THAN) && (opType <= BETWEEN);
        }

    }

    public static class Strings {

        public static final String ANALYTICS_HEADER_DISPLAY_NAME = "analyticsHeaderDisplayName";

        public static final String ANALYTICS_DISPLAY_NAME = "analyticsDisplayName";

        public static final String ZALMERIO_TITLE = "zalmerioTitle";

        public static final String ZALMERIO_WELCOME_MESSAGE = "zalmerioWelcomeMessage";

        public static final String ZALMERIO_INFO_MESSAGE = "zalmerioInfoMessage";

    }

}
