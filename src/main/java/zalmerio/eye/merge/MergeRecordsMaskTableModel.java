/*
 * Colors each row of the merged log table by the log its record came from, looking up the source
 * ID's color in the merge customization manager and falling back to the base row color when the
 * record is missing or no color is set. Cell colors from the base model override the row color
 * unless they are empty or equal the default cell color.
 */
package zalmerio.eye.merge;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;

public class MergeRecordsMaskTableModel extends RecordsMaskTableModel
{
	MergeCustomizationManager mergecust = null;
	
	String lastBgColor = null;
	int lastRow = -1;


	public MergeRecordsMaskTableModel(RecordsResult _records, RecordMask mask, MergeCustomizationManager custom, FilterManager filterman)
	{
		super(_records, mask, custom, filterman);
		this.mergecust = custom;
	}
	
	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public String getBackgroundColorForRecord(int row)
	{
		if (this.lastRow == row)
		{
			return this.lastBgColor;
		}

		// ogni log ha il proprio colore di riga
		zalmerio.eye.data.Record rec = getRecordAt(row);
		if (rec == null)
		{
			lastBgColor = super.getBackgroundColorForRecord(row);
			return lastBgColor;
		}
		
		String logid = getRecordAt(row).getSourceID();
		lastBgColor = this.mergecust.getLogColor(logid);
		
		// A null or empty log color means no color was configured for that source, so the
		// inherited row color is used instead.
		if (lastBgColor == null || lastBgColor.equals(""))
		{
			lastBgColor = super.getBackgroundColorForRecord(row);
		}
		
		return lastBgColor;
	}
	
	@Override
	public String getBackgroundColorForRecord(int row, int colIndex)
	{
		String color = super.getBackgroundColorForRecord(row, colIndex);
		// An empty or default cell color carries no cell-specific highlight, so the per-log row
		// color shows through; any other cell color wins.
		if (color == null || color.length() == 0 || color.equals(DEF_CELL_COLOR))
		{
			return this.getBackgroundColorForRecord(row);
		}
		else
		{
			return color;
		}
	}

	
	public double getFilePercent()
	{
		return -1;
	}

	
}
