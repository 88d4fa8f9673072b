package zalmerio.eye.logic;

import org.apache.ecs.html.TR;

import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.logview.LogEyeRowRenderer;

public class MultiHeaderLogEyeRowRenderer extends LogEyeRowRenderer {

	/**
	 * Prefix shared with the cell renderer's opener image id; changing it breaks the toggle.
	 */
	public static final String deid  = "ID";
	
	public MultiHeaderLogEyeRowRenderer(LogEyeModel model) {
		super(model);
	}
	
	/**
	 * Creates the tr element
	 * @param rowIndex - the index of the rows
	 * @param columns - the objects of the columns handled by the model
	 */
	public TR createRow(int rowIndex, Object[] columns, boolean isHeader)
	{
		TR tr = new TR();
		String fontcolor = model.getColorForRecord(rowIndex);
		zalmerio.eye.data.Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
		String style = "color:" + fontcolor;
		if (isHeader) {
			// Header rows start hidden, so the bold suffix below is appended to the display style.
			style = "display:none;position:block;";
			tr.setID(deid  + String.valueOf(rowIndex) + model.getRecordAt(rowIndex).hashCode());
		}
		if (rec != null && rec.isSpecialType(1)) {
			style += ";font-weight:bold;";
		}
		
		tr.setStyle(style);

		if (!isHeader) {
			tr.setOnClick("javascript:setRowInFocus(this)");
		}
		return tr;
	}	

}
