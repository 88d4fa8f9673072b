/*
 * Linear record for log data. It adds a line number, a percent, a total position, total length and
 * total percent, and a fixed type name. Percent and the totals start at -1, while the line number
 * starts at 0.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.linear.LinearRecord;

/**
 * Log record model
 */
public class LogRecord extends LinearRecord {

	private static final long serialVersionUID = -6078769680306300962L;

	protected int lineNumber;

	protected double percent = -1;

	protected double totalPercent = -1;

	protected long totalLength = -1;

	protected long totalPosition = -1;
	
	public final static String LOG_RECORD_TYPE = "LogRecord";

	public LogRecord() {
	}

	/**
	 * Copies the fields and most properties of another record; totalPercent is not copied, so the
	 * copy keeps -1.
	 */
	public LogRecord(LogRecord record) {
		super(record.getAllFields());
		setLineNumber(record.getLineNumber());
		setPercent(record.getPercent());
		setTotalLength(record.getTotalLength());
		setTotalPosition(record.getTotalPosition());
		setDataReference(record.getDataReference());
		setOriginalData(record.getOriginalData());
		setSourceID(record.getSourceID());
		setSpecialType(record.getSpecialTypeMask());
		setSpecialTypeMask(record.getSpecialTypeMask());
	}

	public LogRecord(Object[] _fields) {
		super(_fields);
	}

	/**
	 * @param lineNumber
	 *            The lineNumber to set.
	 */
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * @return Returns the lineNumber.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public double getPercent() {
		return percent;
	}

	/**
	 * Adds nothing to the superclass clone beyond the cast to LogRecord.
	 */
	public Object clone() throws CloneNotSupportedException {
		LogRecord rec = (LogRecord) super.clone();
		return rec;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public long getTotalPosition() {
		return totalPosition;
	}

	public void setTotalPosition(long totalPosition) {
		this.totalPosition = totalPosition;
	}

	public double getTotalPercent() {
		return totalPercent;
	}

	public void setTotalPercent(double totalPercent) {
		this.totalPercent = totalPercent;
	}

	/**
	 * Reports LOG_RECORD_TYPE for every instance unless a subclass overrides it.
	 */
	public String getType() {
		return LOG_RECORD_TYPE;
	}

	// special type 2 marks unparsed data
	public boolean isUnparsed() {
		return isSpecialType(2);
	}
}
