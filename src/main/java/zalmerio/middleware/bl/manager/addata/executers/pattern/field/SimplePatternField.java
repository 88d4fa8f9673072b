/*
 * Maps one pattern field to and from a ZalmerioConverter. updateFromConverter copies the column
 * index, name, field types, the converter's properties and its data pattern into this object. The
 * write path sets the column name and, through updateConverterDataPattern, rebuilds the pattern as
 * a properties section, then ";,", then mainData. Properties are held as strings in the extra map;
 * the typed getters and setters read and write that map, and the map itself is hidden from JSON,
 * so each property travels as its own bean property.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.ZalmerioUtil;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimplePatternField extends PatternField {
	
	protected String name = null;

	/**
	 * Filled only when the converter has no column name, from its mask column's name; otherwise it
	 * is reset to null on each read from a converter.
	 */
	protected String optionalName = null;
	
	/**
	 * Kept as an array here but exchanged with the converter as one comma-joined string through
	 * the Str accessors.
	 */
	protected String[] ftype = null;
	
	protected String mainData = null;
	
	/**
	 * String values keyed by the constants below. Setters add keys and none removes one, so a
	 * value stays until setExtra replaces the whole map.
	 */
	protected Map<String, String> extra = new HashMap<String, String>();
	
	protected String maskColumn;
	
	//Shared property keys
	
	private final static String  UI_MESSAGE_LENGTH = "uiMessageLength";
	private final static String  CHARS_LENGTH = "charsLength";
	private final static String  TRIM_CHARS = "trimChars";
	private final static String  DELIMITER_CHARS = "delimiterChars";
	private final static String  MASK_COLUMN_EXP = "maskColumn";
	private final static String  MASKER_EXP = "masker";
	private final static String  GEO_IP = "geoIp";
	private final static String  STOP_PATERN_EXP = "stopPattern";
	private final static String  COLUMN_TYPE_KEY = "columnType";
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getFtype() {
		return ftype;
	}
	
	@JsonIgnore
	public String getFtypeStr() {
		if(ftype == null) {
			return null;
		}
		// Joins with commas: {"ip","host"} becomes "ip,host", and an empty array gives "".
		StringBuilder builder = new StringBuilder();
		for(String ft : ftype) {
			if(builder.length() > 0) {
				builder.append(",");
			}
			builder.append(ft);
		}
		return builder.toString();
	}

	@JsonIgnore
	public void setFtypeStr(String ftype) {
		// split keeps a string with no comma as one element, so "" becomes {""}; getFtypeStr turns
		// that back into "", which the write path then skips.
		this.ftype = ftype == null ? null : ftype.split(",");
	}
	
	public void setFtype(String[] ftype) {
		this.ftype = ftype;
	}

	public String getMainData() {
		return mainData;
	}

	public void setMainData(String mainData) {
		this.mainData = mainData;
	}

	@JsonIgnore
	public Map<String, String> getExtra() {
		return extra;
	}

	@JsonIgnore
	public void setExtra(Map<String, String> extra) {
		this.extra = extra;
	}
	
	@JsonIgnore
	protected Long getExtra(String key, Long defaultValue) {
		String val =  extra.get(key);
		// An unparseable value keeps the default, because the exception is swallowed.
		Long lVal = defaultValue;
		if(val != null) {
			try {
				lVal = Long.parseLong(val);
			}catch (Exception e) {
			}
		}
		return lVal;
	}
	
	@JsonIgnore
	protected Boolean getExtra(String key, boolean defaultValue) {
		return getExtra(key, defaultValue, false);
	}
	@JsonIgnore
	protected Boolean getExtra(String key, boolean defaultValue, boolean returnEmpty) {
		String val =  extra.get(key);
		if(val == null || val.length() == 0) {
			if(!returnEmpty) {
				return defaultValue;
			}
			return null;
		}
		if(val.equalsIgnoreCase(Boolean.TRUE.toString())) {
			return Boolean.TRUE;
		}
		if(val.equalsIgnoreCase(Boolean.FALSE.toString())) {
			return Boolean.FALSE;
		}
		return defaultValue;
	}
	@JsonIgnore
	protected Integer getExtra(String key, int defaultValue) {
		String val =  extra.get(key);
		if(val == null || val.length() == 0) {
			// -1 means no default, so a missing or empty value gives null, which NON_NULL keeps
			// out of the JSON. An unparseable value still returns the default itself, so "abc"
			// gives -1.
			return defaultValue == -1 ? null : defaultValue;
		}
		
		try {
			return Integer.parseInt(val);
		}catch (Exception e) {
			return defaultValue;
		}
	}
	
	@JsonIgnore
	protected String getExtra(String key, String defaultValue, boolean returnDefaultOnEmpty) {
		String val =  extra.get(key);
		if(val == null) {
			return defaultValue;
		}
		// An empty value counts as missing only when returnDefaultOnEmpty is set.
		if(val.length() == 0 && returnDefaultOnEmpty) {
			return defaultValue;
		}
		return val;
	}
	
	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception{
		super.updateFromConverter(converter);
		setDataIndex(converter.getColumnIndex());
		String name = converter.getColumnName();
		//Without a column name, the mask column name is kept as optional name
		String optionalName = null;
		if(name == null || name.length() == 0) {
			MaskColumn col = converter.getMaskColumn();
			if(col != null) {
				optionalName = col.getName();
			}
		}
		setName(name);
		setOptionalName(optionalName);
		setFtypeStr(converter.getFieldTypes());
		Properties prop = converter.getProp();
		// Properties are merged into the existing map, so keys set earlier and absent from the
		// converter stay.
		Map<String, String> map = this.extra;
		if(prop != null) {
			// ftype is removed from the converter's own Properties object before copying, so it
			// reaches this object only through setFtypeStr.
			prop.remove("ftype");//processed with special methods
			for(Object key : prop.keySet()) {
				Object value = prop.get(key);
				map.put(key.toString(), value.toString());
			}
		}
		String mainData = converter.getDataPattern();
		if(mainData!= null) {
			// Strips the properties prefix so that mainData holds only the data part.
			mainData = removeBasicData(mainData);
		}
		setMainData(mainData);
	}
	
	
	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception{
		// An empty name leaves the converter's column name untouched; a non-empty one is set
		// before delegating to the base write.
		if(getName() != null && getName().length() > 0) {
			converter.setColumnName(getName());
		}
		super.updateConverter(converter);
	}
	
	@Override
	protected void updateConverterDataPattern(ZalmerioConverter converter, StringBuilder builder) {
		//properties section
		Properties prop = new Properties();
		if(extra != null && !extra.isEmpty()) {
			for(Map.Entry<String, String> entry : extra.entrySet()) {
				prop.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// ftype is put in last, so it overrides any "ftype" key copied from extra.
		String ftype = getFtypeStr();
		//ftype processing
		if(ftype != null && ftype.length() > 0) {
			prop.put("ftype", ftype);
		}
		
		String result = "";
		if(prop.size() > 0) {
			result = ZalmerioUtil.getStringFromProperties(prop);
		}
		if(result.length() > 0) {
			// Produces "properties;,data", the layout that removeBasicData takes apart; with no
			// properties, only the data is appended.
			builder.append(result).append(";,");
		}
		if(getMainData() != null && getMainData().length() > 0) {
			builder.append(getMainData());
		}
	}
	
	protected String removeBasicData(String data) {
		//remove basic fields from data 
		int index = data.indexOf("=");//to check generic logloader format 
		if(index > 0) {
			// Adding 1 points at the comma of ";,", so the substring below starts right after it:
			// for "a=1;,xyz", index1 is 4 and the result is "xyz".
			int index1 = data.indexOf(";,") + 1;//properties end with ";," followed by the data
			// indexOf returned -1, so fall back to the first comma: "a=1,xyz" yields "xyz".
			if(index1 < 1) {
				index1 = data.indexOf(",");
			}
			if(index1 < 0) {
				// With no comma at all, the whole string counts as properties and the result is
				// "".
				index1 = data.length();
			}
			if(index1 < data.length()) {
				data = data.substring(index1 + 1);
			}else {
				data = "";
			}
		}
		return data;
	}
	
	public Integer getUiMessageLength() {
		return getExtra(UI_MESSAGE_LENGTH, -1);
	}
	public void setUiMessageLength(Integer uiMessageLength) {
		if(uiMessageLength != null) {
			extra.put(UI_MESSAGE_LENGTH, String.valueOf(uiMessageLength));
		}
	}
	public Integer getCharsLength() {
		return getExtra(CHARS_LENGTH, -1);
	}
	
	public void setCharsLength(Integer charsLength) {
		if(charsLength != null) {
			extra.put(CHARS_LENGTH, String.valueOf(charsLength));
		}
	}
	public String getTrimChars() {
		return getExtra(TRIM_CHARS, "", true);
	}
	
	public void setTrimChars(String trimChars) {
		if(trimChars != null && trimChars.length() > 0) {
			extra.put(TRIM_CHARS,trimChars);
		}
	}
	
	public String getDelimiterChars() {
		return getExtra("delimiterChars", "", true);
	}
	
	public void setDelimiterChars(String delimiterChars) {
		if(delimiterChars != null && delimiterChars.length() > 0) {
			extra.put(DELIMITER_CHARS,delimiterChars);
		}
	}
	
	public String getMaskColumn() {
		return getExtra(MASK_COLUMN_EXP, "default", true);
	}
	
	public void setMaskColumn(String maskColumn) {
		if(maskColumn != null && maskColumn.length() > 0) {
			// "default" stores no key, and setMaskExp("") stores nothing either, so getMaskColumn
			// keeps returning "default" unless a key was set earlier.
			if(maskColumn.equals("default")) {
				setMaskExp("");
			}else {
				extra.put(MASK_COLUMN_EXP, maskColumn);
				// The same value is also stored as the masker, except "custom", which setMaskExp
				// ignores.
				setMaskExp(maskColumn);
			}
		}else {
			setMaskExp(maskColumn);
		}
	}
	
	public String getMaskExp() {
		return getExtra(MASKER_EXP, "", true);
	}
	
	public void setMaskExp(String maskExp) {
		if(maskExp != null && maskExp.length() > 0 && !maskExp.equals("custom")) {
			extra.put(MASKER_EXP,maskExp);
		}
	}
	
	public Boolean isGeoIp() {
		return getExtra(GEO_IP, false, true);
	}
	
	public void setGeoIp(Boolean geoIp) {
		// A null argument is stored as the text "null", which isGeoIp reads back as false.
		extra.put(GEO_IP,String.valueOf(geoIp));
	}

	public String getOptionalName() {
		return optionalName;
	}

	public void setOptionalName(String optionalName) {
		this.optionalName = optionalName;
	}
	
	public String getStopPattern() {
		return getExtra(STOP_PATERN_EXP, "", true);
	}
	
	public void setStopPattern(String stopPattern) {
		if(stopPattern != null && stopPattern.length() > 0) {
			extra.put(STOP_PATERN_EXP,stopPattern);
		}
	}

	public String getColumnType() {
		return getExtra(COLUMN_TYPE_KEY, "", true);
	}
	
	public void setColumnType(String columnType) {
		if(columnType != null && columnType.length() > 0) {
			extra.put(COLUMN_TYPE_KEY,columnType);
		}
	}
	
	
}
