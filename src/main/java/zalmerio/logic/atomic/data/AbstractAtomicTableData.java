/*
 * Base for table-shaped atomic data that holds a text value and an optional object value, and
 * derives a string key from its cells; row count, column count and cell access come from the
 * implemented model interface.
 */
package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;

public abstract class AbstractAtomicTableData implements AtomicTableDataModel {
	static final long serialVersionUID = -5612513726397556874L;
	protected String data;
	protected Object dataObj;
	
	public String getData() {
		return data == null ? "" : data ;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void merge(DataModel model) {}
	public Object getDataObject() {
		if (dataObj != null)
			return dataObj;
		return getData();
	}
	public void setDataObject(Object dataObj) {
		this.dataObj = dataObj;
	}
	
	public String createKey() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < getRowCount(); i++) {
			for (int j = 0; j < getColumnCount(); j++) {
				addDataToKey(buffer, getValueAt(i, j));
			}
		}
				
		return buffer.toString();
	}
	
	/**
	 * Null cells are skipped, so cells "a", null, "b" give the key [a]_[b].
	 */
	protected void addDataToKey(StringBuffer buffer, Object data) {
		if (data == null)
			return;
		if (buffer.length() > 0)
			buffer.append("_");
		buffer.append("[");
		buffer.append(data.toString());
		buffer.append("]");
	}
}
