/*
 * Record subclass with a debug text form and a factory for one-field message records marked with
 * the message special type.
 */
package zalmerio.eye.data;

public class TableRecord extends Record implements Cloneable {
	
	private static final long serialVersionUID = 379121822434374539L;

	public static final String NO_KEY = "Record_NO_KEY";
	
	public static final String EMPTY_LINE_NUMBER = "NA";
	
	public static final String delim = "*;*";
	
	public TableRecord()
	{
			super();
	}
	
	public TableRecord(Object[] _fields) {
			super(_fields);
	}
	
	/**
	 * Returns an empty string, not NO_KEY.
	 */
	public String getKey() {
		return "";

	}

	/**
	 * Null fields are skipped; when the field array itself is null, only the text "Null fields" is
	 * returned, without the start and end lines.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String sep = System.getProperty("line.separator");
		buf.append("--- Record start"+sep);
		if (fields == null){
			return "Null fields";
		}else{
			for (int i=0;i<fields.length;i++)
			{
				if (fields[i] != null)
				{
						buf.append(fields[i].toString()+sep);
				}
			}
		}
		buf.append("--- Record sof"+sep);
		return buf.toString();
	}
	
	/**
	 * GlobalComparator gives such records a null sort value, so they sort after ordinary records.
	 */
	public static Record createRecordMessage(String message) {
		
		Object[] messageFields = new Object[1];
		messageFields[0] = message;
		
		TableRecord recMessage= new TableRecord( messageFields);
		recMessage.setSpecialType(Record.MESSAGE_SPECIAL_TYPE);
		return recMessage;
	}
	
	public Object clone() throws  CloneNotSupportedException
	{
		TableRecord rec = (TableRecord)super.clone();
		return rec;
	}

	}
