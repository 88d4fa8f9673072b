/*
 * Groups log name patterns by their type and combines the tokens of one type's patterns into a log
 * name and host name for a query. Patterns are added by type in order, either directly or from
 * child elements of a configuration element, and are written back to XML the same way. For a
 * query, the list of the query's pattern type is walked in order: tokens containing "->" are moved
 * to the front as folder paths and other tokens are appended. The host name comes from the first
 * pattern that supplies one, or else from a pattern found by column name. Cloning gives the copy
 * its own lists and pattern objects.
 */
package zalmerio.eye.util.naming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * builds log names from lists of name patterns, grouped by pattern type
 *
 */
public class LogNameExtractor implements Cloneable {

	/**
	 * Pattern lists keyed by pattern type such as "logName" or "hostName"; list order is the order
	 * in which patterns were added, and it decides the token order in getLogName.
	 */
	protected HashMap<String, List<LogNamePattern>> logNamePatterns;
	/**
	 * Separator placed between tokens in getLogName, separate from the patterns' own
	 * logNameTokenSeparator.
	 */
	protected String nameTokensSep = " ";
	protected static final Logger log = Logger.getLogger(LogNameExtractor.class);	
	
	public static final String RECORD_LOG_NAME_EXTRACTOR_TAG = "RecordLogNameExtractor";
	/**
	 * Substituted when a pattern returns a wrapper with a null log name; a pattern that returns no
	 * wrapper adds nothing.
	 */
	public static final String EMPTY_NAME_TOKEN = "NA";

	public LogNameExtractor() {
		logNamePatterns = new HashMap<String, List<LogNamePattern>>();
	}
	
	/**
	 * name tokens may contain "->", meaning folder hierarchy. 
	 * such tokens are placed at the beginning of the log name
	 */
	public LogNameWrapper getLogName(LogNamingQuery query) {
		StringBuilder sb = new StringBuilder();
		String hostName = null;
		
		String columnName = null;
		
		String logNamePatternType = query.getLogNamePatternType();
		// Only the patterns of the query's one type take part; a type with no list yields an empty
		// log name.
		List<LogNamePattern> patternsList = this.logNamePatterns.get(logNamePatternType);
		
		if (patternsList != null) {
			for (int i = 0; i < patternsList.size(); i++) {
				LogNamePattern logNamePattern = patternsList.get(i);

				if (logNamePattern instanceof ColumnNamePattern) {
					// columnName ends as the column of the last column pattern in the list and is
					// used only for the host name fallback below.
					columnName = ((ColumnNamePattern)logNamePattern).getColumnName();
				}				
				
				LogNameWrapper logNameWrapper = logNamePattern.getNameTokenWrapper(query);
				
				if (logNameWrapper != null) {
					String nameToken = logNameWrapper.getLogName();
					if (hostName == null) {
						hostName = logNameWrapper.getHostName();
					}
					
					if (nameToken == null)
						nameToken = EMPTY_NAME_TOKEN;
					
					// A token containing "->" goes before everything built so far, so tokens "x"
					// then "a->b" give "a->b x"; when there are two such tokens, the later one
					// comes first.
					if (nameToken.indexOf("->") != -1) { //it is a folder path that should go in the beginning
						if (sb.length() > 0) {
							sb.insert(0, nameTokensSep);							
						}
						sb.insert(0, nameToken);
					} else if (nameToken.length() > 0) { //check for length there!
						
						// Empty tokens are skipped, so they add no extra separator.
						if (sb.length() > 0) {
							sb.append(nameTokensSep);							
						}
						sb.append(nameToken);
					}
				}
			}
		}
		
		String logName = sb.toString();
		
		// With no host name from the patterns, it is taken from the pattern bound to that column,
		// or to "Source Device" when the list had no column pattern; that lookup searches every
		// type and may still give null.
		if (hostName == null) {
			String colName = columnName != null ? columnName : "Source Device";
			hostName = getHostName(query, colName);
		}

		return new LogNameWrapper(logName, hostName);
	}
	
	
	/**
	 * obtain log name pattern by column name
	 */
	public LogNamePattern getLogNamePatternByColumnName(String columnName){
		// The map's iteration order is unspecified, so if several patterns share a column name,
		// which one is returned is not fixed.
		Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();		
		while(it.hasNext()) {
			List<LogNamePattern> patternsList = it.next();
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern logNamePattern = patternsList.get(i);
					if (logNamePattern instanceof ColumnNamePattern) {
						ColumnNamePattern columnNamePattern = (ColumnNamePattern)logNamePattern;
						String colName = columnNamePattern.getColumnName();
						if ((colName != null) && (colName.equals(columnName))) {
							return logNamePattern;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * obtain hostName token from the pattern of the given column
	 */
	public String getHostName(LogNamingQuery query, String colName) {
		LogNamePattern logNamePattern = getLogNamePatternByColumnName(colName);
		if (logNamePattern != null) {
			// Uses that pattern's plain name token as the host name, whatever that pattern's type.
			return logNamePattern.getNameToken(query);
		}
		return null;
	}	
	
	
	/**
	 * add a new log naming pattern
	 * @param logNamePattern - log naming pattern
	 */
	public void addLogNamePattern(LogNamePattern logNamePattern){		
		// The type must already be set because it selects the list, which is why setCofiguration
		// configures each pattern before adding it.
		String type = logNamePattern.getType();
		List<LogNamePattern> patternsList = logNamePatterns.get(type); 
		if (patternsList == null) {
			patternsList = new ArrayList<LogNamePattern>();
			logNamePatterns.put(type, patternsList);
		}
		patternsList.add(logNamePattern);
	}


	/**
	 * initialize data from configuration element
	 * @param elem element
	 */
	public void setCofiguration(Element elem) {		
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, LogNamePattern.LOG_NAME_PATTERN_TAG);
		
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Element e = list.get(i);
				// Elements that do not produce a LogNamePattern are skipped without error.
				Object o = Configurator.createInstance(e);
				if ((o != null) && (o instanceof LogNamePattern)) {
					LogNamePattern logNamePattern = (LogNamePattern)o;
					logNamePattern.setConfiguration(e);
					addLogNamePattern(logNamePattern);
				}
			}
		}
		
	}

	
	/**
	 * get configuration element
	 * @param doc document
	 * @return configuration element
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(RECORD_LOG_NAME_EXTRACTOR_TAG);
		
		// Lists come out in map order, so patterns of different types have no fixed order; the
		// order within each type is kept, which preserves getLogName's token order after
		// reloading.
		Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();		
		while(it.hasNext()) {
			List<LogNamePattern> patternsList = it.next();
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern logNamePattern = patternsList.get(i);
					
					Element e = logNamePattern.getConfiguration(doc);
					if (e != null) {
						elem.appendChild(e);
					}
				}
			}
		}
		return elem;
	}
	
	
	
	/**
	 * true if it has log path pattern
	 */
	public boolean hasLogPathInfo() {
		Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();		
		while(it.hasNext()) {
			List<LogNamePattern> patternsList = it.next();
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern logNamePattern = patternsList.get(i);
					if (logNamePattern.hasLogPathInfo()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * get fixed name pattern, or null if none.
	 */
	public FixedNamePattern getFixedLogNamePattern() {
		// Returns the first match in unspecified map order.
		Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();
		while(it.hasNext()) {
			List<LogNamePattern> patternsList = it.next();
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern logNamePattern = patternsList.get(i);

					if (logNamePattern instanceof FixedNamePattern)
						return (FixedNamePattern) logNamePattern;
					
				}
			}
		}		
		return null;
	}
	
	@Override
	public Object clone() {
		LogNameExtractor result = null;
		 try {
			 result = (LogNameExtractor) super.clone();
			 // Fresh lists per type keep the original order, so the clone builds names the same
			 // way; a null list is left out of the copy.
			 HashMap<String, List<LogNamePattern>> map = new HashMap<String, List<LogNamePattern>>();
			 
			 if (logNamePatterns != null) {
				 Iterator<Map.Entry<String, List<LogNamePattern>>> it = logNamePatterns.entrySet().iterator();
				 while(it.hasNext()) {
					 Map.Entry<String, List<LogNamePattern>> entry = it.next();
					 String key = entry.getKey();
					 List<LogNamePattern> patternsList = entry.getValue();					 
					 if (patternsList != null) {
						 List<LogNamePattern> list = new ArrayList<LogNamePattern>();
						 map.put(key, list);
						 
						 for (int i = 0; i < patternsList.size(); i++) {
							 LogNamePattern logNamePattern = patternsList.get(i);
							 logNamePattern = (LogNamePattern) logNamePattern.clone();
							 list.add(logNamePattern);
						 }						 				 
					 }
				 }
			 }
			 
			 result.logNamePatterns = map;
			 //the patterns are not shared and must always be cloned
		 } catch(CloneNotSupportedException e) {
			 // On failure the error is logged and null is returned.
			 log.error("Failed to clone log name extractor", e);
		 }
		 return result;
	}

	public List<LogNamePattern> getLogNamePatternsList(String type) {
		if (logNamePatterns != null)
			return logNamePatterns.get(type);
		return null;
	}
	
	public HashMap<String, List<LogNamePattern>> getLogNamePatterns() {
		// Returns the live map, so changes made through it affect this extractor directly.
		return logNamePatterns;
	}

	public void setLogNamePatterns(HashMap<String, List<LogNamePattern>> logNamePatterns) {
		// Stores the given map itself, without copying it.
		this.logNamePatterns = logNamePatterns;
	}
	
	
}
