package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.SourceIPMask;

/**
 * Converter of type "sourceip". It differs from IPZalmerioConverter in its type name and in
 * producing a SourceIPMask.
 */
public class SourceIPZalmeRioConverter extends IPZalmerioConverter{

	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType(){
		return "sourceip";
	}

	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		SourceIPMask mask = new SourceIPMask();
		updateColumnName(mask);
		return mask;
	}	
}
