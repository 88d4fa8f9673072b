/*
 * Renders a log model as an HTML table of events, with one row per model row and alternating
 * even/odd row classes. render builds the body through createRow and addCells, then publishes the
 * table to currentTable under the object's lock. Each row gets two cells: first the leading extra
 * columns, taken while the model reports an extra type other than -1, then the remaining columns
 * joined as named, escaped values. When a SearchManager is given, second-cell values go through
 * search highlighting or filter-term marking, using the FilterManager fetched at the start of each
 * render.
 */
package zalmerio.eye.logview;

import omega.ui.html.table.OHtmlTable;
import omega.ui.html.table.data.OLinkedCellData;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.eye.SearchManager;
import zalmerio.eye.data.filters.FilterManager;

public class EventsViewRenderer extends OHtmlTable
{
	/**
	 * Kept next to the inherited model to reach log-specific calls such as extra column types and
	 * records; the same object is passed to super.
	 */
	protected LogEyeModel logmodel;
	/**
	 * Null when built with the one-argument constructor, which turns off all search and filter
	 * marking in addCells.
	 */
	protected SearchManager searchManager = null;
	/**
	 * Reset on every render from the model's mask table model, so a filter change shows on the
	 * next render; null when either is missing.
	 */
	protected FilterManager filterManager = null;
	
	public EventsViewRenderer(LogEyeModel _model)
	{
		super(_model);
		logmodel = _model;
	}
	
	public EventsViewRenderer(LogEyeModel _model, SearchManager _SearchManager)
	{
		super(_model);
		logmodel = _model;
		searchManager = _SearchManager;
	}
	
	public void render()
	{
		Table table = createTable();
		if(getID() != null && getID().trim().length() > 0) 
			table.setID(getID());
		table.addAttribute("class", "EVENETS_TABLE");
		int rowcount = model.getRowCount();
		int colcount = model.getColumnCount();
		filterManager = (logmodel != null && logmodel.getRecordsMaskTableModel() != null ) ? logmodel.getRecordsMaskTableModel().getFilterManager() : null ;
		TBody tbody = brender.createTableBody();
		TR trow = null;
		for(int t = 0; t < rowcount; t++)
		{
			trow = createRow(t);
			addCells(trow, t, colcount);
			tbody.addElement(trow);
		}
		table.addElement(tbody);
		// Only the finished table is assigned, and under the lock, so the shared currentTable
		// never holds a half-built table.
		synchronized(this){
			currentTable = table;
		}
	}

	protected Table createTable()
	{
		Table tb = new Table();
		tb.setCellPadding(0);
		tb.setCellSpacing(0);
		tb.setWidth("100%");
		return tb;
	}

	protected TR createRow(int index)
	{
		TR tr = new TR();
		if(index%2 == 0)
			tr.addAttribute("class", "EVEN_EVENETS_ROW");
		else	
			tr.addAttribute("class", "ODD_EVENTS_ROW");
		return tr;
	}
	
	protected void addCells(TR trow, int row, int colcount)
	{
		// Add extraInfo cells
		TD tdExtra = new TD();
		tdExtra.setWidth(10);
		int i = 0;
		StringBuffer extraBuffer = new StringBuffer();
		// Index i is kept after the loop: it stops at the first column whose extra type is -1, and
		// the second loop resumes there, so extra columns must come first. With types 0, 3, -1,
		// columns 0 and 1 land here and event data starts at column 2.
		for(i = 0; i < colcount; i++){
			int extraType = logmodel.getCellExtraType(i);
			if(extraType == -1)
				break;
			Object obj = model.getValueAt(row,i);
			// Type 3 values are read as OLinkedCellData and rendered as a hidden element carrying
			// id and extra data, plus a SOURCE_LINK anchor showing the value's text.
			if(extraType == 3){
				String value = obj == null ? "" : obj.toString();
				OLinkedCellData linkedData = (OLinkedCellData)obj;
				extraBuffer.append("&nbsp;");
				extraBuffer.append("<hidden id=\"" + escapeHtml(linkedData.getId()) + "\" name=\"" + escapeHtml(linkedData.getExtraData()) + "\" value=\"" + escapeHtml(linkedData.getExtraData()) + "\">");
				extraBuffer.append("<a class=\"SOURCE_LINK\" href=\"" + escapeHtml(linkedData.getHref()) + "\">").append(escapeHtml(value)).append("</a>");
			}else{
				String value = obj == null ? "" : obj.toString();
				extraBuffer.append("&nbsp;").append(escapeHtml(value));
			}
		}
		tdExtra.addElement(extraBuffer.toString() + "\n");
		tdExtra.addAttribute("class", "EVENTS_EXTRA_COLUMN");
		trow.addElement(tdExtra);
	
		// Add cells for events data
		TD td2 = new TD();
		// j marks the first event column, so i - j is the event column's offset, used in span ids
		// and filter lookups.
		int j = i;
		StringBuffer buffer = new StringBuffer();
		for(; i < colcount; i++){			
			Object obj = model.getValueAt(row,i);
			String value = obj == null ? "" : obj.toString();
			// Empty values are skipped entirely, along with their separator and column name.
			if(value.length() != 0){
				// Escaping happens before search or filter marking, so markup added by those calls
				// is not escaped.
				value = escapeHtml(value);
				String name = model.getColumnName(i);
				if(buffer.length() > 0){
					buffer.append("&nbsp;").append("|").append("&nbsp;");
				}
				if(name != null && name.length() > 0){
					buffer.append("<span class=\"EVENTS_COL_NAME\" ><nobr> [" + escapeHtml(name) + "]</nobr></span>");
				}
				if(searchManager != null ){
					// With active search terms, only records flagged as marked or as special type
					// 1 are highlighted; otherwise filter terms are marked when a filter manager
					// exists.
					if(searchManager.getSearchList() != null && searchManager.getSearchList().length > 0 ){
						zalmerio.eye.data.Record rec = logmodel.getRecordsMaskTableModel().getRecordAt(row);
						if(rec != null && (rec.isSpecialType(zalmerio.eye.data.Record.MARKED_SPECIAL_TYPE) || rec.isSpecialType(1))) {
							searchManager.setFilterAction(false);
							value = searchManager.updateStringWithSearch( value );
						}
					}else if (filterManager!=null){
						value = searchManager.updateFilterTermStr(filterManager, searchManager, value, i-j);
					}
				}
				// With j = 2, column 4 of row 5 gets span id d_5_2.
				buffer.append("&nbsp;<span id=\"d_" + row + "_" + (i - j) + "\">").append(value).append("</span>");
			}
		}
		td2.addElement(buffer.toString() + "\n");
		td2.addAttribute("class", "EVENTS_GENERAL_COLUMN");
		trow.addElement(td2);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b"c becomes a&lt;b&quot;c; a
	 * null argument yields the text null through String.valueOf.
	 */
	private static String escapeHtml(Object obj)
	{
		String s = String.valueOf(obj);
		StringBuffer sb = new StringBuffer(s.length());
		for(int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
