/*
 * Keeps table contents as an array of rows plus a header array and serves them through
 * OTableModel. Null arrays become empty ones, and the caller's arrays are stored without copying.
 * Reads out of range return an empty string, writes out of range are ignored, and the two sorts
 * reorder whole rows in place.
 */
package omega.ui.models;

import java.util.Arrays;
import java.util.Comparator;

public class ODefaultTableModel implements OTableModel {

	Object[][] data;
	Object[] header;
	
	public ODefaultTableModel(Object[][] _data, Object[] _header) {
		if (_data == null) {
			data = new Object[0][0];
		}
		else {
			data = _data;
		}
		
		if (_header == null) {
			header = new Object[0];
		}
		else {
			header = _header;
		}
	}
	
	public int getColumnCount() {
		return header.length;
	}

	public String getColumnName(int coulmnIndex) {
		if (coulmnIndex < 0 || coulmnIndex >= header.length)
			return "";
		
		return (header[coulmnIndex] != null ? header[coulmnIndex].toString() : "");
	}

	public int getRowCount() {
		return data.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= data.length) {
			return "";
		}
		
		// Rows may differ in length, so the column bound is each row's own length, not the header
		// count.
		if (columnIndex < 0 || columnIndex >= data[rowIndex].length) {
			return "";
		}
	
		return (data[rowIndex][columnIndex] != null ? data[rowIndex][columnIndex] : "");
	}

	public Object[] getRowColumns(int rowIndex) {		
		if (rowIndex < 0 || rowIndex >= data.length) {
			return null;
		}
		
		// Returns the stored row itself, so writing into it changes the model.
		return data[rowIndex];	
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) { 
		if (rowIndex < 0 || rowIndex >= data.length) {
			return;
		}
		
		if (columnIndex < 0 || columnIndex >= data[rowIndex].length) {
			return;
		}
	
		data[rowIndex][columnIndex] = aValue; 
	}

	/**
	 * Sorts descending: for column values 3, 1, 2 the rows end up in order 3, 2, 1.
	 */
	public void sortGreatFirst(int columnIndex) {
		Arrays.sort(data, new gfComp(columnIndex));
	}

	public void sortGreatLast(int columnIndex) {
		Arrays.sort(data, new glComp(columnIndex));
	}
	
	public class gfComp implements Comparator {
		int c;
		public gfComp(int coulmn){
			c=coulmn;
		}

		public int compare(Object o1, Object o2) {
			Object[] ar1=(Object[])o1;
			Object[] ar2=(Object[])o2;
			
			// Every value in the sort column must be non-null and Comparable with the others, or
			// the sort throws.
			return ((Comparable) ar2[c]).compareTo(ar1[c]);
		}

		public boolean equals(Object o) {
			return super.equals(o);
		}
	}
	
	/**
	 * Same as gfComp with the operands swapped, giving ascending order.
	 */
	public class glComp implements Comparator {
		int c;
		public glComp(int coulmn){
			c=coulmn;
		}

		public int compare(Object o1, Object o2) {
			Object[] ar1=(Object[])o1;
			Object[] ar2=(Object[])o2;
			
			return ((Comparable) ar1[c]).compareTo(ar2[c]);
		}

		public boolean equals(Object o) {
			return super.equals(o);
		}
	}	
}
