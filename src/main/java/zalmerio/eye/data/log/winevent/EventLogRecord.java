package zalmerio.eye.data.log.winevent;

import java.util.Arrays;

/**
 * One record of a Windows event log, as read from the live log or from an .evt/.evtx file. The
 * event id is kept whole (qualifiers in the high 16 bits, as the message files expect it); the id
 * shown to users is its low 16 bits. The user starts as read from the record (usually a SID) and
 * the user name, message and category name are filled in later by EventLogHelper.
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
	protected String userName;
	protected String[] strings;
	protected String message;
	protected String categoryName;

	public EventLogRecord() {
	}

	public EventLogRecord(long recordNumber, long timeGenerated, long timeWritten, int eventId, int eventType,
			int category, String sourceName, String computerName, String user, String[] strings) {
		this.recordNumber = recordNumber;
		this.timeGenerated = timeGenerated;
		this.timeWritten = timeWritten;
		this.eventId = eventId;
		this.eventType = eventType;
		this.category = category;
		this.sourceName = sourceName;
		this.computerName = computerName;
		this.user = user;
		this.userName = user;
		this.strings = strings;
	}

	public long getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(long recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Seconds since 1970.
	 */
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
	 * The event id as shown in the event viewer: the low 16 bits of the whole id.
	 */
	public int getEventId() {
		return eventId & 0xFFFF;
	}

	/**
	 * The whole event id, qualifiers included, as looked up in the message files.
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	@Override
	public String toString() {
		return "EventLogRecord [recordNumber=" + recordNumber + ", eventId=" + getEventId() + ", eventType=" + eventType
				+ ", category=" + category + ", source=" + sourceName + ", computer=" + computerName + ", user=" + user
				+ ", timeGenerated=" + timeGenerated + ", strings=" + (strings == null ? "" : Arrays.toString(strings)) + "]";
	}
}
