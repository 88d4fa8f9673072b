package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.ThreadMask;

/**
 * Converter of type "thread" that builds a ThreadMask instead of its parent's StringMask.
 */
public class ThreadZalmerioConverter extends TextZalmerioConverter{

	public ThreadZalmerioConverter(){
		
	}
	
	public ThreadZalmerioConverter(String columnName){
		setColumnName(columnName);
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "thread";
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		// The mask always starts from the name "Thread". The parent's columnName branch and
		// uiMessageLength handling are not used here.
		ThreadMask mask = new ThreadMask("Thread");
		updateColumnName(mask);
		return mask;
	}
}
