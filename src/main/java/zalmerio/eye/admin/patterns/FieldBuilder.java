/*
 * Holds the settings of one parsing field and turns them into text forms: an XML element, and an
 * attribute suffix kept in generalAttributes. Settings come from three sources. setConfiguration
 * reads a DOM element. update copies a converter's column name, index and Properties.
 * updatePatternFromMap reads a map of String arrays keyed by parameter names. Both update and
 * updatePatternFromMap rebuild generalAttributes from the current charsLength, trimChars,
 * delimiterChars, masker, geoip and fieldType values, so one of them must run after those values
 * change. validateFormat reports problems as a message string rather than by throwing.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Class <FieldBuilder> it's an zalmerio parsing item
 *
 */
public abstract class FieldBuilder implements Cloneable{
	/**
	 * Abstract base for one parsing field. Subclasses fix the type and build zalmerioPattern in
	 * updatePattern() from name, pattern and generalAttributes.
	 */
	static Logger log = Logger.getLogger(FieldBuilder.class);

	/**
	 * Tag name written by getConfiguration; setConfiguration does not check the tag of the element
	 * it receives.
	 */
	public static final String FIELD_BUILDER_TAG = "FieldBuilder";
	
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_PATTERN = "pattern";
	public static final String ATT_TYPE = "type";
	public static final String ATT_COLUMN_COLOR = "columnColor";
	public static final String ATT_URL = "url";
	public static final String ATT_CONVERTER_KEY = "converterKey";
	
	protected String id;
	protected String type;
	protected String name;
	
	//--Pars only
	protected String generalAttributes;
	
	//this field can be used as a pattern for a related converter
	protected String pattern;
	/**
	 * Rebuilt by each subclass's updatePattern, so any value set through the setter or copied from
	 * a converter lasts only until the next rebuild.
	 */
	protected String zalmerioPattern; //the composition of name + pattern
	
	protected String columnColor;
	
	//this is index of the item related to a view result table
	protected int colIndex = -1;
	
	protected String url;
	protected String converterKey;

	/**
	 * These three fields, masker and fieldType start as empty strings rather than null, so update
	 * and updatePatternFromMap can call length() on them when no source has set them.
	 */
	protected String charsLength = "";
	protected String trimChars = "";
	protected String delimiterChars = "";
	
	/**
	 * Converter settings stored by update; a clone shares this same Properties object because
	 * Object.clone copies the reference.
	 */
	protected Properties prop;
	
	//the flag is set to true when the txt for the related fielld data
	//is e part of an OR pattern
	protected boolean isOptional = false;
	//The <masker> attribute obfuscates the value of the designated capture groups
	//with asterisks (*) when rendering the line in different views 
	protected String masker = "";
	protected boolean geoip = false;
	protected String fieldType = "";

    protected String txtToParse = "";
    
    public FieldBuilder(){
	}

    /**
     * Method setConfiguration processes the basic settings from the configuration file
     * @param elem Element - the DOM xml item related to the configuration of the specific parsing item
     */
	public void setConfiguration(Element elem) {
		// A null element leaves every field unchanged. DOM getAttribute returns an empty string
		// for a missing attribute, so absent attributes become "" rather than null.
		if (elem==null) return;
		setId(elem.getAttribute(ATT_ID));
		setName(elem.getAttribute(ATT_NAME));
		setColumnColor(elem.getAttribute(ATT_COLUMN_COLOR));
		setUrl(elem.getAttribute(ATT_URL));
		setConverterKey(elem.getAttribute(ATT_CONVERTER_KEY));
		setPattern(elem.getAttribute(ATT_PATTERN));
	}
	
    /**
     * Method getConfiguration build the xml Element item containing the Field configuration
     * @param doc Document
     * @return Element
     */
	public Element getConfiguration(Document doc) {
		// Writes the six base attributes; subclasses add type and classKey to the returned element
		// and overwrite converterKey.
		Element elem = doc.createElement(FIELD_BUILDER_TAG);
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getName());
		elem.setAttribute(ATT_COLUMN_COLOR, getColumnColor());
		elem.setAttribute(ATT_URL, getUrl());
		elem.setAttribute(ATT_CONVERTER_KEY, getConverterKey());
		elem.setAttribute(ATT_PATTERN, getPattern());
		return elem;
	}

	/**
	 * @param converter
	 */
	public void update(ZalmerioConverter converter) {
		// With no converter nothing changes, including generalAttributes.
		if (converter==null) return;
		if (converter.getColumnName()!=null)
			this.name = converter.getColumnName();
		// The column index is always copied, even when getColumnName is null and the old name is
		// kept.
		this.colIndex = converter.getColumnIndex();

        this.prop = converter.getProp();
        // With a non-empty prop, each missing property becomes "" and geoip becomes false. With a
        // null or empty prop the previous values stay and are reused below.
        if (this.prop!=null && !this.prop.isEmpty()){
            this.charsLength =prop.getProperty("charsLength");
            this.charsLength = this.charsLength==null?"":this.charsLength;

            this.trimChars =prop.getProperty("trimChars");
            this.trimChars = this.trimChars==null?"":this.trimChars;

            this.delimiterChars =prop.getProperty("delimiterChars");
            this.delimiterChars = this.delimiterChars==null?"":this.delimiterChars;

            this.masker =prop.getProperty("masker");
            this.masker = this.masker==null?"":this.masker;

            String geoipStr = prop.getProperty("geoip");
            geoip = (geoipStr!=null)&&(geoipStr.equalsIgnoreCase("true"));

            this.fieldType =prop.getProperty("ftype");
            this.fieldType  = this.fieldType==null?"":this.fieldType;
        }

        // generalAttributes is rebuilt from scratch. The first present item gets a leading comma
        // and each later one a semicolon. Example: charsLength "5", trimChars " " and geoip true
        // give ",charsLength=5;trimChars= ;geoip=true".
        generalAttributes = "";
        if (this.charsLength.length()>0)
            generalAttributes += ",charsLength=" + this.charsLength;
        if (this.trimChars.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "trimChars=" + this.trimChars;
        }
        if (this.delimiterChars.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "delimiterChars=" + this.delimiterChars;
        }
        if (this.masker.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "masker=" + this.masker;
        }
        if (isGeoip()){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "geoip=true";
        }
        if (this.fieldType.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "ftype=" + this.fieldType;
        }
	}
	
	/**
	 * Implementations assign zalmerioPattern from the current fields. The subclasses call it at
	 * the end of updatePatternFromMap and from their update methods, so the pattern follows the
	 * new values.
	 */
	public abstract void updatePattern();
	
	//Geters and Setters
	/**
	 * @return the columnColor
	 */
	public String getColumnColor() {
		return columnColor;
	}

	/**
	 * @param columnColor the columnColor to set
	 */
	public void setColumnColor(String columnColor) {
		this.columnColor = columnColor;
	}
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * @return the converterKey
	 */
	public String getConverterKey() {
		return converterKey;
	}
	
	/**
	 * @param converterKey the converterKey to set
	 */
	public void setConverterKey(String converterKey) {
		this.converterKey = converterKey;
	}
	
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return this.name;
	}

    /**
     * Object.clone makes a shallow copy: String fields are shared without effect, but prop is the
     * same Properties object in both copies.
     */
    public Object clone() throws CloneNotSupportedException{
    	return super.clone();
    }

    public String getTxtToParse() {
        return txtToParse;
    }

    public void setTxtToParse(String txtToParse) {
        this.txtToParse = txtToParse;
    }
    
    public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	@SuppressWarnings("unchecked")
    public void updatePatternFromMap(Map pattInfoMap) {
        // Each map value is a String array, as in a request parameter map, and only its first
        // element is used, except for fieldType. An absent key keeps the current value. A present
        // key with a null or empty array clears the value to "" (or false).
        if (pattInfoMap==null || pattInfoMap.isEmpty()) return;

        if (pattInfoMap.containsKey("PattName")) {
            String[] values = (String[]) pattInfoMap.get("PattName");
            this.name = ((values == null || values.length == 0) ? "" : values[0]);
        }

        generalAttributes = "";
        if (pattInfoMap.containsKey("isOptional")) {
            String[] values = (String[]) pattInfoMap.get("isOptional");
            String isOPtionalStr = (values == null || values.length == 0) ? "" : values[0];
            // Only the exact lower-case "true" sets the flag, unlike geoip below, which ignores
            // case. isOptional is not written into generalAttributes.
            this.isOptional = (isOPtionalStr!=null && isOPtionalStr.equals("true"));
        }

        if (pattInfoMap.containsKey("charsLength")) {
            String[] values = (String[]) pattInfoMap.get("charsLength");
            this.charsLength = ((values == null || values.length == 0) ? "" : values[0]);
        }

        if (pattInfoMap.containsKey("trimChars")) {
            String[] values = (String[]) pattInfoMap.get("trimChars");
            this.trimChars = ((values == null || values.length == 0) ? "" : values[0]);
        }
                
        if (pattInfoMap.containsKey("delimiterChars")) {
            String[] values = (String[]) pattInfoMap.get("delimiterChars");
            this.delimiterChars = ((values == null || values.length == 0) ? "" : values[0]);
        }
                
        if (pattInfoMap.containsKey("geoip")) {
            String[] values = (String[]) pattInfoMap.get("geoip");
            this.geoip = (values!=null && values.length>0 && values[0].equalsIgnoreCase("true"));
        }

        // The masker choice is turned into a regular expression. "maskAll" masks the whole value
        // with "(.+)". "maskRegExp" takes the expression from maskerRegExp when that key has a
        // value. Any other value turns masking off.
        if (pattInfoMap.containsKey("masker")) {
            String[] values = (String[]) pattInfoMap.get("masker");
            this.masker = ((values == null || values.length == 0) ? "" : values[0]);
            if (this.masker!=null) {
                if (this.masker.equals("maskAll")){
                    this.masker = "(.+)";
                }else if (this.masker.equals("maskRegExp")){
                    if (pattInfoMap.containsKey("maskerRegExp")) {
                        String[] maskerRegExpValues = (String[]) pattInfoMap.get("maskerRegExp");
                        if (maskerRegExpValues!=null && maskerRegExpValues.length!=0)
                            this.masker = maskerRegExpValues[0];
                    }
                }else{
                    this.masker = "";
                }
            }
        }

        // All values are joined with commas, e.g. {"date","number"} gives "date,number". A present
        // key with no values clears fieldType.
        if (pattInfoMap.containsKey("fieldType"))
        {
            String[] values = (String[]) pattInfoMap.get("fieldType");
            this.fieldType = "";
            if (values!= null && values.length>0) {
                for (int i=0; i<values.length; i++){
                    String string = values[i];
                    if (this.fieldType.length()>0) this.fieldType += ",";
                    this.fieldType += string;
                }
            }
        }

        // Same layout as in update. The trimChars step tests charsLength instead of
        // generalAttributes, which gives the same separator because only charsLength can have been
        // added before it.
        if (this.charsLength.length()>0)
            generalAttributes += ",charsLength=" + this.charsLength;
        if (this.trimChars.length()>0){
            if (this.charsLength.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "trimChars=" + this.trimChars;
        }
        if (this.delimiterChars.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "delimiterChars=" + this.delimiterChars;
        }
        if (this.masker.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "masker=" + this.masker;
        }
        if (this.geoip){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "geoip=true";
        }
        if (this.fieldType.length()>0){
            if (generalAttributes.length()>0) generalAttributes += ";"; else generalAttributes += ",";
            generalAttributes += "ftype=" + this.fieldType;
        }
    }

	public String validateFormat(){
		// Returns "" when the field is valid, otherwise the first problem as a user-facing
		// message; FreeTextBuilder's override tests for a non-empty result.
		String ok = "";
		if (this.name!=null && this.name.equalsIgnoreCase("dummy"))
			return "'Dummy' it's not a valid name. Please insert a different name.";

		//check chars length: either a number or a valid regular expression
		if (charsLength.length()>0){
			// charsLength is accepted if it is a whole number such as "12" or, failing that, a
			// compilable regular expression such as "\d+". A value like "(" fails both checks and
			// is rejected.
			try {
				Integer.parseInt(charsLength);
			}
			catch (Exception e1) {
				try {
					Pattern.compile(charsLength);
				}
				catch (Exception e2) {
					return "Chars length input value is illegal";
				}
			}
		}
		return ok;
	}

	public String getCharsLength() {
		return charsLength;
	}

	public void setCharsLength(String charsLength) {
		this.charsLength = charsLength;
	}

	public String getDelimiterChars() {
		return delimiterChars;
	}

	public void setDelimiterChars(String delimiterChars) {
		this.delimiterChars = delimiterChars;
	}

	public String getTrimChars() {
		return trimChars;
	}

	public void setTrimChars(String trimChars) {
		this.trimChars = trimChars;
	}

	public String getMasker() {
		return masker;
	}

	public void setMasker(String masker) {
		this.masker = masker;
	}

	/**
	 * Merges properties parsed from propData into the Properties object that update took from the
	 * converter.
	 */
	protected void updatePropertiesFromString(String propData) {
		ZalmerioUtil.addPropertiesFromString(propData, this.prop);
	}

	public String getGeneralAttributes() {
		return generalAttributes;
	}

	public void setGeneralAttributes(String generalAttributes) {
		this.generalAttributes = generalAttributes;
	}

	/**
	 * the method verify if the fliedl references the same data type, like date
	 * 
	 * @param fieldToCompare the field to compare with
	 * @return
	 */
	public boolean isSameField(FieldBuilder fieldToCompare) {
		// Two fields match when their type strings are equal and, for a non-null charsLength,
		// their charsLength strings are equal too. this.type must be set, as the subclasses'
		// setConfiguration does.
		if (fieldToCompare==null) return false;
		boolean isSame = true;
		isSame = this.type.equals(fieldToCompare.getType());
		if (isSame){
			if (this.charsLength!=null && fieldToCompare !=null)
				isSame = this.charsLength.equals(fieldToCompare.charsLength);
		}
		return isSame;
	}
	
	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public boolean isGeoip() {
		return geoip;
	}

	public void setGeoip(boolean geoip) {
		this.geoip = geoip;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
