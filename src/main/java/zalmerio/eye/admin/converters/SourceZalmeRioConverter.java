package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.SourceMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.SourceTransformer;

/**
 * Represents a converter which provides the source of the data as a column.
 * <p>It takes no part of the text pattern.</p> 
 */
public class SourceZalmeRioConverter extends ZalmerioConverter{

	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType(){
		return "source";
	}

	/**
	 * Creates a new DataPatternTransformer object which will process the data with specific pattern.
	 * @return a new DataPatternTransformer object.
	 */
	public DataPatternTransformer getDataTransformer() {
		return new SourceTransformer(getColumnIndex());
	}	

	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		// Null data is ignored and keeps the current settings. The pattern is stored before
		// trimming, and the trimmed data is used only for the basic data.
		if (data==null) return;
		setDataPattern(data);
		data = data.trim();
		data = updateBasicData(data);
		
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		SourceMask mask = new SourceMask();
		updateColumnName(mask);
		return mask;
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return an empty string.
	 */
	public String getPattern() {
		// Returns an empty string so that this column takes no place in the parsed line.
		return "";
	}	
}
