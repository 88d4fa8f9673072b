/*
 * Carries an array of field values and renders them as one delimited text line. Each field is
 * wrapped in the optional prefix and suffix, null fields are written as NULL, and fields are
 * separated by the delimiter, which defaults to *;*. The text is encoded in the configured charset
 * or the platform default. An unknown charset is logged and gives null.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class ObjectArrDataPacket extends DataPacket {

	private static final long serialVersionUID = 2103172710750993513L;
	
	protected final static Logger log = Logger.getLogger(ObjectArrDataPacket.class);
	
	public static final String DEFAULT_DELIMITER = "*;*"; 
	public static final String NULL_VALUE = "NULL"; 

	protected Object[] fieldsValue;
	protected String charSet;
	protected String fieldPrefix = null; 
	protected String fieldSuffix = null;
	protected String delimiter = DEFAULT_DELIMITER;
	
	@Override
	public Object getData() {
		return getFieldsValue();
	}

	@Override
	public void setData(Object data) {
		// Other types are ignored, and null clears the array.
		if(data == null || data instanceof Object[])
			setFieldsValue((Object[])data);
	}

	@Override
	public byte[] getBytes() {
		if(fieldsValue == null)
			return null;
		try {
			StringBuffer sb = new StringBuffer();
			// Example: values {a, null} with prefix [ and suffix ] give [a]*;*[NULL]. An empty
			// array yields zero bytes.
			for(int i=0; i<fieldsValue.length; i++) {
				// A null delimiter joins the fields with nothing between them.
				if(i > 0 && delimiter != null)
					sb.append(delimiter);
				if(fieldPrefix != null)
					sb.append(fieldPrefix);
				// Non-null values are appended in their toString form.
				sb.append(fieldsValue[i] != null? fieldsValue[i] : NULL_VALUE);
				if(fieldSuffix != null)
					sb.append(fieldSuffix);
			}
        	return (charSet != null? sb.toString().getBytes(charSet) : sb.toString().getBytes());
        }
        catch (UnsupportedEncodingException e) {
			log.error("Failed to get bytes from data packet", e);
	        return null;
        }
	}

	public Object[] getFieldsValue() {
		return fieldsValue;
	}

	public void setFieldsValue(Object[] fieldsValue) {
		this.fieldsValue = fieldsValue;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getFieldPrefix() {
		return fieldPrefix;
	}

	public void setFieldPrefix(String fieldPrefix) {
		this.fieldPrefix = fieldPrefix;
	}

	public String getFieldSuffix() {
		return fieldSuffix;
	}

	public void setFieldSuffix(String fieldSuffix) {
		this.fieldSuffix = fieldSuffix;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

}
