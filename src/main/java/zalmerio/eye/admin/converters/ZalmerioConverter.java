/*
 * Abstract base for column converters that are chained into a doubly linked list through next and
 * prev. Each node holds its first column index, a Properties bag of settings, an optional column
 * name and a reference index. Linking a node with setNext, or changing its column index, pushes
 * indexes down the chain, so each later node's index follows from the columns that earlier nodes
 * take up. Methods ending in ToEnd walk from this node to the tail and join their results. The
 * properties decide which format, transformers and mask columns are built, while subclasses supply
 * the type, the pattern, the main mask column and data parsing.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.BlockZalmerioFormat;
import zalmerio.eye.data.util.formats.FixCharsZalmerioFormat;
import zalmerio.eye.data.util.formats.RegexpBoundaryFormat;
import zalmerio.eye.data.util.formats.TrimZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractor;
import zalmerio.eye.data.util.transformers.DatePatternTransformer;
import zalmerio.eye.data.util.transformers.GeoIPDataTransformer;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.NoDateDataTransformer;
import zalmerio.eye.data.util.transformers.NoYearDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ZalmerioConverter implements Cloneable{
   
    public static final String DATA_SEPARATOR=";";
    public static final String MASKER_PROPERTY="masker";
    
    public static final String REF_INDEX_KEY="refIndex";
    public static final String REF_NAME_KEY="refName";
    public static final String SOURCE_PATTERN_KEY = "sourcePattern";
    public static final String SOURCE_LEVEL_KEY = "sourceLevel";

    /**
     * Forward and backward links. Name lookups walk both directions, and index propagation walks
     * forward.
     */
    protected ZalmerioConverter next;
    protected ZalmerioConverter prev;
    /**
     * Index of the first column this converter produces. Geo columns, when present, follow it.
     */
    protected int column_index;
    protected String dataPattern;
    protected Properties prop=new Properties();
    protected String columnName;
    /**
     * -1 means not yet resolved. Once it is 0 or more, updateRefIndex keeps it unchanged.
     */
    protected int refIndex=-1;
    protected String timezoneSourceId;
    
    
    public ZalmerioConverter(){
        column_index=0;
    }
    
    public void setNext(ZalmerioConverter next){
        setNext(next,true);
    }

    /**
     * Links both directions. With changeColumnIndex false, the existing indexes of the following
     * nodes are left as they are.
     */
    public void setNext(ZalmerioConverter next, boolean changeColumnIndex){
        this.next=next;
        if (next!=null){
            next.prev=this;
        }
        if (next!=null && changeColumnIndex){
            setNextColumnIndex();
        }
    }

    
    protected void setNextColumnIndex(){
        // The next converter starts right after this one's own column and its extra columns. Its
        // setColumnIndex then repeats this down the chain.
        next.setColumnIndex(column_index+getExtraColumnsCount()+1);
    }
    
    /**
     * Counts the colon-separated geo types. One is taken off when the geo data comes from another
     * column. Example: index 3 with geoType "country:city" gives 2 extra columns, so the next
     * index is 6. If refIndex resolves to 1, it gives 1 extra column, so the next index is 5.
     */
    protected int getExtraColumnsCount() {
        int result = 0;
        String geoType = getGeoIPTypes();
        if (geoType != null && geoType.length() > 0) {
            String types[] = geoType.split(":");
            result += types.length;
        }
        if (result > 0){
            // Resolving the reference here can trigger a name search along the whole chain.
            updateRefIndex();
            if (refIndex >= 0 && refIndex != column_index){
                result--;
            }
                
        }
        return result;
    }

    public void setColumnIndex(int index){
        this.column_index=index;
        if (next!=null){
            setNextColumnIndex();
        }
    }
    
    public int getColumnIndex(){
        return column_index;
    }

    public ZalmerioConverter getNext() {
        return next;
    }
    
    public String getDataPattern() {
        return dataPattern;
    }

    /**
     * Falls back to the properties, serialized as text. With no properties it yields an empty
     * string.
     */
    protected String createDataPattern(){
        String result = "";
        if (prop.size() > 0){
            result = ZalmerioUtil.getStringFromProperties(prop);
        }
        return result;
    }
    
    public void setDataPattern(String dataPattern) {
        this.dataPattern = dataPattern;
    }
    
    /**
     * Builds "{type[:columnName][,data]}". An explicit data pattern that is not blank wins over
     * one built from the properties. The comma is added only when there is data, so a bare type
     * gives "{type}".
     */
    public String getZalmerioPattern(){
        String data=getDataPattern();
        String type=getType();
        if (getColumnName() != null){
            type += ":" +getColumnName();
        }
        if (data != null && data.trim().length()>0){
            data =","+ data;
        } else {
            data=createDataPattern();
            if (data!=null && data.trim().length()>0){
                data =","+ data;
            }
        }
        return "{"+type+data+"}";
    }
    
    public String getZalmerioPatternToEnd(){
        String result=getZalmerioPattern();
        if (next != null){
            result += next.getZalmerioPatternToEnd();
        }
        return result;
    }
    
    public String getPatternToEnd(){
        String result=getPattern();
        if (next != null){
            result += next.getPatternToEnd();
        }
        return result;
    }
    
    /**
     * Appends this converter's mask columns, then recurses, so the list ends up in chain order
     * from this node to the tail.
     */
    public void getMaskColumnToEnd(List list){
        MaskColumn[] data=getMaskColumns();
        if (data!=null){
            for (int i=0;i<data.length;i++){
                list.add(data[i]);
            }
        }
        if (next!=null){
            next.getMaskColumnToEnd(list);
        }
    }
    
    /**
     * Object.clone gives a shallow copy, so the copy shares next, prev and the same prop object
     * with the original.
     */
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }
    
    /**
     * Geo and masker transformers target this converter's column. A single one is returned as is,
     * two are wrapped in MultiDataTransformer (geo first), and none gives null. The flag
     * geoip=true with no geoType yields an empty type list, so no geo transformer is built.
     */
    public DataPatternTransformer getDataTransformer(){
        List list = new ArrayList();
        
        String geoType = getGeoIPTypes();
        if (geoType != null && geoType.length() > 0) {
            // The geo transformer gets the resolved reference index, which may still be -1.
            GeoIPDataTransformer geo = new GeoIPDataTransformer(getColumnIndex(),getRefIndex(),0);
            String types[] = geoType.split(":");
            for (int i = 0; i < types.length; i++) {
                types[i] = types[i].trim();
                if (types[i].length() > 0){
                    geo.addMask(types[i]);
                }
            }
            list.add(geo);
        }
        
        String property=prop.getProperty(MASKER_PROPERTY);
        if (property!=null && property.length()>0){
            list.add(new MaskerDataTransformer(property,getColumnIndex(),getColumnIndex()));
        }
            
        if (list.size() > 0){
            if (list.size() == 1){
                return (DataPatternTransformer)list.get(0);
            }
            return new MultiDataTransformer((DataPatternTransformer[])list.toArray(new DataPatternTransformer[list.size()]));
        }
        return null;
    }

    protected void updateColumnName(MaskColumn column) {
        if (columnName != null && columnName.length() > 0){
            column.setName(columnName);
        } else {
            // Without an explicit name, the 1-based column number is appended. For example,
            // "String" at index 2 becomes "String 3".
            column.setName(column.getName() + " " + (getColumnIndex() + 1));
        }
    }

    /**
     * Checks the properties in a fixed order: charsLength, stopPattern, delimiterChars,
     * blockChars. The first usable one decides the format, and when none applies the result is
     * null. Surrounding double quotes are removed from each value.
     */
    public ZalmerioFormat getZalmerioFormat(){
        String property=prop.getProperty("charsLength");
        int length=-1;
        if (property!=null && property.length()>0){
            if (property.length()>1 && property.startsWith("\"") && property.endsWith("\"")){
                property=property.substring(1,property.length()-1);
            }
            try{
                // A value that is not numeric leaves length at -1, so the character-string
                // constructor is used instead of the fixed length.
                length=Integer.parseInt(property);
            } catch (Exception e){}
            if (length>0 || property.length()>0){
                FixCharsZalmerioFormat fixChars=null;
                if (length==-1){
                    fixChars=new FixCharsZalmerioFormat(getColumnIndex(),property);
                } else {
                    fixChars=new FixCharsZalmerioFormat(getColumnIndex(),length);
                }
                // trimChars only refines a fixed-chars format. It is ignored for the other
                // formats.
                property=prop.getProperty("trimChars");
                if (property!=null){
                    if (property.length()>1 && property.startsWith("\"") && property.endsWith("\"")){
                        property=property.substring(1,property.length()-1);
                    }
                    if (property.length()>0){
                        fixChars.setTrimChars(property);
                    }
                }
                return fixChars;
            }
        }
        property=prop.getProperty("stopPattern");
        if (property!=null){
            if (property.length()>1 && property.startsWith("\"") && property.endsWith("\"")){
                property=property.substring(1,property.length()-1);
            }
            if (property.length()>0){
                return new RegexpBoundaryFormat(getColumnIndex(),property);
            }
        }
        property=prop.getProperty("delimiterChars");
        if (property!=null){
            if (property.length()>1 && property.startsWith("\"") && property.endsWith("\"")){
                property=property.substring(1,property.length()-1);
            }
            if (property.length()>0){
                return new TrimZalmerioFormat(getColumnIndex(),property);
            }
        }
        property=prop.getProperty("blockChars");
        if (property!=null){
            // Quotes are removed here only when the value is longer than 3 characters. For
            // example, "\"[]\"" becomes "[]", but "\"a\"" keeps its quotes.
            if (property.length()>3 && property.startsWith("\"") && property.endsWith("\"")){
                property=property.substring(1,property.length()-1);
            }
            if (property.length()>0){
                return new BlockZalmerioFormat(getColumnIndex(),property);
            }
        }
        return null;
    }
    
    public boolean isMultiLine() {
        return isMultiLineProperty();
    }

    /**
     * Only a case-insensitive "true" counts. Any other value, or a missing one, means false.
     */
    protected boolean isMultiLineProperty() {
        String property=prop.getProperty("multiLine");
        return property!=null && property.equalsIgnoreCase("true");
    }

    
    public void updatePropertiesFromString(String propData) {
        ZalmerioUtil.addPropertiesFromString(propData, prop);
    }

    // reads the leading key=value part into the properties and returns what follows it
    protected String updateBasicData(String data){
        // Data is consumed only when an '=' appears after the first character. Example:
        // "a=1;b=2;,rest" finds ";," at 7, so the properties are "a=1;b=2;" and "rest" is
        // returned. "a=1,x" splits at the first comma, and a string with no comma is consumed
        // whole, returning "".
        int index=data.indexOf("=");
        if (index>0){
            int index1=data.indexOf(";,")+1;
            if (index1<1){
                index1=data.indexOf(",");
            }
            if (index1<0){
                index1=data.length();
            }
            String propData=data.substring(0,index1);
            updatePropertiesFromString(propData);
            if (index1<data.length()){
                data=data.substring(index1+1);
            } else {
                data="";
            }
        }
        return data;
    }
    
    /**
     * Returns the trimmed geoType. It returns "" when only geoip=true is set, and null when
     * neither key is set. Callers treat both "" and null as having no extra geo columns.
     */
    protected String getGeoIPTypes() {
        String geoType = prop.getProperty("geoType");
        String isGeoIP = prop.getProperty("geoip");
        if ((geoType == null || geoType.length() == 0) && isGeoIP != null && isGeoIP.equalsIgnoreCase("true")) {
            geoType = "";
        }

        if (geoType != null) {
            geoType = geoType.trim();
        }
        return geoType;
    }

    /**
     * geoType "none" does not count as geo here, but geoip=true always does.
     */
    protected boolean isGeoIP() {
        String geoType = prop.getProperty("geoType");
        String isGeoIP = prop.getProperty("geoip");
        return isGeoIP != null && isGeoIP.equalsIgnoreCase("true") || (geoType != null && geoType.length() > 0 && !geoType.equalsIgnoreCase("none"));
    }
    
    public String getFieldTypes() {
        return prop.getProperty("ftype");
    }

    /**
     * The main column comes first. The GEOIP category is set after the "category" property, so it
     * overrides that property. Then one StringMask follows for each non-empty geo type, named with
     * its first letter in upper case, so "country:city" adds "Country" and "City".
     */
    public MaskColumn[] getMaskColumns(){
        ArrayList<MaskColumn> list = new ArrayList<MaskColumn>();
        MaskColumn column = getMaskColumn();
        if (column != null) {
            updateMaskColumnCategories(column);
            if (isGeoIP()){
                column.setCategory(MaskColumn.GEOIP_CATEGORY);
            }
            updateMaskColumnFieldTypes(column);
            list.add(column);
        }

        String geoType = getGeoIPTypes();
        if (geoType != null && geoType.length() > 0) {
            String types[] = geoType.split(":");
            for (int i = 0; i < types.length; i++) {
                MaskColumn mask = new StringMask();
                types[i] = types[i].trim();
                updateColumnName(mask);
                if (types[i].length() > 0) {
                    String name = types[i];
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    mask.setName(name);
                    list.add(mask);
                }
            }
        }

        return list.toArray(new MaskColumn[list.size()]);
    }

    protected void updateMaskColumnCategories(MaskColumn column) {
        String category = prop.getProperty("category");
        if (category != null && category.length() > 0) {
            column.setCategory(category);
        }
    }
    
    protected void updateMaskColumnFieldTypes(MaskColumn column) {
        String fieldTypes = getFieldTypes();
        if (fieldTypes != null && fieldTypes.length() > 0) {
            column.setFieldTypes(fieldTypes);
        }
    }

    public abstract void setData(String data);
    public abstract MaskColumn getMaskColumn();
    public abstract String getPattern();
    public abstract String getType();

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The search skips this node. It checks the following nodes before the preceding ones and
     * ignores case, so the nearest forward match wins.
     */
    protected ZalmerioConverter findConverterByName(String name){
        ZalmerioConverter result=next;
        while (result!=null){
            if (result.getColumnName()!=null && result.getColumnName().equalsIgnoreCase(name)){
                return result;
            }
            result=result.next;
        }
        result=prev;
        while (result!=null){
            if (result.getColumnName()!=null && result.getColumnName().equalsIgnoreCase(name)){
                return result;
            }
            result=result.prev;
        }
        return null;
    }

    /**
     * Each node answers through getColumnIndexByName, so subclasses that override it can match
     * names other than the plain column name.
     */
    protected int findConverterIndexByName(String name){
        ZalmerioConverter result=next;
        while (result!=null){
            int index=result.getColumnIndexByName(name);
            if (index>=0){
                return index;
            }
            result=result.next;
        }
        result=prev;
        while (result!=null){
            int index=result.getColumnIndexByName(name);
            if (index>=0){
                return index;
            }
            result=result.prev;
        }
        return -1;
    }
    
    public int getColumnIndexByName(String name){
        if (getColumnName()!=null && getColumnName().equalsIgnoreCase(name)){
            return getColumnIndex();
        }
        return -1;
    }

    public boolean isPatternColumn(){
        return true;
    }

    public Properties getProp() {
        return prop;
    }

    /**
     * An explicit refIndex property is preferred, and a value that is not numeric throws
     * NumberFormatException. Otherwise refName is looked up by column index. A failed lookup
     * leaves -1, so later calls search again.
     */
    protected void updateRefIndex(){
        if (refIndex>=0){
            return;
        }
        String value=prop.getProperty(REF_INDEX_KEY);
        if (value!=null && value.length()>0){
            refIndex=Integer.parseInt(value);
        }
        if (refIndex < 0){
            value=prop.getProperty(REF_NAME_KEY);
            if (value!=null && value.length()>0){
                int index=findConverterIndexByName(value);
                if (index>=0){
                    refIndex=index;
                }
            }
        }
    }
    
    /**
     * The base result has every flag false.
     */
    public ZalmerioConverterCompareResult compareToConverter(ZalmerioConverter converter){
        return new ZalmerioConverterCompareResult();
    }

    public int getRefIndex() {
        return refIndex;
    }

    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }
    
    public String[] getConveterExtNames() {
    	return getConveterExtNames(false);
    }

    public String[] getConveterExtNames(boolean doClone) {
		return null;
    }

	public boolean isStringConverter(){
		return false;
	}

    public String getTimezoneSourceId() {
        return timezoneSourceId;
    }
    
    public void setTimezoneSourceId(String timezoneSourceId) {
        this.timezoneSourceId = timezoneSourceId;
    }
    
    /**
     * Uses this converter's own column index for the transformer.
     */
    protected DatePatternTransformer createTransformerForDateSource(String dateSource, String dateFormat) {
        return createTransformerForDateSource(getColumnIndex(),dateSource,dateFormat);
    }

	 /**
	  * Uses a temporary DateZalmerioConverter to inspect the date format. A transformer is returned
	  * only when the format lacks day-of-year, or lacks a year or asks for year verification, and
	  * the source is one of fileName, lastModified, fileHeader or currentDate; otherwise null.
	  */
	 protected DatePatternTransformer createTransformerForDateSource(int colIndex, String dateSource, String dateFormat)
	 {
    	// The temporary converter is not linked into any chain, so setting its index changes
    	// nothing else.
    	DateZalmerioConverter dateConverter = new DateZalmerioConverter();
    	dateConverter.setColumnIndex(colIndex);
    	dateConverter.setData(dateFormat);
    	if (!dateConverter.isHaveDayOfYear()) {
    		// the format has no day of year
    		NoDateDataTransformer mask = new NoDateDataTransformer(); 
    		mask.setDateIndex(dateConverter.getColumnIndex());
    		// A null source goes on to the final return of null.
    		if (dateSource != null) {
    			if(dateSource.equals("fileName")){
    				mask.setUseDateFromFileName();
    			} else if (dateSource.equals("lastModified")){
    				mask.setUseDateFromFileLastModified();
    			} else if (dateSource.equals("fileHeader")){
    				mask.setUseDateFromFileHeader();
    			} else if (dateSource.equals("currentDate")){
    				mask.setUseDateFromCurrentTime();
    			} else {
					return null;
				}
    			return mask;
			}
    	} else {
    		if (dateConverter.getNumYearDigits() == 0 || dateConverter.isVerifyYear()){
    			NoYearDataTransformer mask = new NoYearDataTransformer(dateConverter.getColumnIndex(), dateConverter.getDateFormat());
    			mask.setVerifyYear(dateConverter.isVerifyYear());
    		
    			if (dateSource != null) {
    				if(dateSource.equals("fileName")){
    					mask.setUseDateFromFileName();
    				} else if (dateSource.equals("lastModified")){
    					mask.setUseDateFromFileLastModified();
    				} else if (dateSource.equals("fileHeader")){
    					mask.setUseDateFromFileHeader();
    				} else if (dateSource.equals("currentDate")){
    					mask.setUseDateFromCurrentTime();
    				} else {
    					return null;
    				}
    				return mask;
    			}
    		}
    	}
    	return null;
    }
    
    public boolean isUseRefName() {
		// True once a reference column has been resolved or set.
		return refIndex >= 0;
	}
    
    public boolean isDynamic() {
    	return false;
    }
    
    public ColumnDataPatternExtractor getColumnDataPatternExtractor() {
    	return null;
    }
}
