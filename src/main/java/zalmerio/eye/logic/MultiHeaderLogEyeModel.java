/*
 * Adapts a MultiRecordsMaskTableModel to the LogEyeModel interface. It forwards column counts,
 * source ids, current values and column names to that model, and caches each row color for the
 * most recently requested row.
 */
package zalmerio.eye.logic;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.logview.LogEyeModel;

public class MultiHeaderLogEyeModel extends LogEyeModel
{
	MultiRecordsMaskTableModel mrModel;
	public MultiHeaderLogEyeModel(String _baseDirectory, MultiRecordsMaskTableModel model)
	{
		super(_baseDirectory, null, model);
		mrModel = model;
		// Runs after the superclass constructor, so these settings replace whatever values the
		// constructor set.
		resetExternal();
	}

	
	private void resetExternal() {
		showExternal = false;
		showLineNumber = false;
		extraTypes = new int[0];
	}
	
	/**
	 * @return the total number of columns in a record within a box
	 */
	public int getColumnCount()
 	{
		int result = model.getColumnCount();
		// After resetExternal, extraTypes is empty, so this adds nothing unless extraTypes is
		// reassigned.
		result += extraTypes.length;
		return result;
	}
	
	public String getColorForRecord(int row) {
		CustomizationManager custMgr = mrModel.getCurrentCustom();
		// The cache holds a single row, so a repeated call for the same row returns the stored
		// color without consulting the customization manager again.
		if (lastRow == row) return lastColor;
		lastColor = custMgr.getColorForRecord(model.getRowColumns(row));
		lastRow = row;
		return lastColor;
	}
	
	/**
	 * @return the background color related to a row
	 */
	public String getBackgroundColorForRecord(int row)
	{
		if (lastBackRow == row) return lastBackColor;
		lastBackColor = mrModel.getBackgroundColorForRecord(row);
		lastBackRow = row;
		return lastBackColor;
	}
	
	public int getCellExtraType(int columnIndex)
	{
		// Returning -1 for every column means the line-number styling in
		// MultiHeaderLogEyeCellRenderer, which checks for 1, never applies.
		return -1;
	}

	
	public int getMinColumnCount(){
		return mrModel.getMinColumnCount();
	}
	
	public int getMaxColumnCount(){
		return mrModel.getMaxColumnCount();
	}
	
	public String getRowSourceId(zalmerio.eye.data.Record rec) { return mrModel.getRowSourceId(rec);}



	public void setCurrentValues(String type){
		mrModel.setCurrentValues(type);
	}
	
	public int getCurrentColumnCount() {return mrModel.getCurrentColumnCount();}
	
	public String getCurrentMaskerColumnName(int columnIndex) {
		return mrModel.getCurrentMaskerColumnName(columnIndex);
	}

}
