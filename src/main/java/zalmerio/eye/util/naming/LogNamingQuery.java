package zalmerio.eye.util.naming;

import java.util.HashSet;
import java.util.Set;

public class LogNamingQuery {
	protected zalmerio.eye.data.Record record;
	/**
	 * The pattern group used by LogNameExtractor.getLogName; defaults to the log name type.
	 */
	protected String logNamePatternType = LogNamePattern.TYPE_LOG_NAME;
	protected Set<String> logNamePatternTypes = null;
	
	/**
	 * Pattern types that contribute to the log name, host name and log path.
	 */
	public static final Set<String> LOG_NAME_PATTERN_TYPES = new HashSet<String>(); 
	static {
		LOG_NAME_PATTERN_TYPES.add(LogNamePattern.TYPE_LOG_NAME);
		LOG_NAME_PATTERN_TYPES.add(LogNamePattern.TYPE_HOST_NAME);
		LOG_NAME_PATTERN_TYPES.add(LogNamePattern.TYPE_LOG_PATH);
	}
	
	public static final Set<String> LOG_TYPE_PATTERN_TYPES = new HashSet<String>(); 
	static {
		LOG_TYPE_PATTERN_TYPES.add(LogNamePattern.TYPE_LOG_TYPE);
	}
	

	public static final Set<String> LOG_TYPE_MESSAGE_TYPES = new HashSet<String>(); 
	static {
		LOG_TYPE_MESSAGE_TYPES.add(LogNamePattern.TYPE_MESSAGE);
	}	
	
	/**
	 * The record may be null; column patterns then return no token.
	 */
	public LogNamingQuery(zalmerio.eye.data.Record record) {
		this.record = record;
	}

	public zalmerio.eye.data.Record getRecord() {
		return record;
	}
	
	public void setRecord(zalmerio.eye.data.Record record) {
		this.record = record;
	}


	/**
	 * name pattern type such as log name, log path or host name.
	 */
	public String getLogNamePatternType() {
		return logNamePatternType;
	}
	
	/**
	 * name pattern type such as log name, log path or host name.
	 */
	public void setLogNamePatternType(String logNamePatternType) {
		this.logNamePatternType = logNamePatternType;
	}
	
	/**
	 * name pattern type such as log name, log path or host name. 
	 */
	public Set<String> getLogNamePatternTypes() {
		return logNamePatternTypes;
	}

	/**
	 * name pattern type such as log name, log path or host name.
	 */
	public void setLogNamePatternTypes(Set<String> logNamePatternTypes) {
		this.logNamePatternTypes = logNamePatternTypes;
	}
	
}
