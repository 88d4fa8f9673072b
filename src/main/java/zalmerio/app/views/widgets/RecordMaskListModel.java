/*
 * Exposes a RecordMask's columns to a Swing list, either all of them in order or a chosen subset.
 * Each element is a ColumnMask that pairs the column's position in the mask with its MaskColumn,
 * and it displays as the column name.
 */
package zalmerio.app.views.widgets;

import javax.swing.AbstractListModel;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;

public class RecordMaskListModel extends AbstractListModel {

    ColumnMask[] columns;

	public RecordMaskListModel(RecordMask mask) {
		this.columns = new ColumnMask[mask.getCulomnsNumber()];

		for (int i=0; i<columns.length; i++)
			columns[i] = new ColumnMask(i, mask.getMaskColumn(i));
	}

	/**
	 * Keeps the order of indexes and their positions in the mask, so indexes {3, 1} give two
	 * elements that report column indexes 3 and 1.
	 */
	public RecordMaskListModel(RecordMask mask, int[] indexes) {
		this.columns = new ColumnMask[indexes.length];

		for (int i=0; i<columns.length; i++)
			columns[i] = new ColumnMask(indexes[i], mask.getMaskColumn(indexes[i]));
	}

	public int getSize() {
		return columns.length;
	}

	public Object getElementAt(int index) {
		return columns[index];
	}

	public class ColumnMask  {

		int index;
		MaskColumn column;

		public ColumnMask(int index, MaskColumn column) {
			this.index = index;
			this.column = column;
		}

		public int getColumnIndex() {
			return index;
		}

		public MaskColumn getColumn() {
			return column;
		}

		public String toString() {
			return column.getName();
	 	}

	 	/**
	 	 * Equality goes by the wrapped column only, so two elements with different indexes but
	 	 * equal columns are equal. A null column matches only another null column.
	 	 */
	 	public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof ColumnMask))
			    return false;

			ColumnMask mask = (ColumnMask)obj;
			if (column != null)
			    return column.equals(mask.column);

			return (mask.column == null) ;
		}

	}

}
