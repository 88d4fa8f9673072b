/*
 * Describes one marked span of query text: start and end positions, an integer type code, optional
 * error text and an incomplete flag. Marks sort by start position, then by end position.
 */
package zalmerio.eye.search.query.parser.autocomplete;

public class AutoCompleteSearchQueryMark implements Comparable<AutoCompleteSearchQueryMark> {
	/**
	 * Type codes run from 0 to 16 and are stored in the type field as plain ints.
	 */
	public static int NO_TYPE = 0;
	public static int SIMPLE_TYPE = 1;
	public static int LITERAL_TYPE = 2;
	public static int BLOCK_TYPE = 3;
	public static int QUOTES_TYPE = 4;
	public static int SEARCH_SYNTAX_TYPE = 5;
	public static int COLUMN_TYPE = 6;
	public static int SOURCE_TYPE = 7;
	public static int COMPLEX_FUNCTION_TYPE = 8;
	public static int COMPLEX_COLUMN_TYPE = 9;
	public static int COMPLEX_GROUP_TYPE = 10;
	public static int COMPLEX_OVER_TIME_TYPE = 11;
	public static int COMPLEX_VIEW_TYPE = 12;
	public static int COMPLEX_FORMAT_TYPE = 13;
	public static int COMPLEX_SYNTAX_TYPE = 14;
	public static int COMPLEX_SEP_TYPE = 15;
	public static int ERROR_TYPE = 16;
	
	/**
	 * Both positions are -1 until set, so an unset mark sorts before any mark at position 0.
	 */
	protected int startPos = -1;
	protected int endPos = -1;
	protected int type = NO_TYPE;
	protected String error = null;
	protected boolean isUnComplete = false;
	
	public AutoCompleteSearchQueryMark() {

	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * An empty error string counts as no error.
	 */
	public boolean isError() {
		return error != null && error.length() > 0;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public boolean isUnComplete() {
		return isUnComplete;
	}

	public void setUnComplete(boolean isUnComplete) {
		this.isUnComplete = isUnComplete;
	}

	/**
	 * Example: start 5 end 9 sorts before start 5 end 12, and both sort before start 6. Comparing
	 * with < and > instead of subtracting cannot overflow for extreme ints.
	 */
	@Override
	public int compareTo(AutoCompleteSearchQueryMark o) {
		if(startPos == o.startPos) {
			return (endPos < o.endPos) ? -1 : (endPos > o.endPos) ? 1 : 0;
		} else {
			return (startPos < o.startPos) ? -1 : (startPos > o.startPos) ? 1 : 0;
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Mark");
		
		buffer.append("|startPos=");
		buffer.append(startPos);
		
		buffer.append("|endPos=");
		buffer.append(endPos);
		
		buffer.append("|type=");
		buffer.append(type);
		
		// Error text appears in the output only when isError is true.
		if(isError()) {
			buffer.append("|error=");
			buffer.append(error);
		}
		
		return buffer.toString();
	}
}
