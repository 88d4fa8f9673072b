/*
 * Holds keyed SQL statement texts, a pattern for temporary table names and a flag for
 * schema-qualified table names, all read from one XML element. Each StatmentsConverter child
 * becomes a StatmentConverter stored under its key attribute. Lookups hand out copies of the
 * stored entries, so callers can change key, value or separator on what they get without touching
 * the map. One statement text may hold several SQL statements, split on its own separator.
 * setConfiguration can be called more than once: entries with an existing key replace earlier
 * ones, and the others accumulate.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SqlStatmentsConverter implements XmlCofingFile {

    public static final String STATEMENT_CONVERTER_TAG = "StatmentsConverter";
    public static final String SQL_STATEMENT_CONVERTER_TAG = "SqlStatmentsConverter";

    public static final String SQL_TEMP_TABLE_NAME_CONVERTER_TAG = "SqlTempTableNameConverter";

    public static final String GENERAL_INFO_TAG = "GeneralInfo";
    public final String SQL_SEPARATOR_ATT = "sqlSeparator";
    public static final String KEY_ATT = "key";

    public static final String USE_SCHEMA_IN_TABLE_NAME_TAG = "useSchemaInTableName";

    public static final String CREATE_TABLE_KEY = "createTable";
    public static final String CREATE_TEMP_TABLE_KEY = "createTempTable";
    public static final String DROP_TABLE_KEY = "dropTable";
    public static final String DROP_TEMP_TABLE_KEY = "dropTempTable";
    public static final String GET_USER_TABLES_KEY = "getUserTables";
    public static final String GENERAL_SELECT_KEY = "generalSelect";
    public static final String TABLE_ROWS_COUNT_KEY = "tableRowsCount";

    public static final String TOPN_KEY = "topN";


    public static final String TABLE_NAME_PARAMETER = "[TABLE_NAME]";
    public static final String DATA_PARAMETER = "[DATA]";

    /**
     * map for key --to--> Statment converter
     */
    protected HashMap statmentsMap = new HashMap();

    /**
     * temp table name pattern, e.g.
     * <p/>
     * ##[TABLE_NAME]_temp
     * @see #TABLE_NAME_PARAMETER
     */
    protected String tempTableName = null;

    protected transient Logger log = Logger.getLogger(getClass());

    /**
     * Stays true unless a GeneralInfo element sets it otherwise.
     */
    protected boolean useSchemaInTableName = true;

    public void setConfiguration(Element elem) {

        List list = XMLUtil.getChildsElementsByTagName(elem, STATEMENT_CONVERTER_TAG);

        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);

            String key = e.getAttribute(KEY_ATT);
            // The separator defaults to ";" when the attribute is absent, and the statement text
            // is trimmed before it is stored.
            String sqlSeparator = XMLUtil.getAttribute(e, SQL_SEPARATOR_ATT, ";");
            String value = XMLUtil.getElementData(e).trim();
            statmentsMap.put(key, new StatmentConverter(key,value,sqlSeparator));
        }

        // A blank element keeps the pattern from an earlier call, or null. While the pattern is
        // null, convertTempTable returns names unchanged.
        Element e = XMLUtil.getFirstElementByTagName(elem, SQL_TEMP_TABLE_NAME_CONVERTER_TAG);
        if (e != null) {
            String value = XMLUtil.getElementData(e).trim();
            if (value.length() > 0) {
                tempTableName = value;

            }
        }


        final Element generalInfoElement = XMLUtil.getElementByTagName(elem, GENERAL_INFO_TAG);
        if (generalInfoElement != null) {
            // A GeneralInfo element without the attribute resets the flag to true.
            setUseSchemaInTableName(XMLUtil.getAttribute(generalInfoElement,USE_SCHEMA_IN_TABLE_NAME_TAG, true));
        }
    }

    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc) {
        return null;
    }

    /**
     * A statement text with its key and the separator used to cut it into single statements. The
     * fields are public and are copied by the field-by-field Object.clone.
     */
    public class StatmentConverter implements Cloneable {

        public String key;
        public String value;
        public String sqlSeparator;

        public StatmentConverter(String key, String value, String sqlSeparator) {
            this.key = key;
            this.value = value;
            this.sqlSeparator = sqlSeparator;
        }

        /**
         * Builds a converter with no key and ";" as its separator.
         */
        public StatmentConverter(String value) {
            this(null, value, ";");
        }


        public String[] getStametnts() {
            return ZalmerioUtil.split(value, sqlSeparator);
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    public StatmentConverter getStatmentConverter(String key) {

        try {
            StatmentConverter stmtConv = (StatmentConverter) statmentsMap.get(key);
            if (stmtConv == null) {
                return null;
            }
            // StatmentConverter implements Cloneable, so Object.clone does not throw here; the
            // catch only satisfies the checked exception. An unknown key gives null.
            return (StatmentConverter) stmtConv.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to get statment converter " + key, e);
        }
        return null;

    }

    /**
     * returns Sql statments for key
     * @param key
     * @return
     */
    public String getSqlStatment(String key) {
        StatmentConverter conv = getStatmentConverter(key);
        if (conv == null) {
            return null;
        }
        // Returns the whole text with separators included, or null for an unknown key.
        return conv.value;
    }

     /**
     * returns Sql statments for key
     * @param key
     * @return array of splitted SQLs
     */
    public String[] getSqlStatments(String key) {
        StatmentConverter conv = getStatmentConverter(key);
        // Splits the same way as StatmentConverter.getStametnts, using the entry's own separator.
        return ZalmerioUtil.split(conv.value, conv.sqlSeparator);
    }

    /**
     * returns Sql statments for key, the value is not used
     * @param key
     * @param value
     * @return array of splitted SQLs, empty if the key is unknown
     */
    public String[] getSqlStatments(String key, String value) {
        StatmentConverter conv = getStatmentConverter(key);
        if (conv != null) {
            return conv.getStametnts();

        }
        return new String[0];
    }

    /**
     * creates statment converter, not associated with a key
     *
     * @param value
     * @return
     */
    public StatmentConverter createStatmentConverter(final String value) {
        // The result is not stored in the map, so it cannot be fetched later by key.
        return  new StatmentConverter(value);
    }

    /**
     * truns [TABLE_NAME] <br>
     * to conveted table name,
     * @param tableName
     * @return
     */
    public String convertTempTable(String tableName) {
        // With no configured pattern, or for a null name, the name is returned unchanged.
        // Otherwise the pattern, the [TABLE_NAME] placeholder and the name are passed to
        // ZalmerioUtil.replaceAll.
        if (tempTableName == null || tableName == null) {
            return tableName;
        }
        return ZalmerioUtil.replaceAll(tempTableName, TABLE_NAME_PARAMETER, tableName);
    }


    public boolean isUseSchemaInTableName() {
        return useSchemaInTableName;

    }

    public void setUseSchemaInTableName(boolean useSchemaInTableName) {

        this.useSchemaInTableName = useSchemaInTableName;
    }

}
