package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.IDMask;
import zalmerio.eye.data.masks.MaskColumn;

/**
 * This converter handles ID columns. 
 * Basically this type is sub type of 'text' but uses an ID mask
 *
 */
public class IDZalmerioConverter extends TextZalmerioConverter{
	
	/**
	 * Keeps the text behaviour but reports type "id" and uses an ID mask.
	 */
	public IDZalmerioConverter(){}
	
	public IDZalmerioConverter(String columnName){
		setColumnName(columnName);
	}
	public String getType(){
		return "id";
	}
	public MaskColumn getMaskColumn(){ 
		IDMask mask = new IDMask("ID");
		updateColumnName(mask);
		return mask;
	}
}
