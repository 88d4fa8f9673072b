package zalmerio.eye.knowledge.log;

/**
 * Request for log detection; all fields start unset (false or null), so a default request asks for
 * no date check, no events and no pattern.
 */
public class DetectionLogAdminRequest {
    
	protected boolean checkForDate = false;
	protected String[] events = null;
	protected String zalmerioPattern = null;

	/**
	 * The checkForDate is set to true when we check for log date
	 */
	public boolean isCheckForDate() {
		return checkForDate;
	}

	/**
	 * The checkForDate is set to true when we check for log date
	 */
	public void setCheckForDate(boolean checkForDate) {
		this.checkForDate = checkForDate;
	}

	/**
	 * Returns the array as held, not a copy; may be null when never set.
	 */
	public String[] getEvents() {
		return events;
	}

	public void setEvents(String[] events) {
		this.events = events;
	}

	/**
	 * The zalmerioPattern to check
	 */
	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	/**
	 * The zalmerioPattern to check
	 */
	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}
	
}
