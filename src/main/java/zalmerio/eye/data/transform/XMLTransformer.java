/*
 * Turns log-browser table models, grid models and search-result events into XML text, one string
 * per row, each a DataRecord element whose children are named after the columns with punctuation
 * removed. The first transformModel call fills tagArr through the matching buildTags overload, and
 * later calls reuse those element names. The two methods that write a file frame the rows:
 * writeHeaderToFile writes the XML declaration and opens the ZalmeRioDataTransform root, and
 * writeFooterToFile closes it. So a caller writes the header, then the row strings, then the
 * footer. When lbm is a MergedLogBrowserManager, record rows begin with an extra Source Log
 * element.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.MergeUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Writes each row as one XML element string; the headers and footer below wrap all rows in a
 * single ZalmeRioDataTransform root element.
 */
public class XMLTransformer extends TextTransformer{
	/**
	 * Element names by output column position, built lazily; no method here resets it, so the
	 * names from the first model transformed are used for every later call.
	 */
	protected Tag tagArr[] = null;
	/**
	 * Wrapper tag for every row; the [SOURCE_ATTRIBUTES] placeholder in its open tag is replaced
	 * per row with getSourceAttributesStr().
	 */
	protected Tag head = null;
	public XMLTransformer(){
		super();
		
		this.setFilePostFix(".xml");
		head = new Tag();
		head.tagOpenName = "<DataRecord [SOURCE_ATTRIBUTES]>";
		head.tagCloseName = "</DataRecord>";
	}
	
	/**
	 * Configuration is not kept: the element passed in is ignored and getConfiguration returns
	 * null.
	 */
	@Override
	public void setConfiguration(Element elem) {
	}

	@Override
	public Element getConfiguration(Document doc) {
		return null;
	}
	
	/**
	 * With a merged log manager, slot 0 is the Source Log tag and model columns shift by one, e.g.
	 * 3 model columns give 4 tags and model column 0 goes to tagArr[1].
	 */
	private void buildTags(RecordsMaskTableModel model) {
		int columnCount = model.getColumnCount();
		int offset = (this.lbm != null && lbm instanceof MergedLogBrowserManager) ? 1 : 0;
		tagArr = new Tag[columnCount + offset];
		
		if(this.lbm != null && lbm instanceof MergedLogBrowserManager) {
			// The space is kept here and becomes Source_Log only when the tag is written, through
			// the whitespace replacement in transformModel.
			String col = "Source Log";
			tagArr[0] = new Tag();
			tagArr[0].tagIndex = 0;
			tagArr[0].tagOpenName = "<" + col + ">";
			tagArr[0].tagCloseName = "</" + col + ">";
		}
		// Each listed character is deleted but whitespace stays, e.g. "Response Time (ms)" becomes
		// "Response Time ms", which is written later as <Response_Time_ms>.
		for(int i=offset; i<tagArr.length; i++) {
			String col = model.getColumnName(i - offset);
			col = ZalmerioUtil.replaceAll(col, "&", "");
			col = ZalmerioUtil.replaceAll(col, "'", "");
			col = ZalmerioUtil.replaceAll(col, "\"", "");
			col = ZalmerioUtil.replaceAll(col, "<", "");
			col = ZalmerioUtil.replaceAll(col, ">", "");
			col = ZalmerioUtil.replaceAll(col, "(", "");
			col = ZalmerioUtil.replaceAll(col, ")", "");
			col = ZalmerioUtil.replaceAll(col, "!", "");
			col = ZalmerioUtil.replaceAll(col, "@", "");
			col = ZalmerioUtil.replaceAll(col, "#", "");
			col = ZalmerioUtil.replaceAll(col, "$", "");
			col = ZalmerioUtil.replaceAll(col, "%", "");
			col = ZalmerioUtil.replaceAll(col, "^", "");
			col = ZalmerioUtil.replaceAll(col, "*", "");
			col = ZalmerioUtil.replaceAll(col, "`", "");
			col = ZalmerioUtil.replaceAll(col, "~", "");
			col = ZalmerioUtil.replaceAll(col, "/", "");
			col = ZalmerioUtil.replaceAll(col, "[", "");
			col = ZalmerioUtil.replaceAll(col, "]", "");
			tagArr[i] = new Tag();
			tagArr[i].tagIndex = i;
			tagArr[i].tagOpenName = "<" + col + ">";
			tagArr[i].tagCloseName = "</" + col + ">";
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List transformModel(RecordsMaskTableModel model) {
		// Tags are built before the null and empty checks, and only once, so they follow the
		// columns of the first model seen.
		if(tagArr == null){
			buildTags(model);
		}
		
		LinkedList list = new LinkedList();
		StringBuffer buf = new StringBuffer();
		if(model == null){
			return list;
		}
		if(model.getRowCount() == 0){
			return list;
		}
		
		// merged logs get an extra source log element per record
		int addition = 0;
		// sourcesToNames is created on first use and handed to MergeUtil as a source-id-to-name
		// map that persists across calls.
		if(lbm != null && lbm instanceof MergedLogBrowserManager) {
			if(this.sourcesToNames == null) {
				this.sourcesToNames = new HashMap();
			}
			addition = 1;
		}
		
		int rowCount = model.getRowCount();
		int colCount = model.getColumnCount();
		Object data = null;
		
		zalmerio.eye.data.Record rec = null;
		for(int ir=0; ir<rowCount; ir++){
			rec = model.getRecordAt(ir);
			// Records for which isRecordBiggerThanRef is true get no list entry at all.
			if(isRecordBiggerThanRef(rec)){
				continue;
			}
			
			buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
			/********Add reference by merged unit recordlog name*******/
			if(addition == 1) {
				String sourceId = rec == null ? null : rec.getSourceID();
				
				// A null record or a record without a source id still gets the Source Log element,
				// with the text Not Available.
				if(sourceId == null) {
					// The regex turns each run of whitespace into a single underscore, so "<Source
					// Log>" is written as "<Source_Log>".
					buf.append(tagArr[0].tagOpenName.replaceAll("(\\s)+", "_"));
					buf.append("Not Available");
					buf.append(tagArr[0].tagCloseName.replaceAll("(\\s)+", "_"));
				} else {
					String sourceName = MergeUtil.getMergeSourceLogName(this.sourcesToNames, sourceId, (MergedLogBrowserManager)this.lbm);
					buf.append(tagArr[0].tagOpenName.replaceAll("(\\s)+", "_"));
					buf.append(sourceName);
					buf.append(tagArr[0].tagCloseName.replaceAll("(\\s)+", "_"));
				}
			}
			for(int ic=0; ic<colCount; ic++){
				data = model.getValueAt(ir, ic);
				data = (data == null ? "" : data);
				// Null values become empty elements; non-null values go through
				// WebUtil.doHTMLEncoding before they are placed between the tags.
				String dataStr = WebUtil.doHTMLEncoding(data.toString());
				
				// Adding addition skips the Source Log slot, so model column ic uses tag ic+1 in
				// merged mode and tag ic otherwise.
				buf.append(tagArr[ic + addition].tagOpenName.replaceAll("(\\s)+", "_"));
				buf.append(dataStr);
				buf.append(tagArr[ic + addition].tagCloseName.replaceAll("(\\s)+", "_"));
			}
			buf.append(head.tagCloseName);
			list.add(buf.toString());
			// The shared buffer is emptied after each row so every list entry holds exactly one
			// DataRecord.
			buf = buf.delete(0, buf.length());
		}
		return list;
	}

	/**
	 * Grid models have no merged-source slot, so tag i maps directly to grid column i.
	 */
	private void buildTags(GridTableModel model) {
		tagArr = new Tag[model.getColumnsCount()];
		for(int i=0; i<tagArr.length; i++) {
			String col = model.getColumnAt(i).getName();
			col = ZalmerioUtil.replaceAll(col, "&", "");
			col = ZalmerioUtil.replaceAll(col, "'", "");
			col = ZalmerioUtil.replaceAll(col, "\"", "");
			col = ZalmerioUtil.replaceAll(col, "<", "");
			col = ZalmerioUtil.replaceAll(col, ">", "");
			col = ZalmerioUtil.replaceAll(col, "(", "");
			col = ZalmerioUtil.replaceAll(col, ")", "");
			col = ZalmerioUtil.replaceAll(col, "!", "");
			col = ZalmerioUtil.replaceAll(col, "@", "");
			col = ZalmerioUtil.replaceAll(col, "#", "");
			col = ZalmerioUtil.replaceAll(col, "$", "");
			col = ZalmerioUtil.replaceAll(col, "%", "");
			col = ZalmerioUtil.replaceAll(col, "^", "");
			col = ZalmerioUtil.replaceAll(col, "*", "");
			col = ZalmerioUtil.replaceAll(col, "`", "");
			col = ZalmerioUtil.replaceAll(col, "~", "");
			col = ZalmerioUtil.replaceAll(col, "/", "");
			col = ZalmerioUtil.replaceAll(col, "[", "");
			col = ZalmerioUtil.replaceAll(col, "]", "");
			tagArr[i] = new Tag();
			tagArr[i].tagIndex = i;
			tagArr[i].tagOpenName = "<" + col + ">";
			tagArr[i].tagCloseName = "</" + col + ">";
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List transformModel(GridTableModel model) {
		if(tagArr == null){
			buildTags(model);
		}
		
		LinkedList list = new LinkedList();
		StringBuffer buf = new StringBuffer();
		if(model == null){
			return list;
		}
		if(model.getRowsCount() == 0){
			return list;
		}
		int rowCount = model.getRowsCount();
		int colCount = model.getColumnsCount();
		Object data = null;
		// Unlike the record-model path, no rows are skipped here; each grid row yields one list
		// entry.
		for(int ir=0; ir<rowCount; ir++){
			buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
			for(int ic=0; ic<colCount; ic++){
				data = model.getValueAt(ir, ic);
				data = (data == null ? "" : data);
				String dataStr = WebUtil.doHTMLEncoding(data.toString());
				
				buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+", "_"));
				buf.append(dataStr);
				buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+", "_"));
			}
			buf.append(head.tagCloseName);
			list.add(buf.toString());
			buf = buf.delete(0, buf.length());
		}
		return list;
	}

	/**
	 * Transaction metas use the fixed transactionColumnNames; other metas take their column names
	 * in order, and records metas first get createMergedColumns so the count includes merged
	 * columns. If no names result, tagArr stays null and the next call tries again.
	 */
	private void buildTags(SearchDataModelMeta meta){
		String[] columnNames = null;
		
		if(meta instanceof SearchDataModelTransactionsMeta){
			columnNames = transactionColumnNames;
		}else{
			if(meta instanceof SearchDataModelRecordsMeta){
				((SearchDataModelRecordsMeta)meta).createMergedColumns();
			}
			
			columnNames = new String[meta.getColumnsCount()];
			for(int i=0; i<columnNames.length; i++){
				columnNames[i] = meta.getColumnInfoAt(i).getColumnName();
			}
		}
		
		if(columnNames != null && columnNames.length > 0){
			tagArr = new Tag[columnNames.length];
			for(int i=0; i<tagArr.length; i++) {
				String col = columnNames[i];
				col = ZalmerioUtil.replaceAll(col, "&", "");
				col = ZalmerioUtil.replaceAll(col, "'", "");
				col = ZalmerioUtil.replaceAll(col, "\"", "");
				col = ZalmerioUtil.replaceAll(col, "<", "");
				col = ZalmerioUtil.replaceAll(col, ">", "");
				col = ZalmerioUtil.replaceAll(col, "(", "");
				col = ZalmerioUtil.replaceAll(col, ")", "");
				col = ZalmerioUtil.replaceAll(col, "!", "");
				col = ZalmerioUtil.replaceAll(col, "@", "");
				col = ZalmerioUtil.replaceAll(col, "#", "");
				col = ZalmerioUtil.replaceAll(col, "$", "");
				col = ZalmerioUtil.replaceAll(col, "%", "");
				col = ZalmerioUtil.replaceAll(col, "^", "");
				col = ZalmerioUtil.replaceAll(col, "*", "");
				col = ZalmerioUtil.replaceAll(col, "`", "");
				col = ZalmerioUtil.replaceAll(col, "~", "");
				col = ZalmerioUtil.replaceAll(col, "/", "");
				col = ZalmerioUtil.replaceAll(col, "[", "");
				col = ZalmerioUtil.replaceAll(col, "]", "");
				tagArr[i] = new Tag();
				tagArr[i].tagIndex = i;
				tagArr[i].tagOpenName = "<" + col + ">";
				tagArr[i].tagCloseName = "</" + col + ">";
			}
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public List transformModel(SearchDataModelEvent[] dataEvents,SearchDataModelMeta meta) {
		if(tagArr == null){
			buildTags(meta);
		}
		
		LinkedList list = new LinkedList();
		
		if(dataEvents == null || dataEvents.length == 0 || meta == null){
			return list;
		}
		
		int rowCount = dataEvents.length;
		SearchDataModelEvent dataEvent = null;
		for(int ir=0; ir<rowCount; ir++){
			dataEvent = dataEvents[ir];
			// The meta is cast to the type that matches each event, so events and meta must be of
			// the same kind; events of any other type add nothing to the list.
			if(dataEvent instanceof SearchDataModelRecordEvent){
				transformRecordEvent(list, (SearchDataModelRecordEvent)dataEvent, (SearchDataModelRecordsMeta)meta);
			}else if(dataEvent instanceof SearchDataModelSlotEvent){
				transformSlotEvent(list, (SearchDataModelSlotEvent)dataEvent, (SearchDataModelOverTimeMeta)meta);
			}else if(dataEvent instanceof SearchResultTableDataRow){
				transformTableEvent(list, (SearchResultTableDataRow)dataEvent, (SearchDataModelTableMeta)meta);
			}else if(dataEvent instanceof SearchDataModelTransactionEvent){
				transformTransactionEvent(list, (SearchDataModelTransactionEvent)dataEvent, (SearchDataModelTransactionsMeta)meta);
			}
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	protected void transformRecordEvent(LinkedList list, SearchDataModelRecordEvent recordEvent, SearchDataModelRecordsMeta meta){
		StringBuffer buf = new StringBuffer();
		buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
		
		int colCount = meta.getColumnsCount();
		Object data = null;
		SearchDataMetaColumnInfo columnInfo = null;
		for(int ic=0; ic<colCount; ic++){
			columnInfo = meta.getColumnInfoAt(ic);
			// A null column info is skipped without writing an element, but later columns still
			// use tagArr[ic], so tags stay aligned with column positions.
			if(columnInfo == null){
				continue;
			}
			// Record values are looked up through the column's meta query rather than by position.
			data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
			data = (data == null ? "" : data);
			String dataStr = WebUtil.doHTMLEncoding(data.toString());
			
			buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+", "_"));
			buf.append(dataStr);
			buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+", "_"));
			
		}
		buf.append(head.tagCloseName);
		list.add(buf.toString());
	}
	
	@SuppressWarnings("unchecked")
	protected void transformSlotEvent(LinkedList list, SearchDataModelSlotEvent slotEvent, SearchDataModelOverTimeMeta meta){
		StringBuffer buf = new StringBuffer();
		buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
		
		int colCount = meta.getColumnsCount();
		Object data = null;
		for(int ic=0; ic<colCount; ic++){
			// Slot and table events are read by position, so value ic must line up with column ic
			// of the meta used to build the tags.
			data = slotEvent.getValueAt(ic);
			data = (data == null ? "" : data);
			String dataStr = WebUtil.doHTMLEncoding(data.toString());
			
			buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+", "_"));
			buf.append(dataStr);
			buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+", "_"));
		}
		
		buf.append(head.tagCloseName);
		list.add(buf.toString());
	}
	
	@SuppressWarnings("unchecked")
	protected void transformTableEvent(LinkedList list, SearchResultTableDataRow tableEvent, SearchDataModelTableMeta meta){
		StringBuffer buf = new StringBuffer();
		buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
		
		int colCount = meta.getColumnsCount();
		Object data = null;
		for(int ic=0; ic<colCount; ic++){
			data = tableEvent.getValueAt(ic);
			data = (data == null ? "" : data);
			String dataStr = WebUtil.doHTMLEncoding(data.toString());
			
			buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+", "_"));
			buf.append(dataStr);
			buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+", "_"));
		}
		
		buf.append(head.tagCloseName);
		list.add(buf.toString());
	}
	
	@SuppressWarnings("unchecked")
	protected void transformTransactionEvent(LinkedList list, SearchDataModelTransactionEvent transactionEvent, SearchDataModelTransactionsMeta meta){
		StringBuffer buf = new StringBuffer();
		buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, "[SOURCE_ATTRIBUTES]", getSourceAttributesStr()));
		
		// The column count comes from transactionColumnNames, matching the tags buildTags makes
		// for transaction metas; positions 0 to 4 are filled, and any later position is written as
		// an empty element.
		int colCount = transactionColumnNames.length;
		Object data = null;
		for(int ic=0; ic<colCount; ic++){
			data = null;
			
			// Start and end are millisecond timestamps formatted with DateUtil.sdf, and the
			// duration is formatted with DateUtil.formatTime.
			if(ic == 0){
				Date startTime = new Date(transactionEvent.getStartTime());
				data = DateUtil.sdf.format(startTime);
			}else if(ic == 1){
				Date endTime = new Date(transactionEvent.getEndTime());
				data = DateUtil.sdf.format(endTime);
			}else if(ic == 2){
				long duration = transactionEvent.getTransactionTime();
				data = DateUtil.formatTime(duration);
			}else if(ic == 3){
				data = transactionEvent.getKey();
			}else if(ic == 4){
				// The count is turned into text by the toString call below.
				data = transactionEvent.getEventsCount();
			}
			
			data = (data == null ? "" : data);
			String dataStr = WebUtil.doHTMLEncoding(data.toString());
			
			buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+", "_"));
			buf.append(dataStr);
			buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+", "_"));
		}
		
		buf.append(head.tagCloseName);
		list.add(buf.toString());
	}
	
	@Override
	public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
		// The declared encoding is the log browser's charset when one is set, and UTF-8 otherwise.
		out.println("<?xml version=\"1.0\" encoding=\"" + ((this.lbm == null || this.lbm.getCharset() == null) ? "UTF-8" : this.lbm.getCharset()) + "\"?>");
		out.println("<ZalmeRioDataTransform>");
		out.flush();
	}
	
	@Override
	public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
		out.println("<?xml version=\"1.0\" encoding=\"" + ((this.lbm == null || this.lbm.getCharset() == null) ? "UTF-8" : this.lbm.getCharset()) + "\"?>");
		out.println("<ZalmeRioDataTransform>");
		out.flush();
	}
	
	@Override
	public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model){
		// Search-result exports always declare UTF-8, whatever lbm holds.
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<ZalmeRioDataTransform>");
		out.flush();
	}
	
	@Override
	public void writeFooterToFile(PrintWriter out){
		// Closes the root element opened by whichever writeHeaderToFile overload was used; it must
		// come after all row strings have been written.
		out.println("</ZalmeRioDataTransform>");
		out.flush();
	}
	
	/**
	 * The flag is ignored, so whether a header is written depends only on whether the caller calls
	 * writeHeaderToFile.
	 */
	@Override
	public void setWriteHeader(boolean writeHeader){
	}

	
	/**
	 * Holds the open and close tag strings computed once per column; tagIndex is set but not read
	 * in this class.
	 */
	public class Tag{
		String tagOpenName;
		String tagCloseName;
		int tagIndex = -1;
	}
}
