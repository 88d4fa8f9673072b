package zalmerio.eye.data.source;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;

/**
 * This class reference one or more records by storing their location.
 * Usually this class is subclassd to hold the data-source specific properties.
 * See {@link zalmerio.eye.data.log.files.FileDataReference}.
 *
 */
public class DataReference implements Serializable {
	
	/**
	 * Keys take the form class name, then parameters joined by "*;*".
	 */
	private static final long serialVersionUID = 3497640009130660594L;

	private static final Logger staticLog = Logger.getLogger(DataReference.class);
	
	protected static Logger log = Logger.getLogger(DataReference.class);
	
	protected static final String SEPERATED_PARAMETERS = "*;*";
	
	/**
	 * Indicates if this reference reference to the start of a record.
	 */
	protected boolean isStartOfRecord = false;
	
	/**
	 * Return a key for this DataReference. It is useful to store the key 
	 * and free the DataReference object in order to remove the
	 * stored data-source data, or to disconnect with another data sources.
	 * @see createInstanceFromKey
	 * @return
	 */
	public String getKey() {
		StringBuffer result = new StringBuffer();
		result.append(getInstanceName());
		addParameterToKey(result, getKeyParameters());
		return result.toString();
	}
	
	/**
	 * Restore this DataReference according to key. The key is the same
	 * string returned by getKey().
	 * @param key
	 */
	public void initFromKey(String key) {
		// StringTokenizer treats each of '*' and ';' as a delimiter, not the three-character
		// sequence, and skips empty tokens, so parameters must not contain either character.
		initFromKey(new StringTokenizer(key, SEPERATED_PARAMETERS));
	}
	
	public void initFromKey(StringTokenizer tokens) {}
	
	/**
	 * Return <code>true</code> if the version of the data represents
	 * by this DataReference match the version of the data in the LogInfo.
	 * If false is returned than {@link DataSource#metaDataMatches} is invoked
	 * in order to determine if the data didn't change
	 * @return
	 */
	public boolean dataVersionMatch(LogInfo logInfo) {
		return true;
	}
	
	/**
	 * Given a key, create the DataReference object that was used to 
	 * produce the key by using getKey(), and restore the DataReference.
	 * 
	 * @param key
	 * @return
	 */
	static public DataReference createInstanceFromKey(String key) {
		// Any failure while parsing or building is logged, and null is returned instead of an
		// exception.
		try {
		StringTokenizer tokens = new StringTokenizer(key, SEPERATED_PARAMETERS);
		return createInstanceFromKey(tokens);
		} catch (Exception e) {
			staticLog.error("Failed when createInstanceFromKey for key " + key, e);
			return null;
		}
	}
	
	static  public DataReference createInstanceFromKey(StringTokenizer tokens) {
		// The first token names the class; the remaining tokens are passed to initFromKey.
		String className = tokens.nextToken();
		if (className.trim().length() == 0) return null;
		DataReference ref = null;
		// The two built-in reference types are matched by name; any other name is resolved through
		// the "DATA_REFERENCE" class resource key.
		if (className.endsWith("StoreFileDataReference")) {
			ref = new StoreFileDataReference();
		} else 
		if (className.equals("LogFileDataRef")) {
			ref = new FileDataReference();
		} else {				
			ref = (DataReference)Configuration.getInstance().getClassResourceManager().createObjectByKey(
					"DATA_REFERENCE",
					className);
		}
		
		if (ref != null) {
			ref.initFromKey(tokens);
		}
		return ref;
	}
	
	protected String getInstanceName() {
		return getClass().getName();
	}
	
	protected String getKeyParameters() {
		return "";
	}
	
	protected String getSeperator() {
		return SEPERATED_PARAMETERS;
	}
	
	protected void addParameterToKey(StringBuffer key, String param) {
		// Null or empty parameters are skipped, so they add no separator.
		if ((param != null) && (param.length() > 0)) {
			if (key.length() > 0) {
				key.append(getSeperator());
			}
			key.append(param);
		}
	}
	
	public String toString() {
		return getKey();
	}
	
	/**
	 * Two references are equal when their keys are equal. hashCode is not overridden to match.
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof DataReference) {
			String key = getKey();
			String key1 = ((DataReference)obj).getKey();
			if ((key != null) && (key1 != null)) {
				return key.equals(key1);
			}		
		}
		return false;
	}
	
	public boolean isStartOfRecordDataReference() {
		return isStartOfRecord;
	}

	public void setStartOfRecordDataReference(boolean isStartOfRecord) {
		this.isStartOfRecord = isStartOfRecord;
	}	
	

}
