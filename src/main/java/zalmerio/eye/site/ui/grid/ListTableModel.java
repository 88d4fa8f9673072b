/*
 * Keeps a one-column grid model backed by two parallel lists: addValue appends a row identity to
 * rowsList and its display value to dataList at the same position. Row counts and value lookups go
 * through filterIndexes when it is set, which maps a visible row to a position in dataList, while
 * getRowAt reads rowsList directly by the given index.
 */
package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;

/**
 * 
 * Simple list based model with one column.
 *
 */
public class ListTableModel extends GridTableModel
{

	protected ArrayList dataList = new ArrayList();
	protected ArrayList rowsList = new ArrayList();
	
	public ListTableModel()
	{	
		GridColumn[] columns = {GridTableHelper.createGridColumn(1, "Name", -1)};
		
		setColumns(columns);
	}
	
	public int getRowsCount()
	{
		return dataList == null ? 0 : filterIndexes == null ? dataList.size() : filterIndexes.length;
	}

	public GridValue getValueAt(int row, int col)
	{		
		if (row < 0 || row >= getRowsCount() || col < 0 || col >= getColumnsCount())
			return null;
		
		return (GridValue)dataList.get(filterIndexes == null ? row : filterIndexes[row]);
	}

	public GridRow getRowAt(int row)
	{
		if (rowsList == null || rowsList.size() == 0 || row < 0 || row >= rowsList.size())
			return new GridRow("rowmodel_"+row);
		
		return (GridRow) rowsList.get(row);
	}

	public void addValue(String id, String name)
	{		
		rowsList.add(new GridRow(id));
			
		GridValue value = new GridValue(name);
		dataList.add(value);
	}

	
	
	
}
