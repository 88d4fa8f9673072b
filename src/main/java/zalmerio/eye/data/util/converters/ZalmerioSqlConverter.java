/*
 * Infers SQL column types for the mask of a log browsing manager and checks whether a given SQL
 * type fits a mask column type. getSqlTypes takes a second manager from getNewLbm that has the
 * same active filter and its proxy turned off. It reads 200 new entries through that manager,
 * measures the longest text in character columns and looks for a decimal point in number columns.
 * It then maps each mask type through masksMap. getColumnTypes supplies column names and types
 * from the mask, while matchTypes and isSqlNumType work from type text alone.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;

public class ZalmerioSqlConverter {


    /**
     * Public, static and mutable, so it is shared by every caller. "number" maps to "" because
     * number columns get their type from the sampled values instead.
     */
    public static HashMap masksMap = new HashMap();

    public static final int MAX_PRECISION = 255;

    static {
        masksMap.put("string", "VARCHAR");
        masksMap.put("date", "DATETIME");
        masksMap.put("priority", "VARCHAR");
        masksMap.put("ip", "VARCHAR");
        masksMap.put("number", "");
        masksMap.put("choice", "VARCHAR");
    }

    /**
     * return sql types for mask in log browsing manager
     *
     * @param lbm
     * @return sql type for each mask column, or null if no
     * records could be read
     */
    public static String[] getSqlTypes(LogBrowsingManager lbm) {
        LogBrowsingManager lbn = getNewLbm(lbm);

        if (lbn == null) {
            return null;
        }


        // Any null step or an empty sample makes the whole result null rather than a partial
        // array.
        RecordsMaskTableModel model = lbn.getNewEntries(200);
        if (model == null) {
            return null;
        }

        if (model.getRowCount() == 0) {
            return null;
        }

        // Types come from the passed manager's mask and are indexed by the sample's column index,
        // so the mask needs at least as many columns as the model.
        String[] zalmerioTypes = getColumnTypes(lbm)[1];

        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();

        String[] result = new String[colCount];
        int[] varCharPrecision = new int[colCount];
        String[] numericType = new String[colCount];
        resetNumberValue(numericType);

        Record rec;
        String value = "";
        for (int ir = 0; ir < rowCount; ir++) {
            rec = model.getRecordAt(ir);

            // Only records whose special type mask is 0 are measured.
            if (rec.getSpecialTypeMask() == 0) {
                for (int ic = 0; ic < colCount; ic++) {
                    // The character-type test below is a substring search in the listed type
                    // names, so a type text only has to occur somewhere inside that list to count.
                    value = model.getValueAt(ir, ic).toString();

                    //if column is varchar
                    if ("string priority choice ip".indexOf(zalmerioTypes[ic].toLowerCase()) != -1)
                        updatePrecision(varCharPrecision, ic, value);

                    //if column is numeric
                    if (zalmerioTypes[ic].equals("number") && numericType[ic].equals("INTEGER")) {
                        // Once a column is FLOAT it is no longer tested, so one value containing a
                        // dot anywhere in the sample makes the column FLOAT.
                        updateNumericType(numericType, ic, value);
                    }
                }
            }


        }


        String sqlType;
        for (int i = 0; i < colCount; i++) {
            String type = zalmerioTypes[i];
            sqlType = (String) masksMap.get(type);
            //if column is varchar, than get precision
            if ("string priority choice ip".indexOf(zalmerioTypes[i].toLowerCase()) != -1) {
                // Adds 30% headroom, capped at 255. A longest value of 40 characters gives
                // VARCHAR(52), and 200 characters gives 260, capped to VARCHAR(255). A type
                // missing from masksMap leaves a null entry.
                sqlType = sqlType + "(" + Math.min((int) (varCharPrecision[i] * 1.3), MAX_PRECISION) + ")";
            }
            //if column is numeric, than compute column type
            if (zalmerioTypes[i].equals("number"))
                sqlType = numericType[i];

            result[i] = sqlType;
        }


        return result;


    }

    //return lbm which use selected filter, and don't use proxy:
    private static LogBrowsingManager getNewLbm(LogBrowsingManager lbm) {
        LogBrowsingManager lbn = null;
        // If the lookup throws, the passed manager is reused. If it returns null, the next block
        // fails on it and the method returns null.
        String id = lbm.getId();
        try {
            lbn = SiteManagment.getInstance().getLogBrowserManager(id);
        } catch (Exception e) {
            if (lbn == null)
                lbn = lbm;
        }

        try {
            String fid = lbm.getFilterManager().getActiveFilterId();
            lbn.getFilterManager().setActiveFilterId(fid);
            // Turning the proxy off changes the returned manager, which is the passed one itself
            // when the lookup threw.
            lbn.setUsingProxy(false);
        } catch (Exception e) {
            return null;
        }

        return lbn;
    }

    /**
     * return zalmerio types for mask in log browsing manager
     *
     * @return mask array: first array rows is columns names,
     * second is zalmerio types
     */
    public static String[][] getColumnTypes(LogBrowsingManager lbm) {
        RecordMask masker = lbm.getRecordMask();
        int number = masker.getCulomnsNumber();
        String[][] zalmerioTypes = new String[2][number];


        for (int i = 0; i < number; i++) {
            // Each name gets a trailing underscore, so a column named Source yields Source_.
            zalmerioTypes[0][i] = masker.getMaskColumn(i).getName() + "_";
            zalmerioTypes[1][i] = masker.getMaskColumn(i).getType();
        }
        return zalmerioTypes;

    }

    private static void updatePrecision(int[] precisions, int index, String value) {
        int l = value.length();
        if (precisions[index] < l) {
            // The stored length is capped at 255 before the 1.3 factor is applied.
            precisions[index] = Math.min(l, MAX_PRECISION);
        }

    }

    private static void resetNumberValue(String[] numericType) {
        for (int i = 0; i < numericType.length; i++) {
            numericType[i] = "INTEGER";

        }
    }

    private static void updateNumericType(String[] numType, int index, String value) {
        if (value.indexOf('.') != -1) {
            numType[index] = "FLOAT";

        }

    }


    public static boolean matchTypes(String zalmerioType, String sqlType) {
        if (zalmerioType == null || zalmerioType.equals("") ||
                sqlType == null || sqlType.equals("")) {
            return false;
        }

        String sqlL = sqlType.toLowerCase();
        String zalmerioL = zalmerioType.toLowerCase();

        // For character types, any SQL type containing "char" fits, e.g. ("ip", "varchar(15)")
        // gives true. A date only fits an SQL type that is exactly date or timestamp, so
        // "datetime" gives false.
        if (("string priority choice ip".indexOf(zalmerioL) != -1) &&
                sqlL.indexOf("char") != -1) {
            return true;
        }
        if (zalmerioL.equals("number") && isSqlNumType(sqlType.toUpperCase())) {
            return true;
        }

        if (zalmerioL.equals("date") && (sqlL.equals("date") || sqlL.equals("timestamp"))) {
            return true;
        }

        return false;

    }

    private static boolean isSqlNumType(String sqlType) {
        String[] numTypes = new String[]{"DATE", "BIGINT", "DECIMAL", "INTEGER", "FLOAT", "DOUBLE",
                "TINYINT", "SMALLINT", "NUMERIC","LONG"};

        for (int i = 0; i < numTypes.length; i++) {
            // A substring test on the upper-cased type, so "NUMERIC(10,2)" matches. So does any
            // type containing one of these words, such as "DATETIME" through "DATE".
            if (sqlType.indexOf(numTypes[i]) != -1) {
                return true;
            }

        }
        return false;
    }
}
