/*
 * Adapts a RecordsMaskTableModel to the atomic table data interface by passing each call to it.
 * The model field is transient, so a deserialized copy has a null model and every delegating call
 * would throw.
 */
package zalmerio.logic.atomic.data;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;

/**
 * implementation of atomic data mode for zalmerio
 */
public class ZalmeRioAtomicTableData extends AbstractAtomicTableData implements AtomicTableDataModel{

	private static final long serialVersionUID = 6943989627976322012L;
	transient RecordsMaskTableModel model  = null;
	
	public ZalmeRioAtomicTableData(RecordsMaskTableModel _model)
	{
		model = _model;
	}
	
	/**
	 * Uses the total column count of the wrapped model.
	 */
	public int getColumnCount() {
		return model.getTotalColumnCount();
	}

	public String getColumnName(int coulmnIndex) {
		return model.getColumnName(coulmnIndex);
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public Object[] getRowColumns(int rowIndex) {
		return model.getRowColumns(rowIndex);
	}

	/**
	 * Returns the real value, unlike getColumnClass, which reads through getValueAt.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getRealValueAt(rowIndex, columnIndex);
	}

	/**
	 * Takes the class from row 0, so it needs at least one row and returns null when that cell is
	 * null.
	 */
	public Class getColumnClass(int columnIndex)
	{
		Object obj = model.getValueAt(0, columnIndex);
		if (obj == null)
			return null;
		else
			return obj.getClass();
	}
	
	public RecordsMaskTableModel getModel()
	{
		return model;
	}
}
