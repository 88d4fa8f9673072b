/*
 * Holds one date column of a converter chain: an input parse format, an optional output format and
 * an optional timezone id, all read from a data pattern of the form "in;out;zone" by setData.
 * After each parse, updateYearType records how many year letters the input format has and whether
 * it has day or month letters. getMaskColumn uses those flags to build the display mask, while
 * getZalmerioFormat and getDataTransformer turn the same format and properties into the parsing
 * format and any time-shift transformer.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.ZalmerioDateFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioLocaleDateFormat;
import zalmerio.eye.data.util.transformers.DateDiffTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;

public class DateZalmerioConverter extends ZalmerioConverter  {
	//the date format that is used to parse date.
	protected String dateFormatStr;
	//the date format for the output(display) format.
	protected String outputFormatStr;
	
	protected int numYearDigits = 4;
	protected String timezoneId;
	protected boolean haveDayOfYear = true;
	protected boolean ignoreMS = false;
	/**
	 * Matches a run of 'S' letters, used both to find the milliseconds field and to rewrite it as
	 * exactly three digits.
	 */
	protected Pattern msPattern = Pattern.compile("S+");
	protected String msStr;
	protected int msStrPos = -1;
	protected boolean verifyYear = false;
	
	public final static String DATE_FROM_FILE_NAME = "fileName";
	public final static String DATE_FROM_FILE_LAST_MODIFIED = "lastModified";
	public final static String DATE_FROM_FILE_HEADER = "fileHeader";
	public final static String DATE_FROM_CURRENT_DATE = "currentDate";
	
	/**
	 * Read once per instance from configuration, with "MM/dd/yyyy" as fallback; getMaskColumn
	 * prepends it to formats that have no day or month.
	 */
	protected String defaultDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("defaultDateFormat", "MM/dd/yyyy");

	public DateZalmerioConverter(){
		this("");
	}
	
	/**
	 * Constructor sets a value of date format.
	 * @param dateFormat date format for this converters
	 */
	public DateZalmerioConverter(String dateFormat) {
		this(dateFormat, null);
	}

	/**
	 * Constructor sets a value of date format.
	 * @param dateFormat date format for this converter (input format).
	 * @param outputDateFormat the date format for the output (display) format. 
	 */
	public DateZalmerioConverter(String dateFormat, String outputDateFormat) {
		this.dateFormatStr  = dateFormat;
		this.outputFormatStr  = outputDateFormat;
		updateYearType();
		setColumnName("Date");
	}
	
	public String getPattern(){
		// With column_index 3 and format "yyyy-MM-dd" this gives "{3,date,yyyy-MM-dd}".
		return "{"+column_index +",date,"+dateFormatStr+"}";
	}
	
	protected String createDataPattern() {
		// The input format is appended after a comma only if the superclass produced text, and the
		// output format follows a ';' only when set, so setData can split it again.
		StringBuffer result = new StringBuffer(super.createDataPattern());
		if(result.length() > 0){
			result.append(",");
		}
		result.append(dateFormatStr);
		if(outputFormatStr != null && outputFormatStr.length() > 0){
			result.append(";").append(outputFormatStr);
		}
		return result.toString();
	}
	/**
	 * Parses data pattern to fill all fields.
	 * @param data
	 */
	public void setData(String data){
		if(data != null && data.length() > 0) {
			setDataPattern(data);
			// From here on data is what updateBasicData returns, and all splitting below works on
			// that string.
			data = updateBasicData(data);
			Matcher m = msPattern.matcher(data);
			if(m.find()){
				msStr = m.group();
				msStrPos = m.start();
			}
			// A ';' right after a quote is taken as part of a quoted literal, so the search moves
			// on to the next ';'.
			int index = data.indexOf(";");
			while(index > 0 && data.charAt(index - 1) == '\''){
				index = data.indexOf(";", index + 1);
			}
			// Without a separator the whole string is the input format and no output format is
			// kept; an empty or blank part after ';' also leaves the output format null.
			if(index > 0){
				dateFormatStr = data.substring(0, index);
				outputFormatStr = data.substring(index + 1, data.length());
				if(outputFormatStr != null && outputFormatStr.trim().length() != 0){
					// A second ';' splits off a timezone id: "in;out;zone". The quote check here
					// indexes outputFormatStr.
					index = outputFormatStr.indexOf(";");
					while(index > 0 && outputFormatStr.charAt(index - 1) == '\''){
						index = outputFormatStr.indexOf(";", index + 1);
					}
					if(index >= 0){
						timezoneId = outputFormatStr.substring(index + 1, outputFormatStr.length());
						outputFormatStr = outputFormatStr.substring(0, index);
						if(timezoneId == null || timezoneId.trim().length() == 0){
							timezoneId = null;
						}
						if(outputFormatStr == null || outputFormatStr.trim().length() == 0){
							outputFormatStr = null;
						}
					}
				} else {
					outputFormatStr = null;
				}
			} else {
				dateFormatStr = data;
				outputFormatStr = null;
			}
			
			m = null;
			
			//normalize the milliseconds of the output format to three digits.
			if(outputFormatStr != null){ 
				m = msPattern.matcher(outputFormatStr);
				if(m.find()){
					String tmp = m.group();
					if(tmp != null && tmp.length() != 3){
						outputFormatStr = outputFormatStr.replaceAll(msPattern.pattern(), "SSS");
					}
				} 
			} else {
				m = msPattern.matcher(dateFormatStr);
				if(m.find()){
					String tmp = m.group();
					if(tmp != null && tmp.length() != 3){
						outputFormatStr = dateFormatStr.replaceAll(msPattern.pattern(), "SSS");
					}
				} 
			}
			updateYearType();
			setIgnoreMS(prop.getProperty("ignoreMS", "false").equals("true"));
		}else{
			// A null or empty pattern is rejected, since every field here depends on having an
			// input format.
			throw new IllegalArgumentException("date must have a date format pattern!");
		}
	}
	
	/**
	 * Returns the date format for this converter.
	 * @return the date format
	 */
	public String getDateFormat(){
		return this.dateFormatStr;
	}
	
	/**
	 * Returns the date format for this converter (displayed format)
	 * @return the date format (can be null). 
	 */
	public String getOutputDateFormat(){
		return this.outputFormatStr;
	}
	
	
	/**
	 * Returns a type string for this converter for used in xml or other places.
	 * @return Date type String.
	 */
	public String getType(){
		return "date";
	}
	
	/**
	 * Creates new date mask with given format.
	 * @return the DateMask object with given format.
	 */
	public MaskColumn getMaskColumn(){
		DateMask mask = new DateMask();
		String lang = prop.getProperty("localeView");
		// The display locale falls back to the "locale" property when "localeView" is missing or
		// empty.
		if(lang == null || lang.length() == 0){
			lang = prop.getProperty("locale");
		}
		String dateFormat =  dateFormatStr;
		if(dateFormat != null && dateFormat.length() > 0){
			if(outputFormatStr != null && outputFormatStr.length() > 0){
				dateFormat = outputFormatStr;
			} else if(!isHaveDayOfYear() && defaultDateFormat != null && defaultDateFormat.length() > 0){
				dateFormat = defaultDateFormat + " " + dateFormat;
			} else if(getNumYearDigits() == 0){
				dateFormat = "yyyy " + dateFormat;
			}
			mask = new DateMask(dateFormat, lang);
		}
		// The source timezone is set on the mask only when a target timezone id was parsed or set.
		if(timezoneId != null && timezoneId.length() > 0){
			mask.setTimeZoneID(timezoneId);
			mask.setSourceTimeZoneID(timezoneSourceId);
		}
		updateColumnName(mask);
		return mask;
	}
	
	protected void updateYearType(){
		if(dateFormatStr != null){
			String title = "yyyy";
			int n = 0;
			// Tries "yyyy", "yyy", "yy", then "y", keeping the first one found, so "dd/MM/yy"
			// gives 2 year digits and "HH:mm" gives 0.
			while(title.length() > 0){
				if(dateFormatStr.indexOf(title) >= 0){
					n = title.length();
					break;
				}
				title = title.substring(0, title.length() - 1);
			}
			setNumYearDigits(n);
			setHaveDayOfYear(dateFormatStr.indexOf("d") >= 0 || dateFormatStr.indexOf("M") >= 0);
			// verifyYear is updated only when the format has year letters; otherwise its earlier
			// value stays.
			if(n > 0){
				title = prop != null ? prop.getProperty("yearValidation") : null;
				verifyYear = title != null && title.equals("true");
			}
		}
	}
	
	
	/**
	 * Get date data transformer for this convertes.
	 */
	public DataPatternTransformer getDataTransformer() {
		List list = new ArrayList();
		DataPatternTransformer trans = super.getDataTransformer();
		if(trans != null ){
			trans.addTransformerToList(list);
		}
		//special transformer for time difference
			String str = prop.getProperty("timeDiff");
			long time = 0;
			if(str != null){
				try {
					time = Long.parseLong(str);
				}catch (Exception e){
					
				}
			}
			if(time != 0 || isIgnoreMS()){
				list.add(new DateDiffTransformer(getColumnIndex(), time, isIgnoreMS()));
			}
			
		// Returns null when nothing was collected, the one transformer alone, or else all of them
		// wrapped in order.
		if(list.size() > 0){
			if(list.size() == 1){
				return (DataPatternTransformer)list.get(0);
			} else {
				return new MultiDataTransformer((DataPatternTransformer[])list.toArray(new DataPatternTransformer[list.size()]));
			}
		}
		return null;
	}	

	protected void setNumYearDigits(int numYearDigits) {
		this.numYearDigits = numYearDigits;
	}

	public int getNumYearDigits() {
		return numYearDigits;
	}

	public void setTimeZoneID(String id){
		timezoneId = id;
	}
	
	public String getTimeZoneID(){
		return timezoneId;
	}

	public ZalmerioFormat getZalmerioFormat(){
		String lang = prop.getProperty("locale");

		// By default 'Z' is ignored when the input has 'Z' but no 'z'; a non-empty "ignoreZ"
		// property overrides this.
		boolean ignoreZ  = this.dateFormatStr != null && dateFormatStr.indexOf("Z") >= 0 && this.dateFormatStr.indexOf("z") < 0;
		String val = prop.getProperty("ignoreZ");
		if(val != null && val.length() > 0 ) {
			ignoreZ = val.equals("true");
		} 
 		ZalmerioDateFormat format = null;
 		// The plain format is used only without a locale and without ignoring 'Z', and then only
 		// if the input does not end in 'z' or "ignoreZ" is present.
 		if(lang == null && !ignoreZ && (!this.dateFormatStr.endsWith("z")|| val != null )){
 			format = new ZalmerioDateFormat(getColumnIndex(), this.dateFormatStr);
 		} else {
 			format = new ZalmerioLocaleDateFormat(getColumnIndex(), this.dateFormatStr, lang, ignoreZ);
 		}
 		// An explicit "timezone" property is fixed and saved on the format; otherwise the source
 		// timezone id is passed on.
 		val = prop.getProperty("timezone");
 		if(val != null && val.length() > 0){
 			format.setTimeZoneId(val);
 			format.setSaveTimeZone(true);
 		} else {
 			format.setTimeZoneId(getTimezoneSourceId());
 		}
		return format;
	}

	public boolean isHaveDayOfYear() {
		return haveDayOfYear;
	}

	public void setHaveDayOfYear(boolean haveDayOfYear) {
		this.haveDayOfYear = haveDayOfYear;
	}

	public boolean isIgnoreMS() {
		return ignoreMS;
	}

	public void setIgnoreMS(boolean ignoreMS) {
		this.ignoreMS = ignoreMS;
	}

	public boolean isVerifyYear() {
		return verifyYear;
	}

}
