/*
 * Adapts a list of Record objects and a RecordMask to a table model. Visible column positions are
 * translated through the CustomizationManager into mask column indexes, where -1 means no column,
 * and cell values are formatted by the matching MaskColumn. The record list starts as the one held
 * by the RecordsResult; sorting replaces it with a new list, while setRecords and addRecords
 * change whichever list is current in place. The model also passes itself to the mask's
 * GlobalComparator, which reads sort values back through extractDataForRecord.
 */
package zalmerio.eye.data;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import omega.ui.models.OTableModel;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;

public class RecordsMaskTableModel implements OTableModel {
	
	/**
	 * Built in the constructor from the logview.cell.bgcolor UI property with a leading #; used
	 * wherever no per-cell color applies.
	 */
	protected String DEF_CELL_COLOR = "";
	/**
	 * Shared static formatter, fixed at exactly two fraction digits.
	 */
	protected static final DecimalFormat dc = new DecimalFormat();
	static {
		dc.setMaximumFractionDigits(2);
		dc.setMinimumFractionDigits(2);
	}
	
	/**
	 * Null when the model was built with a null RecordsResult; getRowCount treats that case as
	 * zero rows.
	 */
	protected List records = null;
	protected RecordMask masker = null;
	protected CustomizationManager custom = null;
	protected RecordsResult recResult;
	protected FilterManager filterManager;
	protected DataStatus dsStatus = null;

	protected String timeZoneId = null;


	public RecordsMaskTableModel(RecordsResult recResult, RecordMask masking, CustomizationManager _custom, FilterManager filterManager) {
		this.recResult = recResult;
		if (recResult!=null) {
			records = recResult.getRecords();
			dsStatus = recResult.getDsStatus();
		}
		masker = masking;
		custom = _custom;
		this.filterManager = filterManager; 
		Properties prop = Configuration.getInstance().getUIData();
		DEF_CELL_COLOR = "#" + prop.getProperty("logview.cell.bgcolor");
	}

	/**
	 * Counts only visible columns; getTotalColumnCount counts every mask column.
	 */
	public int getColumnCount() {
		return custom.getTotalVisibleCols();
	}
	
	public int getTotalColumnCount()
	{
		return masker.getCulomnsNumber();
	}

	/**
	 * A visible column with no mapping gives an empty name rather than an exception.
	 */
	public String getColumnName(int coulmnIndex) {
		int in = custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in == -1) return "";
		return masker.getMaskColumn(in).getName();
	}

	public String getColumnType(int coulmnIndex) {
		int in = custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in == -1) return "";
		return masker.getMaskColumn(in).getType();
	}
	
	public int getRowCount() {
		if( records == null) return 0;
		return records.size();
	}

	public Record getRecordAt(int rowIndex) {
		return (Record)records.get(rowIndex);
	}

	public String getBackgroundColorForRecord(int row)
	{
		return DEF_CELL_COLOR;
	}

	public String getBackgroundColorForRecord(int row, int coulmnIndex)
	{
		int in = custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in == -1) return DEF_CELL_COLOR;

		return custom.getBackgroundColorForCell(in);
	}

	public String getForgroundColorForRecord(int row)
	{
		return custom.getColorForRecord(getRecordAt(row).getAllFields());
	}

	/**
	 * The column index passed in is a visible position and is translated before use. A row with no
	 * similar records is formatted from its own field; otherwise formatSimilar receives the fields
	 * of all similar records for that column.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		if(rowIndex>=0 && rowIndex < getRowCount() && columnIndex < getColumnCount()) {
			Record rec = (Record)records.get(rowIndex);
			
			columnIndex = custom.getIndexFromCustomizedCol(columnIndex);
			if(columnIndex == -1) return null;

			Object result = rec.getFieldAt(columnIndex);

			if (rec.getSimilarSize() == 0) {
				result = masker.getMaskColumn(columnIndex).format(result);
			} else {
				result = masker.getMaskColumn(columnIndex).formatSimilar(rec.getAllSimilarFields(columnIndex));
			}

			return result;
		}
		return null;
	}

	/**
	 * Takes a raw mask index and skips the customization mapping; it always uses format, even for
	 * records that have similar entries.
	 */
	public Object getRealValueAt(int rowIndex, int columnIndex) {
		if(rowIndex>=0 && rowIndex < getRowCount() && columnIndex < getTotalColumnCount()) {
			Record rec = (Record)records.get(rowIndex);

			Object result = rec.getFieldAt(columnIndex);

			result = masker.getMaskColumn(columnIndex).format(result);

			return result;
		}
		return null;
	}

	public Object[] getRowColumns(int rowIndex) {
		if(rowIndex>=0 && rowIndex < getRowCount()) {
			return ((Record)records.get(rowIndex)).getAllFields();
		}
		return null;
	}

	/**
	 * Sorts a copy and swaps it in, so the RecordsResult list is no longer the one shown.
	 */
	public void sortGreatFirst(int columnIndex) {
		if(columnIndex < getColumnCount() && columnIndex >= 0) {
			columnIndex = custom.getIndexFromCustomizedCol(columnIndex);
			Object[] arr = records.toArray();
			Arrays.sort(arr, masker.getComparatorForCulomn(columnIndex, false,
					this));
			records = new ArrayList(Arrays.asList(arr));
		}
	}
	
	/**
	 * Hook that GlobalComparator uses to get the value being sorted on; a subclass can override it
	 * to sort on something other than the raw field.
	 */
	protected Object extractDataForRecord(int columnIndex, Record rec) {
		return rec.getFieldAt(columnIndex);
	}

	/**
	 * Same as sortGreatFirst but requests the reversed column comparator; null values still end up
	 * last.
	 */
	public void sortGreatLast(int columnIndex) {
		if(columnIndex < getColumnCount() && columnIndex >= 0) {
			columnIndex = custom.getIndexFromCustomizedCol(columnIndex);
			Object[] arr = records.toArray();
			Arrays.sort(arr, masker.getComparatorForCulomn(columnIndex, true, this));
			records = new ArrayList(Arrays.asList(arr));
		}
	}
	
    /**
     * Returns the column's own comparator, without the null handling and special-record handling
     * that GlobalComparator adds.
     */
    public Comparator getColumnComparator(int columnIndex, boolean asceding)
    {
        if(columnIndex < getColumnCount() && columnIndex >= 0) {
        	columnIndex = custom.getIndexFromCustomizedCol(columnIndex);
        	return masker.getMaskColumn(columnIndex).getComparator(asceding);
        }
        return null;
    }

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}

	/** the title is the source id of the first record **/
	public String getTitle() {
		if(records != null && records.size() > 0) {
			String id;
			Record rec = ((Record)records.get(0));
			id = rec.getSourceID();
			return id;
		}
		return null;
	}
	
	public boolean isUseFilter() {
		return filterManager!=null && filterManager.getActiveFilterId()!=null;
	}
	
	public void addRecords(List newRecords) {
		records.addAll(newRecords);
	}
	
	public List getRecords() {
		return records;
	}
	
	/**
	 * The new model's list is a subList view of the current list, not a copy, and the new model
	 * shares this model's mask, customization and filter manager.
	 */
	public RecordsMaskTableModel subModel(int fromIndex, int toIndex) {
		RecordsResult recordsResult = new RecordsResult();
		recordsResult.setRecords(records.subList(fromIndex, toIndex));
		return new RecordsMaskTableModel(recordsResult, masker, custom, filterManager);
	}

	
	/**
	 * Changes the MaskColumn objects in place, so every model that shares this RecordMask,
	 * including sub models, sees the new time zone.
	 */
	public void updateTimeZoneId(String timeZoneId) {
		setTimeZoneId(timeZoneId);
		if (masker!=null) {
			MaskColumn[] columns = masker.getMaskColumns();
			if (columns!=null && columns.length>0){
				for (int i=0;i<columns.length;i++){
					columns[i].updateByTimeZone(timeZoneId);
				}
			}
		}
	}
	
	public RecordsResult getRecResult() {
		return recResult;
	}

	public DataStatus getDsStatus() {
		return dsStatus;
	}

	public void setDsStatus(DataStatus status) {
		dsStatus = status;
	}

	/**
	 * Refills the current list object instead of replacing it, so any other holder of that list
	 * sees the change, such as the RecordsResult before any sort.
	 */
	public void setRecords(List newRecords) {
		records.clear();
		records.addAll(newRecords);
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public int getDateColumnIndex() {
		return masker.getDateColumnIndex();
	}
	
	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
