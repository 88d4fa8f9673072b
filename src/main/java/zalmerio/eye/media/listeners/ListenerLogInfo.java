/*
 * Pairs a log id with two parsing flags: whether the listener uses its own parser and whether a
 * partial pattern is used.
 */
package zalmerio.eye.media.listeners;

public class ListenerLogInfo {

	// log id
	protected String logId;
	
	// use own parser flag
	protected boolean useOwnParser = false;
	
	/**
	 * Stays false unless the three-argument constructor or the setter changes it.
	 */
	protected boolean usePartialPattern = false;

	/**
	 * This form leaves usePartialPattern false.
	 */
	public ListenerLogInfo(String logId, boolean useOwnParser) {
		this.logId = logId;
		this.useOwnParser = useOwnParser;
	}
	
	public ListenerLogInfo(String logId, boolean useOwnParser, boolean usePartialPattern) {
		this.logId = logId;
		this.useOwnParser = useOwnParser;
		this.usePartialPattern = usePartialPattern;
	}
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public boolean isUseOwnParser() {
		return useOwnParser;
	}

	public void setUseOwnParser(boolean useOwnParser) {
		this.useOwnParser = useOwnParser;
	}

	public boolean isUsePartialPattern() {
		return usePartialPattern;
	}

	public void setUsePartialPattern(boolean usePartialPattern) {
		this.usePartialPattern = usePartialPattern;
	}

	
}
