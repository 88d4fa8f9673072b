package zalmerio.eye.data.log.files;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

/**
 * This implementation of the DataReference works for log file data sources. It
 * contains file pointer and line number in this file (row number).
 * Line number has more weight than a file pointer. E.g you can use line number 
 * to move to specific row in the log file but you can not use just pointer.
 */
public class FileDataReference extends DataReference {
	
	private static final long serialVersionUID = -810541379259237855L;

	/**
	 * Line numbers start at 1; 0 means the start of the file and -1 means lines are not tracked.
	 */
	protected int  lineNumber;
	
	/**
	 * -1 marks a reference located only by its line number.
	 */
	protected long pointer;

	protected String getInstanceKey()
	{
		return "LogFileDataRef";
	}
	
	@Override
	protected String getInstanceName() {
		return getInstanceKey();
	}

	/**
	 * Set line number. If a line number is set then it has a priority over a pointer
	 */
	public void setLineNumber(int num)
	{
		lineNumber = num;
	}
	
	/**
	 * Get line number in a log file
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}
	
	public void setPointer(long pointer)
	{
		this.pointer = pointer;
	}
	
	public long getPointer()
	{
		return pointer;
	}
	
	@Override
	protected String getKeyParameters() {
		// Key order must stay pointer then line number, matching initFromKey.
		StringBuffer result = new StringBuffer(super.getKeyParameters());
		
		addParameterToKey(result, String.valueOf(getPointer()));
		addParameterToKey(result, String.valueOf(getLineNumber()));
		
		return result.toString();
	}

	@Override
	public void initFromKey(StringTokenizer tokens) {
		super.initFromKey(tokens);
		
		// Tokens are read in the order getKeyParameters wrote them; a malformed key throws
		// NumberFormatException.
		setPointer(Long.parseLong(tokens.nextToken()));
		setLineNumber(Integer.parseInt(tokens.nextToken()));
	}
	
	/**
	 * Returns true if this is the first data reference in the data source
	 */
	public boolean isFirstDataSourceDataReference()
	{
		// Only the pointer is checked, so a line-only reference with pointer -1 never counts as
		// first.
		return (pointer == 0);
	}
}
