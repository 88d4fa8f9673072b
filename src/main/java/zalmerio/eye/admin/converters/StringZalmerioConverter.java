package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;

/**
 * Represents a helper class for reading and writing strings.
 */
public class StringZalmerioConverter extends ZalmerioConverter{

	/**
	 * Creates a new instance of this class.
	 */
	public StringZalmerioConverter(){
		
	}
	
	/**
	 * Creates a new instance of this class.
	 * @param columnName the column name which will be assigned to its related string mask.
	 */
	public StringZalmerioConverter(String columnName){
		setColumnName(columnName);
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return a string which represents a pattern in the shape {column number}.
	 */
	public String getPattern() {
		return "{" + column_index + "}";
	}
	
	/**
	 * Sets the data to the converter; a remaining non-empty value becomes the column name.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		// Null or empty data is ignored. Unlike the regexp converter, the data is trimmed before
		// it is stored as the pattern.
		if (data==null || data.length()<=0) return;
		data = data.trim();
		setDataPattern(data);
		String name = updateBasicData(data);
		// The column name is replaced only by a non-empty leftover, so an earlier name survives
		// data that holds only basic data.
		if (name.length()>0){
			setColumnName(name);
		}
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "string";
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		// A missing, non-numeric or non-positive uiMessageLength is ignored in both branches.
		int length = -1;
		String property = prop.getProperty("uiMessageLength");
		if (property!=null){
			try{
				length = Integer.parseInt(property);
			}catch (Exception e) {}
		}
		// An explicit column name takes precedence, and updateColumnName is skipped for it.
		if (columnName!=null){
			StringMask mask = new StringMask(columnName);
			if (length>0){
				mask.setUiMessageLength(length);
			}
			return mask;
		}
		StringMask result = new StringMask();
		updateColumnName(result);
		if (length>0){
			result.setUiMessageLength(length);
		}
		return result;
	}

	/**
	 * Indicates if the current converter has a pattern which its data is a string.
	 * @return true if the data is a string, false otherwise.
	 */
	public boolean isStringConverter(){
		return true;
	}
}
