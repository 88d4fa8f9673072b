package zalmerio.eye.logic;

import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;

import org.apache.ecs.html.IMG;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.eye.SearchManager;
import zalmerio.eye.SortingManager;
import zalmerio.eye.logview.LogEyeCellRenderer;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.util.WebUtil;

public class MultiHeaderLogEyeCellRenderer extends LogEyeCellRenderer
{
	public MultiHeaderLogEyeCellRenderer(LogEyeModel model) {
		this(model, null, null);
	}
	
	public MultiHeaderLogEyeCellRenderer(LogEyeModel model, SearchManager _searchManager, SortingManager _sortManager)
	{
		super(model, _searchManager, _sortManager);
	}
	
	//--------------------------------------------------------------------
	/**
	 * Create a TD element suited for between the table and tr elements.
	 * All the extras (e.g. sorting, changing the columns width...)
	 * will be added at higher level (e.g. the table renderer).
	 * 
	 * @param rowIndex - row index
	 * @param columnIndex - column index
	 * @param value
	 * @param isHeader
	 */
	public TD createTableCell(int rowIndex, int columnIndex, Object value, boolean isHeader)
	{
		/*Extended code regarding Cell Data Object*/
		if (value instanceof OCellData) return createSimpleTableCell(rowIndex, columnIndex, (OCellData)value, isHeader);
		// Non-OCellData values go through toString; a null value is passed on as null.
		return createSimpleTableCell(rowIndex, columnIndex, value, isHeader);
	}

	public TD createSimpleTableCell(int rowIndex, int columnIndex, OCellData value, boolean isHeader) {
		/*Post Constructor For TABLE CELL*/
		TD t = new TD();
		// Typed cell data sets its own column span; an unrecognized type yields an empty TD with
		// only the span.
		t.setColSpan(value.getColumnSpan());

		/*Setting value of cell based on cell type*/
		String type = value.getType();
		if (type.equals("default"))
			this.createSimpleTableCell0(t, rowIndex, columnIndex, value.getValue(), isHeader);
		else if (type.equals("link"))
			this.createLinkedTableCell(t, rowIndex, columnIndex, (OLinkedCellData)value, isHeader);
		else if (type.equals("image"))
			this.createImageTableCell(t, rowIndex, columnIndex, (OImageCellData)value, isHeader);
		else if (type.equals("multi"))
			this.createMultiTableCell(t, rowIndex, columnIndex, (OMultiCellData)value, isHeader);

		return t;
	}
	
	public TD createSimpleTableCell(int rowIndex, int columnIndex, Object value, boolean isHeader)
	{
		TD t = new TD();
		createSimpleTableCell0(t, rowIndex, columnIndex, value == null ? null : value.toString(), isHeader);
		return t;
	}
	
	/**
	 * Setting an element by have an image on the cell value
	 * 
	 * @param t
	 * @param rowIndex
	 * @param columnIndex
	 * @param value
	 */
	public void createImageTableCell(TD t, int rowIndex, int columnIndex, OImageCellData value, boolean isHeader) {
		super.createImageTableCell(t, rowIndex, columnIndex, value);
	}
	
	/**
	 * Setting an element by have linked text as the cell value 
	 * 
	 * @param t
	 * @param rowIndex
	 * @param columnIndex
	 * @param value
	 */
	public void createLinkedTableCell(TD t, int rowIndex, int columnIndex, OLinkedCellData value, boolean isHeader) {
		super.createLinkedTableCell(t, rowIndex, columnIndex, value);
	}
	
	/**
	 * Setting an element by have multiple sub items of OCellData of the cell value
	 * 
	 * @param t
	 * @param rowIndex
	 * @param columnIndex
	 * @param value
	 */
	public void createMultiTableCell(TD t, int rowIndex, int columnIndex, OMultiCellData value, boolean isHeader) {
		super.createMultiTableCell(t, rowIndex, columnIndex, value);
	}
	
	/**
	 * Setting an element by have text as the cell value
	 * 
	 * @param t
	 * @param rowIndex
	 * @param columnIndex
	 * @param value
	 */
	public void createSimpleTableCell0(TD t, int rowIndex, int columnIndex, String value, boolean isHeader)
	{
		t.setNoWrap(true);
		String rnum = String.valueOf(rowIndex);
		// emptyStr and nbsp come from the parent renderer.
		String rest = emptyStr;
		
		if (value != null) {
			String str = WebUtil.doHTMLEncoding(value.toString());
			// A cell that is blank after encoding gets nbsp so the cell still renders.
			if (str.trim().equals(emptyStr)) {
				str = nbsp;
			}
			if (searchManager != null) {
				str = searchManager.updateStringWithSearch(str);
			}
			
			// Body rows get an opener image in column 0 that toggles the hidden header row with
			// the same id the row renderer builds.
			if (columnIndex == 0 && !isHeader) {
				IMG img = getHeaderOpenerImage(rowIndex, columnIndex);
				t.addElement(img);
			} 
			
			// Search highlighting runs on the encoded text, before line breaks become <BR>.
			str = turnLineSeparatorToBR(str);
			
			int i = str.indexOf("<BR>");
			if (i >= 0) {
				// Collapsing needs at least two <BR>; with a single one i is reset to -1 and the
				// whole text is shown inline.
				if (str.indexOf("<BR>", i + "<BR>".length()) < 0) {
					i = -1;
				}
			}
			String sub = str;
			if (i != -1 && i < str.length() - 1) {
				// The first line stays visible; the rest goes into a hidden table that the plus
				// image toggles by the id uni.
				sub = str.substring(0, i); 
				IMG img = new IMG();
				img.setSrc(plusSrc);
				// The id joins row, column and the record's hash so each cell gets its own toggle
				// target.
				String uni = rnum + deid + String.valueOf(columnIndex) + model.getRecordAt(rowIndex).hashCode();
				img.setID(im + uni);
				img.setOnClick(hideOrshow + "'" + uni + "'" + clsBr);
				t.addElement(img);
				t.addElement(sep + sub + "<BR>" + sep);
				
				Table blockTable = new Table();
				blockTable.setID(uni);
				blockTable.setStyle("display:none;position:block;");
				blockTable.setBorder(0);
				TR blockTR = new TR();
				String fontcolor = model.getColorForRecord(rowIndex);
				blockTR.setStyle("color:" + fontcolor);
				
				TD blockTD = new TD();
				blockTD.addElement(str.substring(i + "<BR>".length()));
				blockTD.setStyle("font-size:8pt");
				blockTR.addElement(blockTD);
				blockTable.addElement(blockTR);
				t.addElement(blockTable);
			} else {
				t.addElement(str + sep);
			}
		}
		// getCellExtraType in MultiHeaderLogEyeModel always returns -1, so with that model the
		// line-number branch never runs.
		if (model.getCellExtraType(columnIndex) == 1) {
			t.setBgColor(LINE_NUMBER_COLOR);
			t.setWidth(10);
		} else if (isHeader) {
			t.setBgColor("#FFFFFF");
		} else {
			t.setBgColor(model.getBackgroundColorForRecord(rowIndex));
		}
		
		t.setVAlign("TOP");
		String style  = "padding-left:" + 5 + ";" +
						"padding-right:" + 5;
		t.setStyle(style);
	}
	
	private IMG getHeaderOpenerImage(int row, int col) {
		IMG img = new IMG();
		img.setSrc(plusSrc);
		// This id must match the header row id in MultiHeaderLogEyeRowRenderer.createRow: "ID" +
		// row + the record's hash.
		String uni = "ID" + String.valueOf(row) + model.getRecordAt(row).hashCode();
		img.setID(im + uni);
		img.setOnClick(hideOrshow + "'" + uni + "'" + clsBr);
		return img;
	}
}
