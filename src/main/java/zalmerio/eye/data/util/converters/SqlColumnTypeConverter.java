/*
 * Translates integer column type codes through a from/to table read from ColumnType elements, and
 * returns codes that are not listed unchanged.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;

public class SqlColumnTypeConverter implements XmlCofingFile {

    public static final String SQL_COLUMN_TYPE_CONVERTER_TAG = "SqlColumnTypeConverter";


    public static final String COLUMN_TYPE_TAG = "ColumnType";
    final String FROM_ATT = "from";
    final String TO_ATT = "to";

    protected static final Logger log = Logger.getLogger(SqlColumnTypeConverter.class);
    private HashMap columnTypes = new HashMap();


    /**
 * returns converted column type for number
 * @param from - the origin column type
 * @return converted column type
 * if number hasn't another converted number returns passed number
 */
public int getColType(int from) {
    // E.g. after <ColumnType from="3" to="5"/>, getColType(3) returns 5 and getColType(7) returns
    // 7.
    Integer fromInt = new Integer(from);
    if (columnTypes.containsKey(fromInt)) {
        Integer to = (Integer) columnTypes.get(fromInt);
        if (to != null){
            return to.intValue();

        }
        return from;

    }


    return from;
}

    public void setConfiguration(Element elem) {
        if (elem == null)
            return;
        NodeList nl = elem.getElementsByTagName(COLUMN_TYPE_TAG);
        Element el = null;

        String from = null, to = null;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            from = el.getAttribute(FROM_ATT);
            to = el.getAttribute(TO_ATT);
            // Both attributes must parse as decimal integers. An empty or non-numeric value
            // throws, the pair is logged and skipped, and the loop goes on to the next entry. A
            // repeated from replaces the earlier mapping.
            try {
                Integer fromInt = Integer.valueOf(from);
                Integer toInt = Integer.valueOf(to);
                columnTypes.put(fromInt, toInt);
            } catch (Throwable e) {
                log.error("Failed to load column type converter (from: " + from + " to: " + to + ")", e);
            }
        }
    }

    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc) {
        return null;
    }

}
