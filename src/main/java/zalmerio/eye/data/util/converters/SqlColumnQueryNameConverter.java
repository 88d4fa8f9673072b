/*
 * Maps mask column names to the names used in SQL queries and rewrites text through configured
 * replacement tables, all read from one XML element. setConfiguration fills three tables from the
 * Column, SpecialChars and CreateChars entries. getQueryColName reads the first table, and
 * replaceSpecialChars applies either of the other two, chosen by its flag. The tables start empty,
 * so before configuration names and strings pass through unchanged.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;

/**
 *  class for converting
 * zalmerio mask column name to some name usen in sql query
 */
public class SqlColumnQueryNameConverter implements XmlCofingFile {

    public static final String SQL_COLUMN_QUERY_NAME_CONVERTER_TAG = "SqlColumnQueryNameConverter";
    public static final String COLUMN_TAG = "Column";
    public static final String SPECIAL_CHARS_TAG = "SpecialChars";
    public static final String CREATE_CHARS_TAG = "CreateChars";
    final String FROM_ATT = "from";
    final String TO_ATT = "to";

    private HashMap columnNames = new HashMap();
    private HashMap specialChars = new HashMap();
    private HashMap createChars = new HashMap();

    /**
     * returns converted column name for passed name
     * @param from - the origin column name
     * @return converted column name, od passed column name
     * hasn't another name
     */
    public String getQueryColName(String from) {
        // The lookup ignores case because keys are stored lower-cased; e.g. with Column
        // from="System_ID" to="SystemID", both "system_id" and "SYSTEM_ID" give "SystemID". from
        // must not be null.
        if (columnNames.containsKey(from.toLowerCase()))
            return (String) columnNames.get(from.toLowerCase());
        // A name with no mapping is returned as passed, keeping its original case.
        return from;
    }

    public String replaceSpecialChars(String string) {
        return replaceSpecialChars(string, false);
    }

    /**
     * create true selects the CreateChars table, false the SpecialChars table.
     */
    public String replaceSpecialChars(String string, boolean create) {
        HashMap map;
        if (create == false)
            map = this.specialChars;
        else
            map = this.createChars;

        // Each key is applied in turn to the result of the previous replacement, in HashMap order,
        // which is unspecified. Each key goes to String.replaceAll, so it is read as a regular
        // expression and its value as a replacement string.
        Iterator it = map.keySet().iterator();
        String s = string;
        String key = "";
        while (it.hasNext()) {
            key = (String) it.next();
            s = s.replaceAll(key, (String) map.get(key));
        }
        return s;
    }
    /*
         <SqlColumnQueryNameConverter>
              <Column from="zalmerio_number_2"  to="Source"/>
                  <Column from="System_ID"  to="SystemID"/>
                  <SpecialChars from="*"  to="x"/>
                  <CreateChars from="-"  to="_"/>
              </SqlColumnQueryNameConverter>
         */

    public void setConfiguration(org.w3c.dom.Element elem) {
        if (elem == null)
            return;

        // getElementsByTagName finds matching elements at any depth below elem. Keys are
        // lower-cased, so a later entry whose from differs only by case replaces an earlier one.
        // Repeated calls add to the tables without clearing them.
        NodeList nl = elem.getElementsByTagName(COLUMN_TAG);
        Element el = null;
        String from = "", to = "";
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            from = el.getAttribute(FROM_ATT);
            to = el.getAttribute(TO_ATT);

            columnNames.put(from.toLowerCase(), to);
        }

        nl = elem.getElementsByTagName(SPECIAL_CHARS_TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            from = el.getAttribute(FROM_ATT);
            to = el.getAttribute(TO_ATT);

            specialChars.put(from.toLowerCase(), to);
        }

        nl = elem.getElementsByTagName(CREATE_CHARS_TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            from = el.getAttribute(FROM_ATT);
            to = el.getAttribute(TO_ATT);

            createChars.put(from.toLowerCase(), to);
        }
    }
    /**
     * Returns null; the tables are not written back to XML.
     */
    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc) {
        return null;
    }



}
