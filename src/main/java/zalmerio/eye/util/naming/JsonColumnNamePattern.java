/*
 * Derives a log name, and possibly a host name, from one record column whose formatted value is a
 * JSON string. A key specification such as "app,env->svc" is parsed into an array of JsonKeyInfo
 * levels. Each level is either one key or a tree of children joined by AND (",") or OR (";"). At
 * naming time the column text is parsed, each level resolves a value from the JSON object, and the
 * non-empty level values are joined with "->" into a folder-like path. The first host name that
 * any level supplies, from a key ending in "*", travels with the result in a LogNameWrapper, and
 * the key specification is written to and read from the "jsonKeys" XML attribute.
 */
package zalmerio.eye.util.naming;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * json format message of the column is parsed to a json obj and 
 * values of each given key are concatenated to generate a folder path for a given record
 *
 */
public class JsonColumnNamePattern extends ColumnNamePattern {

	/**
	 * Name of the XML attribute that holds the key specification; setConfiguration reads it and
	 * getConfiguration writes it.
	 */
	public static final String JSON_KEYS_ATT = "jsonKeys";
	/**
	 * Operator for a JsonKeyInfo with children: AND joins every non-empty child value, and OR
	 * keeps only the first non-empty one.
	 */
	public static final int KEYS_AND_OP = 1;
	public static final int KEYS_OR_OP = 2;
	// json format message of the column is parsed to a json obj and values of each given key are concatenated to generate a folder path for a given record
	protected JsonKeyInfo[] jsonKeyInfos = null;
	
	/**
	 * Created on the first naming call rather than at construction.
	 */
	protected JSONParser jsonParser;

	
	/**
	 * get log name for record, extracting from json message string column.
	 */
	@Override
	protected String getNameToken(LogNamingQuery query) {
		// Returns only the log name from the wrapper, so any host name found by a "*" key is
		// dropped here.
		LogNameWrapper logNameWrapper = getNameTokenWrapper(query);
		if (logNameWrapper != null)
			return logNameWrapper.getLogName();
		return null;		
	}

	@Override
	protected LogNameWrapper getNameTokenWrapper(LogNamingQuery query) {
		// With no parsed key levels there is nothing to extract, so no token is produced.
		if ((jsonKeyInfos == null) || (jsonKeyInfos.length == 0)) //empty or no columns ref.
			return null;

		zalmerio.eye.data.Record record = query != null ? query.getRecord() : null;
		if (record == null)
			return null;

		if (jsonParser == null) {			
			jsonParser = new JSONParser();
		}

		// columnIndex and recordMask come from the inherited column pattern; an index past the
		// record's size yields null rather than an exception.
		if (columnIndex < record.getSize()) {
			Object value = record.getFieldAt(columnIndex);		
			
			// The raw field is first passed through the column's mask formatter, and only a String
			// result is parsed as JSON; any other result yields null.
			Object obj = recordMask.getMaskColumn(columnIndex).format(value);
			if ((obj != null) && (obj instanceof String)) {
				String logName = null;
				String hostName =  null;
				StringBuilder sb = new StringBuilder();
				JSONObject jsonObj = null;
				
				try {					
					// The cast expects a JSON object; a parse error or a top-level array ends in
					// the catch below, which logs the error and returns null.
					jsonObj = (JSONObject)jsonParser.parse((String)obj);
					for (int i = 0; i < jsonKeyInfos.length; i++) {
						JsonKeyInfo jsonKeyInfo = jsonKeyInfos[i];
						LogNameWrapper logNameTokenWrapper = jsonKeyInfo.getLogNameWrapper(jsonObj);
						if (logNameTokenWrapper != null) {
							String logNameToken = logNameTokenWrapper.getLogName();
							// The first level that supplies a host name wins, and host names from
							// later levels are ignored.
							if (hostName == null)
								hostName = logNameTokenWrapper.getHostName();
							if (logNameToken != null) {
								// Level values are joined with "->", so levels "app" and "svc"
								// over {"app":"a","svc":"s"} give "a->s"; a level whose key is
								// missing is skipped rather than left as an empty slot.
								if (sb.length() > 0)
									sb.append("->");
								sb.append(logNameToken);
							}
						}
					}

					// If no level produced a value the result is null, even when a host name was
					// found.
					logName = sb.toString();
					if (logName.length() == 0)
						return null;
					
					return new LogNameWrapper(logName, hostName);
					
				} catch(Exception e){
					log.error("Failed to parse message string " + obj, e);
				}				
			}
		}
		
		return null;		
	}

	/**
	 * Replaces the current levels; a null or empty string clears them to null.
	 */
	public void setJsonKeys(String jsonKeysList) {
		this.jsonKeyInfos = parseJsonKeysList(jsonKeysList);
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		String jsonKeysList = XMLUtil.getAttribute(elem, JSON_KEYS_ATT, null);
		this.jsonKeyInfos = parseJsonKeysList(jsonKeysList);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		//jsonKeyInfos
		if ((this.jsonKeyInfos != null) && (this.jsonKeyInfos.length > 0)) {
			// Written in the same "->", "," and ";" syntax that parseJsonKeysList reads.
			String jsonKeysList = getJsonKeysString();			
			elem.setAttribute(JSON_KEYS_ATT, jsonKeysList);
		}

		return elem;
	}

	public String getJsonKeysString() {
		StringBuilder sb = new StringBuilder();
		// Expects jsonKeyInfos to be non-null; getConfiguration calls this only after checking
		// that.
		for (int i = 0; i < jsonKeyInfos.length; i++) {
			if (sb.length() > 0)
				sb.append("->");
			sb.append(jsonKeyInfos[i].format());			
		}
			
		return sb.toString();
	}
	
	//levels separated by "->"; within a level "," joins keys, ";" takes the first key with a value
	protected JsonKeyInfo[] parseJsonKeysList(String jsonKeysList) {
		if ((jsonKeysList != null) && (jsonKeysList.length() > 0)) {
			List<JsonKeyInfo> list = new ArrayList<JsonKeyInfo>();
			// Each "->" segment becomes one level, so "app,env->svc" yields the two levels
			// "app,env" and "svc".
			String[] jsonKeys = ZalmerioUtil.split(jsonKeysList, "->");
			for (int i = 0; i < jsonKeys.length; i++) {
				String jsonKey = jsonKeys[i];
				JsonKeyInfo jsonKeyInfo = new JsonKeyInfo();
				// Every level except the last is marked as a folder level.
				jsonKeyInfo.isFolder = i < jsonKeys.length - 1;
				jsonKeyInfo.parse(jsonKey);
				list.add(jsonKeyInfo);
			}
			return list.toArray(new JsonKeyInfo[list.size()]);
		}
		return null;
	}
	
	/**
	 * One node of a key tree: a leaf holds a JSON key, and an inner node holds children plus an
	 * operator; after parse of a non-empty string exactly one of key and children is set.
	 */
	class JsonKeyInfo {
		String key;
		JsonKeyInfo[] children;
		boolean isFolder = false;
		int keysOperator = KEYS_AND_OP;
		
		protected String format() {
			if ((children != null) && (children.length > 0)) {
				StringBuilder sb = new StringBuilder();
				// Rebuilds the text form recursively, so an AND group whose second child is an OR
				// group prints as "a,b;c".
				String op = keysOperator == KEYS_AND_OP ? "," : ";";
				for (int i = 0; i < this.children.length; i++) {
					String v = this.children[i].format();
					if (sb.length() > 0)
						sb.append(op);
					sb.append(v);
				}
				return sb.toString();
			} else {
				return key;
			}
		}
		
		protected LogNameWrapper getLogNameWrapper(JSONObject jsonObj) {
			String keyToUse = key;
			boolean isHostKey = false;
			String hostName = null;
					
			//a key ending with "*" also provides the host name
			if (keyToUse != null) {
				// A trailing "*" is stripped before the lookup and makes the value the host name
				// too; "host*" over {"host":"web1"} gives log name "web1" and host name "web1".
				if (keyToUse.endsWith("*")) {
					keyToUse = keyToUse.substring(0, keyToUse.length() - 1);	
					isHostKey = true;
				}
			}
			
			// An inner node returns a wrapper even when no child matched, with a null log name
			// that callers skip.
			if ((children != null) && (children.length > 0)) { //get children							
				String logName = null;
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < children.length; i++) {
					LogNameWrapper cWrapper = children[i].getLogNameWrapper(jsonObj);
					if (cWrapper != null) {
						String v = cWrapper.getLogName();
						if (hostName == null)
							hostName = cWrapper.getHostName();

						// AND values are joined with the configured logNameTokenSeparator (default
						// " "), so "app,env" over {"app":"a","env":"prod"} gives "a prod".
						if (keysOperator == KEYS_AND_OP) {
							if ((v != null) && (v.length() > 0)) {
								if (sb.length() > 0) {
									sb.append(logNameTokenSeparator); //separate different log names
								}								
								sb.append(v);
							}
						} else {
							// OR stops at the first child with a non-empty value, so "host;ip"
							// uses ip only when host is absent or empty.
							if ((v != null) && (v.length() > 0)) { //disjuncture, stop at first non empty value
								logName = v;
								break;
							}
						}
						
						// In AND mode logName tracks the joined text so far; in OR mode sb stays
						// empty, so the value chosen above is kept.
						if (sb.length() > 0) {
							logName = sb.toString();
						}
					}						
				}

				if (logName == null) {
					String childKeyToUse = this.children[0].key;
					if (childKeyToUse != null) {
						if (childKeyToUse.endsWith("*")) {
							childKeyToUse = childKeyToUse.substring(0, childKeyToUse.length() - 1);	
						}
					}					
				}
				
				return new LogNameWrapper(logName, hostName);
			} else {
				// Only string values count; numbers, booleans, nested objects or a missing key
				// give null.
				Object obj = jsonObj.get(keyToUse);
				if ((obj != null) && (obj instanceof String)) {
					String logNameToken = (String) obj;	
					if (isHostKey) {
						return new LogNameWrapper(logNameToken, logNameToken);
					} else {
						return new LogNameWrapper(logNameToken);
					}
					
				}
				return null;
			}
		}
		
		protected void parse(String jsonKey) {
			if ((jsonKey != null) && (jsonKey.length() > 0)) {

				//check if multiple keys
				String[] jsonConjunctionKeys = jsonKey.split(",");
				// Commas are tested before semicolons, so "," is always the outer operator:
				// "a;b,c" becomes an AND of the OR group "a;b" and the key "c", each parsed by
				// recursion.
				if (jsonConjunctionKeys.length > 1) {
					List<JsonKeyInfo> list = new ArrayList<JsonKeyInfo>();
					for (int i = 0; i < jsonConjunctionKeys.length; i++) {
						JsonKeyInfo child = new JsonKeyInfo();
						String jsonConjunctionKey = jsonConjunctionKeys[i];
						child.parse(jsonConjunctionKey);							
						list.add(child);
					}
					this.children = list.toArray(new JsonKeyInfo[list.size()]);
					this.keysOperator = KEYS_AND_OP;				
				} else {
					String[] jsonDisjunctionKeys = jsonKey.split(";");
					if (jsonDisjunctionKeys.length > 1) {
						List<JsonKeyInfo> list = new ArrayList<JsonKeyInfo>();
						for (int i = 0; i < jsonDisjunctionKeys.length; i++) {
							JsonKeyInfo child = new JsonKeyInfo();
							String jsonDisjunctionKey = jsonDisjunctionKeys[i];
							child.parse(jsonDisjunctionKey);							
							list.add(child);
						}
						this.children = list.toArray(new JsonKeyInfo[list.size()]);
						this.keysOperator = KEYS_OR_OP;
					} else {									
						// A piece with neither separator becomes a leaf key, kept with any
						// trailing "*".
						this.key = jsonKey;
					}
				}
			}
		}
	}
	
	@Override
	public boolean hasLogPathInfo() {	
		// Any configured key specification counts as log path information.
		if ((this.jsonKeyInfos != null) && (this.jsonKeyInfos.length > 0))
			return true;
		return false;
	}
	
	public JsonKeyInfo[] getJsonKeyInfos() {
		return jsonKeyInfos;
	}

	/**
	 * @param jsonKeyInfos the jsonKeyInfos to set
	 */
	public void setJsonKeyInfos(JsonKeyInfo[] jsonKeyInfos) {
		this.jsonKeyInfos = jsonKeyInfos;
	}
	
	@Override
	public Object clone() {
		JsonColumnNamePattern result = null;
		try {
			result = (JsonColumnNamePattern)super.clone();
			if (result != null) {
				// Clearing the parser makes the clone create its own on first use instead of
				// reusing this one's.
				result.jsonParser = null;
			}
		} catch (Exception e) {
			// On failure the error is logged and null is returned.
			log.error("Failed to clone json column name pattern", e);
		}
		
		return result;
	}
}
