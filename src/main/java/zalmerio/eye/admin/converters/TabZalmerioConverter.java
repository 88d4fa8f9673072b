package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;

/**
 * Represents a converter for a tab character in the pattern.
 * <p>It has no column of its own, so the next converter keeps its column index.</p>   
 */
public class TabZalmerioConverter extends ZalmerioConverter{

	/**
	 * Defines the next converter column index.
	 * The tab takes no column, so the next converter gets this converter's index.
	 */
	protected void setNextColumnIndex() {
		// Passing this converter's own index forward keeps the column numbering free of gaps. For
		// example, if the tab holds index 3, the next converter also gets 3.
		next.setColumnIndex(column_index);
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return null, as this converter has no column.
	 */
	public MaskColumn getMaskColumn() {
		// Returning null means that no column is created for the tab. Its setData ignores all data
		// for the same reason.
		return null;
	}

	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return a string which represents a tab.
	 */
	public String getPattern() {
		return "\t";
	}
	
	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType(){
		return "tab";
	}
}
