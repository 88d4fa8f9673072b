package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.TargetIPMask;

public class TargetIPZalmeRioConverter extends IPZalmerioConverter{

	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType(){
		return "targetip";
	}

	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		TargetIPMask mask = new TargetIPMask();
		updateColumnName(mask);
		return mask;
	}	
}
