package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;

/**
 * Represents a helper class for time and date.
 * <p>The timestamp is parsed with a date format pattern given in the converter data.</p>
 */
public class TimestampZalmerioConverter extends ZalmerioConverter{

	protected String dateFormatStr;
	protected String timezoneId;
	
	/**
	 * Creates a new instance of this class.
	 */
	public TimestampZalmerioConverter(){
		this("");
	}
	
	/**
	 * Creates a new instance of this class.
	 * @param dateFormatStr a string which represents a string pattern for the expected parsed timestamp in the data.
	 */
	public TimestampZalmerioConverter(String dateFormatStr){
		this.dateFormatStr = dateFormatStr;
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return a string which represents a pattern in the shape {column number}.
	 */
	public String getPattern() {
		return "{" + column_index + "}";
	}

	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		// A date format is mandatory. Everything left after the basic data, commas included,
		// becomes the format.
		if (data!=null && data.length()>0){
			setDataPattern(data);
			data = updateBasicData(data);
			dateFormatStr = data;
		}else{
			throw new IllegalArgumentException("timestamp must have a date format pattern!");
		}
	}
	
	/**
	 * Builds the data pattern with the date format appended.
	 */
	protected String createDataPattern(){
		// The format is appended after the inherited pattern, separated by a comma only when that
		// pattern is non-empty. For example, a base of "k=v" with yyyy-MM-dd gives
		// "k=v,yyyy-MM-dd".
		StringBuffer result = new StringBuffer(super.createDataPattern());
		if (result.length()>0){
			result.append(",");
		}
		result.append(dateFormatStr);
		return result.toString();
	}
	
	/**
	 * Retrieve the data format for parsing the date string which is used by the converter. 
	 * @return a string which represents the date format pattern.
	 */
	public String getDateFormat() {
		return dateFormatStr;
	}
	
	/**
	 * Defines the time zone that will be used by this converter.
	 * @param id a string which represents a valid ID for a TimeZone, either an abbreviation such as "PST", 
	 * a full name such as "America/Los_Angeles", or a custom ID such as "GMT-8:00"
	 */
	public void setTimeZoneID(String id) {
		timezoneId = id;
	}
	
	/**
	 * Retrieve the time zone that was defined to be used by this converter. The id for a TimeZone, either an 
	 * abbreviation such as "PST", a full name such as "America/Los_Angeles", or a custom ID such as "GMT-8:00"
	 * @return the time zone that was defined to be used by this converter.
	 */
	public String getTimeZoneID() {
		return timezoneId;
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "timestamp";
	}

	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		DateMask result = new DateMask();
		// An empty format, as left by the default constructor, falls back to the DateMask default.
		if (dateFormatStr!=null && dateFormatStr.length()>0){
			result = new DateMask(dateFormatStr);
		}
		updateColumnName(result);
		return result;		
	}

	/**
	 * Retrieves the time product which will be used for the conversion of the timestamp to a date.
	 * @return  an int which indicates the product.
	 * The value of -1 tells you that the product is not defined.
	 */
	public int getProduct() {
		String property = prop.getProperty("product");
		// Stays -1 when the product property is missing, empty or not an integer.
		int product = -1;
		if (property!=null && property.length()>0){
			try{
				product = Integer.parseInt(property);
			}catch (Exception e) {}
		}
		return product;
	}
}
