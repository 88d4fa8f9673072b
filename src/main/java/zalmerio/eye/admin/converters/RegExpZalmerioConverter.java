package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.RegExpDataTransformer;
import zalmerio.eye.data.util.transformers.ReplaceAllDataTransformer;

/**
 * Represents a converter which extracts its data by a regular expression.
 */
public class RegExpZalmerioConverter extends RecursiveConverter{

	protected String regexp = "";
	
	/**
	 * Creates a new instance of this class.
	 */
	public RegExpZalmerioConverter(){}
	
	/**
	 * Creates a new instance of this class.
	 * @param regexp a string which represents a regular expression that will be applied on this converter data.
	 * @param refIndex an int which represents the column referenced by this converter.
	 */
	public RegExpZalmerioConverter(String regexp, int refIndex){
		this.regexp = regexp;
		this.refIndex = refIndex;
	}
	

	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		// The raw data is stored as given, before the quotes are stripped or the basic data is
		// parsed. A null value fails at the startsWith check below.
		setDataPattern(data);
		// Clear any earlier reference, so that a quoted expression or data without one ends up as
		// a pattern column.
		refIndex = -1;
		boolean checkForBasicData = true;
		// Data wrapped in single quotes is taken as the expression itself, so commas and '='
		// inside it are never read as basic data. For example, 'a,b=c' becomes the expression
		// a,b=c.
		if (data.startsWith("'") && data.endsWith("'")){
			data = data.substring(1, data.length()-1);
			checkForBasicData = false;
		}
		if (checkForBasicData){
			int index = data.indexOf(",");
			// Basic data is parsed only when both a ',' and an '=' appear after the first
			// character.
			if (index > 0){
				int index1 = data.indexOf("=");
				if (index1 > 0){
					data = updateBasicData(data);					
				}
			}
			updateRefIndex();
		}
		// The trim also applies to quoted data, so spaces just inside the quotes are dropped.
		regexp = data.trim();
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		MaskColumn mask = new StringMask();
		String columnType = prop.getProperty("columnType");
		if (columnType!=null && columnType.length()>0){
			// A non-empty columnType replaces the default StringMask.
			mask = getMaskColumn(columnType);
		}
		updateColumnName(mask);
		if (mask instanceof StringMask){
			int length = -1;
			String property = prop.getProperty("uiMessageLength");
			if (property!=null){
				try{
					length = Integer.parseInt(property);
				}catch (Exception e) {}
			}
			// A missing, non-numeric, zero or negative uiMessageLength leaves the mask length
			// untouched. It only applies when the mask is still a StringMask.
			if (length>0){
				((StringMask)mask).setUiMessageLength(length);
			}
		}
		return mask;
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return an empty string if the converter references another column, otherwise a pattern in the shape {column number}.
	 */
	public String getPattern() {
		updateRefIndex();
		// A converter that reads another column adds no placeholder to the line pattern. A
		// reference to its own column still counts as a pattern column.
		if (refIndex!=-1 && refIndex!=column_index)
			return "";
		return "{" + column_index + "}";
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "regexp";
	}
	
	/**
	 * Creates a new DataPatternTransformer object which will process the data with specific pattern.
	 * @return a new DataPatternTransformer object.
	 */
	public DataPatternTransformer getDataTransformer() {
		// Transformers run in list order: the regular expression first, then replaceAll on the
		// same column, then the columnType transformers, then the inherited ones.
		List list = new ArrayList();
		updateRefIndex();
		RegExpDataTransformer result = getRegExpDataTransformer();
		result.setUseMultiLine(isMultiLine());
		list.add(result);
		
		String replaceAll = prop.getProperty("replaceAll");
		if (replaceAll!=null && replaceAll.length()>0){
			String replaceStr = prop.getProperty("replaceWith");
			// replaceAll needs a non-empty pattern, but replaceWith may be empty, which deletes
			// the matches.
			if (replaceStr!=null){
				ReplaceAllDataTransformer replaceAllTrans = new ReplaceAllDataTransformer(replaceAll, replaceStr, getColumnIndex(), getColumnIndex());
				list.add(replaceAllTrans);
			}
		}
		String storeData = prop.getProperty("storeData");
		if (storeData!=null){
			// Any storeData value other than true or false leaves the transformer's own default.
			if (storeData.equalsIgnoreCase("true")){
				result.setStoreData(true);
			}else if (storeData.equalsIgnoreCase("false")){
				result.setStoreData(false);
			}
		}

		String columnType = prop.getProperty("columnType");
		addDataTransformerToList(list, columnType,super.getProp());

		DataPatternTransformer transformer = super.getDataTransformer();
		if (transformer!=null){
			transformer.addTransformerToList(list);
		}
		if (list.size()>0){
			// A single transformer is returned bare rather than wrapped in a MultiDataTransformer.
			if (list.size()==1){
				return (DataPatternTransformer)list.get(0);
			}else{
				return new MultiDataTransformer((DataPatternTransformer[])list.toArray(new DataPatternTransformer[list.size()]));
			}
		}		
		return null;
	}
	
	protected RegExpDataTransformer getRegExpDataTransformer(){
		return new RegExpDataTransformer(regexp, getColumnIndex(), getRefIndex());
	}
	
	/**
	 * Indicates whether the current converter has no referenced column to another converter.
	 * @return true if the converter has no referenced column, false otherwise.
	 */
	public boolean isPatternColumn(){
		return refIndex==-1;
	}
	
	/**
	 * Indicates the current regexp pattern that defined by this converter.
	 * @return a string which represents the current regexp expression.
	 */
	public String getRegexp() {
		return regexp;
	}

	/**
	 * Defines a new regexp expression with this converter.
	 * @param regexp a string with regular expression that will be used by the converter.
	 */
	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}
}
