/*
 * Rewrites column names and characters for SQL using three maps loaded from XML. Column mappings
 * are looked up case-insensitively. Special-character and create-character rules are applied as
 * regex replacements in sequence over a token.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;

public class SqlColumnNameConverter implements XmlCofingFile {
    
    public static final String SQL_COLUMN_NAME_CONVERTER_TAG = "SqlColumnNameConverter";
    public static final String COLUMN_TAG = "Column";
    public static final String SPECIAL_CHARS_TAG = "SpecialChars";
    public static final String CREATE_CHARS_TAG = "CreateChars";
    
    final String FROM_ATT = "from";
    final String TO_ATT = "to";
    
    private HashMap columnNames = new HashMap();
    private HashMap specialChars = new HashMap();
    private HashMap createChars = new HashMap();

    public SqlColumnNameConverter() {
	super();
    }
    
    /**
     * Lower-cases the name for lookup, so "Time" and "TIME" map alike. An unmapped name is
     * returned unchanged, and from must be non-null.
     */
    public String getDBColName(String from) {
	if (columnNames.containsKey(from.toLowerCase())) {
	    return (String) columnNames.get(from.toLowerCase());
	}
	
	return from;
    }
    
    public String replaceSpecialChars(String token) {
	return replaceSpecialChars(token, false);
    }
    
    /**
     * Each key is a regular expression for replaceAll, and $ or \ in a replacement have special
     * meaning. Because HashMap order is unspecified, overlapping rules may apply in any order.
     */
    public String replaceSpecialChars(String token, boolean create) {
	HashMap map;
	if (!create) {
	    map = specialChars;
	} else  {
	    map = createChars;
	}
	
	Iterator it = map.keySet().iterator();
	String result = token;
	String s = "";
	
	while(it.hasNext()) {
	    s = (String) it.next();
	    result = result.replaceAll(s, (String) map.get(s));
	}
	
	return result;
	
    }

    public void setConfiguration(Element elem) {
	// With a null element, all maps stay empty and every lookup returns its input unchanged.
	if (elem == null) {
	    return;
	}
	
	// getElementsByTagName matches all descendants, not only direct children. A repeated from
	// value keeps the last to value.
	NodeList nl = elem.getElementsByTagName(COLUMN_TAG);
	Element el = null;
	String from = "";
	String to = "";
	
	for(int i =0; i<nl.getLength(); i++) {
	    el = (Element)nl.item(i);
	    from = el.getAttribute(FROM_ATT);
	    to = el.getAttribute(TO_ATT);
	    
	    columnNames.put(from.toLowerCase(), to);
	}
	
	nl = elem.getElementsByTagName(SPECIAL_CHARS_TAG);
	
	for(int i =0; i<nl.getLength(); i++) {
	    el = (Element)nl.item(i);
	    from = el.getAttribute(FROM_ATT);
	    to = el.getAttribute(TO_ATT);
	    
	    specialChars.put(from.toLowerCase(), to);
	}
	
	
	nl = elem.getElementsByTagName(CREATE_CHARS_TAG);
	for(int i =0; i<nl.getLength(); i++) {
	    el = (Element)nl.item(i);
	    from = el.getAttribute(FROM_ATT);
	    to = el.getAttribute(TO_ATT);
	    
	    createChars.put(from.toLowerCase(), to);
	}
	
    }

    public Element getConfiguration(Document doc) {
	return null;
    }

}
