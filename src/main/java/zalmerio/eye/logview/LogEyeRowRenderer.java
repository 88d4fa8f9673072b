/*
 * Builds the HTML table rows for a LogEyeModel. Each data row gets a style from the record's font
 * color, bold text for records of special type 1, an even or odd class, a click handler and an id
 * "row" plus the row index. Header rows and rows without columns come back empty. isSelectedRow
 * reports records of special type 1 as selected.
 */
package zalmerio.eye.logview;

import omega.ui.html.table.ORowRenderer;

import org.apache.ecs.html.TR;

public class LogEyeRowRenderer implements ORowRenderer
{

	protected LogEyeModel model;

	public LogEyeRowRenderer(LogEyeModel model)
	{
		super();
		this.model = model;
	}

	public TR createHeaderRow()
	{
		return new TR();
	}

	public TR createRow(int rowIndex)
	{
		return new TR();
	}

	public TR createRow(int rowIndex, Object[] columns)
	{
		TR tr = new TR();
		String fontcolor = model.getColorForRecord(rowIndex);
		zalmerio.eye.data.Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
		// The style is built as ";"-prefixed pieces, for example
		// ";font-weight:bold;color:#FF0000".
		String style = "";
		if(rec != null && rec.isSpecialType(1))
		{
			style += ";font-weight:bold";
		}
		if(fontcolor != null && fontcolor.length() > 0)
		{
			style += ";color:" + fontcolor;
		}
		tr.setStyle(style);
		if(rowIndex % 2 == 0)
		{
			tr.addAttribute("class", "EVEN_ROW ");
		}
		else
		{
			tr.addAttribute("class", "ODD_ROW");
		}
		// Zoomed-in rows (special type 1) also add the ZOOM_IN_ROW class after the even/odd class.
		if(rec != null && rec.isSpecialType(1))
		{
			tr.addAttribute("class", "ZOOM_IN_ROW");
		}
		tr.setOnClick("javascript:setRowInFocus(this,event," + rowIndex + ")");
		tr.setID("row" + rowIndex);
		return tr;
	}

	/**
	 * Sets the model.
	 *
	 * @param _model The model to set
	 */
	public void setModel(LogEyeModel _model)
	{
		this.model = _model;
	}

	public boolean isSelectedRow(int rowIndex)
	{
		// Reads the record from the wrapped records model, so the LogEyeModel must have one set.
		zalmerio.eye.data.Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
		if(rec != null && rec.isSpecialType(1))
		{
			return true;
		}
		return false;
	}
}
