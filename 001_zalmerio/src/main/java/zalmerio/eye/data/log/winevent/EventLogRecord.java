package zalmerio.eye.data.log.winevent;

import java.util.Arrays;

/**
 * One Windows event log record, as read by EventLogReader (live log through JNA) or parsed from an
 * .evt / .evtx file. Times are in seconds since 1970. The event id is kept as read: for file
 * records it includes the qualifiers in its high 16 bits, which is the id the message files are
 * keyed by (getRealEventId); getEventId gives the event code shown to the user (the low 16 bits).
 * Message, category name and user name are filled in later by EventLogHelper.updateExtraInfo.
 */
public class EventLogRecord {
	protected long recordNumber;
	protected long timeGenerated;
	protected long timeWritten;
	protected int eventId;
	protected int eventType;
	protected int category;
	protected String sourceName;
	protected String computerName;
	protected String user;
	protected String[] strings;

	protected String message;
	protected String categoryName;
	protected String userName;

	public EventLogRecord() {
		super();
	}

	public EventLogRecord(long recordNumber, long timeGenerated, long timeWritten, int eventId,
			int eventType, int category, String sourceName, String computerName, String user,
			String[] strings) {
		super();
		this.recordNumber = recordNumber;
		this.timeGenerated = timeGenerated;
		this.timeWritten = timeWritten;
		this.eventId = eventId;
		this.eventType = eventType;
		this.category = category;
		this.sourceName = sourceName;
		this.computerName = computerName;
		this.user = user;
		this.strings = strings;
	}

	public long getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(long recordNumber) {
		this.recordNumber = recordNumber;
	}

	public long getTimeGenerated() {
		return timeGenerated;
	}

	public void setTimeGenerated(long timeGenerated) {
		this.timeGenerated = timeGenerated;
	}

	public long getTimeWritten() {
		return timeWritten;
	}

	public void setTimeWritten(long timeWritten) {
		this.timeWritten = timeWritten;
	}

	/**
	 * The event code without the qualifier (severity, customer and facility) bits.
	 */
	public int getEventId() {
		return eventId & 0xFFFF;
	}

	/**
	 * The full event id as read, qualifier bits included.
	 */
	public int getRealEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSource(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	/**
	 * The user as recorded in the event (a SID string for records read from a log or an .evt file).
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String[] getStrings() {
		return strings;
	}

	public void setStrings(String[] strings) {
		this.strings = strings;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "EventLogRecord [recordNumber=" + recordNumber + ", timeGenerated=" + timeGenerated
				+ ", timeWritten=" + timeWritten + ", eventId=" + getEventId() + ", eventType=" + eventType
				+ ", category=" + category + ", sourceName=" + sourceName + ", computerName=" + computerName
				+ ", user=" + user + ", strings=" + (strings == null ? "null" : Arrays.toString(strings)) + "]";
	}
}
