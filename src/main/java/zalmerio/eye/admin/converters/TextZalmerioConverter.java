package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;

/**
 * Represents a helper class for reading and writing strings.
 */
public class TextZalmerioConverter extends ZalmerioConverter{

	
	/**
	 * Creates a new instance of this class.
	 */
	public TextZalmerioConverter(){
		
	}
	
	/**
	 * Creates a new instance of this class.
	 * @param columnName the column name which will be assigned to its related string mask that will be created.
	 */
	public TextZalmerioConverter(String columnName){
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
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		if (data==null) return;
		
		data = data.trim();
		setDataPattern(data);
		data = updateBasicData(data);
		if (data.length()>0){
			setColumnName(data);
		}
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "text";
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {		
		if (columnName != null) {
			int length = -1;
			String property = prop.getProperty("uiMessageLength");
			if (property != null) {
				try {
					length = Integer.parseInt(property);
				} catch (Exception e) {}
			}
			StringMask mask = new StringMask(columnName);
			if (length>0){
				mask.setUiMessageLength(length);
			}
			return mask;
		}
		
		int length = -1;
		String property = prop.getProperty("uiMessageLength");
		if (property != null) {
			try {
				length = Integer.parseInt(property);
			} catch (Exception e) {}
		}
		StringMask mask = new StringMask();
		updateColumnName(mask);
		if (length>0){
			mask.setUiMessageLength(length);
		}
		return mask;
	}
}
