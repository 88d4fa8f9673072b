/*
 * Fills a one-column list with record mask columns, each entry using comma-joined column indexes
 * as its id and comma-joined column names as its text. With selectedIndexes set, each selection
 * becomes one entry: the all-columns entry when it equals allColumnsId, otherwise the mask columns
 * at its listed indexes. Without selections, it adds the all-columns entry if an id is set and
 * then every mask column on its own. Nothing is added until a mask is set and init is called.
 */
package zalmerio.eye.site.ui.grid.models;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.site.ui.grid.ListTableModel;

/**
 * List model of record mask columns
 *
 */
public class ColumnsListModel extends ListTableModel
{
	protected RecordMask mask = null;

	protected String[] selectedIndexes = null;

	protected String allColumnsName = null;
	
	protected String allColumnsId = null;
	
	public void init()
	{
		initData();
	}
	
	/**
	 * Skips null columns along with their indexes, so columns [A, null, C] with indexes [0, 1, 2]
	 * add one entry with id 0,2 and text A,C; if every column is null nothing is added, and
	 * indexes must be at least as long as columns.
	 */
	protected void addMaskColumns(MaskColumn[] columns, String[] indexes)
	{
		if (columns != null)
		{
			StringBuffer buffer = new StringBuffer();
			StringBuffer idsBuffer = new StringBuffer();
			for (int i=0; i<columns.length; i++)
			{
				if (columns[i] != null)
				{
					if (buffer.length() > 0)
					{
						buffer.append(",");
						idsBuffer.append(",");
					}
					buffer.append(columns[i].getName());
					idsBuffer.append(indexes[i]);
				}
			}
			
			if (buffer.length() > 0)
			{
				addValue(idsBuffer.toString(),buffer.toString());		
			}
		}		
	}
	
	protected void initData()
	{
		if (mask == null)
			return;
		
		if (selectedIndexes != null)
		{
			// Add columns by specified indexes
			for (int i=0; i<selectedIndexes.length; i++)
			{
				if (allColumnsId != null && (selectedIndexes[i].equals(allColumnsId)))
				{
					addValue(allColumnsId == null ? "" : allColumnsId, allColumnsName);
				}else
				{
					String[] indexes = selectedIndexes[i].split(",");
					MaskColumn[] columns = new MaskColumn[indexes.length];
					
					for (int j=0; j<indexes.length; j++)
					{
						try
						{
							// An index that is not a number, or whose lookup throws, leaves a null
							// slot that addMaskColumns then drops.
							columns[j] = mask.getMaskColumn(Integer.parseInt(indexes[j]));
						}catch(Exception e)
						{}
					}
					
					addMaskColumns(columns, indexes);
				}
			}
			
		} else
		{		
			// Add all columns
			if (allColumnsId != null && allColumnsId.length() > 0)
			{
				addValue(allColumnsId == null ? "" : allColumnsId, allColumnsName);
			}
			
			MaskColumn[] columns = mask.getMaskColumns();
			for (int i=0; i<columns.length; i++)
			{
				addMaskColumns(new MaskColumn[]{columns[i]}, new String[]{String.valueOf(i)});
			}
		}	
		
	}

	public RecordMask getMask()
	{
		return mask;
	}

	public void setMask(RecordMask mask)
	{
		this.mask = mask;
	}

	public String[] getSelectedIndexes()
	{
		return selectedIndexes;
	}

	public void setSelectedIndexes(String[] selectedIndexes)
	{
		this.selectedIndexes = selectedIndexes;
	}

	public String getAllColumnsName()
	{
		return allColumnsName;
	}

	public void setAllColumnsName(String allColumnsName)
	{
		this.allColumnsName = allColumnsName;
	}

	public String getAllColumnsId()
	{
		return allColumnsId;
	}

	public void setAllColumnsId(String allColumnsId)
	{
		this.allColumnsId = allColumnsId;
	}
	
	
	
}
