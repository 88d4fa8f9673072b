package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;

/**The class represents the EOL flag used to process multi line entity.
 * The implementation does not do anything, but class is used to determinate
 * whether the entity extends to next line.
 */
public class EOLZalmerioConverter extends ZalmerioConverter {
	/**
	 * An EOL takes no column, so the next converter gets the same index. next must not be null.
	 */
	protected void setNextColumnIndex(){
		next.setColumnIndex(column_index);
	}
	public MaskColumn getMaskColumn(){
		return null;
	}
	
	public String getPattern(){
		return "\\n";
	}
	/**
	 * Ignores the data pattern; this converter has no fields.
	 * @param data
	 */
	public void setData(String data){
	}
	
	/**
	 * Returns a type string for this converter for used in xml or other places.
	 * @return EOL type String.
	 */
	public String getType(){
		return "eol";
	}
}
