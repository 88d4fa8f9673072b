/*
 * Writes each log record as its raw original text line, with masked column values substituted in
 * when maskers exist, and can limit output to chosen row indices. The masker transformers are
 * gathered lazily from the log manager's pattern parsers. This happens on the first transformModel
 * call for log pages or search events, and maskData then reuses them for every record of this
 * instance. writeEventsToFile uses the selected row indices when set and otherwise defers to the
 * paging loop of TextTransformer. Grid models yield an empty list, and the header, footer and
 * configuration methods do nothing.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.ZalmerioUtil;

public class SimpleTextTransformer extends TextTransformer {
	/**
	 * Masker transformers collected by initializeTransformers; an empty array after initialization
	 * means lines pass through unmasked.
	 */
	protected MaskerDataTransformer[] transformers = null;
	/**
	 * Set once initializeTransformers has run, even when it found nothing, so the collection is
	 * not repeated; nothing in this class resets it.
	 */
	protected boolean transformersInitalized = false;
	/**
	 * Positions in the transformed list of the page handed to writeEventsToFile; null or empty
	 * means the inherited paging loop writes all events instead.
	 */
	protected int[] selectedRowIndexInts = null;
	

	public List transformModel(RecordsMaskTableModel model){
		List list = new LinkedList();
		if(model == null)return list;
		if(model.getRowCount()==0) return list;
		int rowCount = model.getRowCount();
		String value = null;
		Record record = null;
		if(transformersInitalized == false)initializeTransformers();
		for (int ir=0; ir<rowCount; ir++){
			record=model.getRecordAt(ir);
			// Records for which the inherited isRecordBiggerThanRef check holds are dropped, so
			// list positions no longer match model rows once any record is skipped.
			if( isRecordBiggerThanRef(record) ) continue;
			value = (String)record.getOriginalData();
			if(transformers != null && transformers.length > 0){
				value = maskData(value, record);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Each transformer whose column index lies inside the record takes that field's text, masks
	 * it, and substitutes the masked text for the field text in the whole line via
	 * ZalmerioUtil.replaceAll. An index of -1, or one at or past the record size, is skipped; with
	 * a 3-field record, index 3 is ignored.
	 */
	protected String maskData(String value, Record record) {
		if(transformers != null && transformers.length > 0){
			for (int i = 0; i < transformers.length; i++) {
				int colIndex = transformers[i].getColIndex();
				if(colIndex == -1 || colIndex >=record.getSize() )continue;
				String colValue = record.getFieldAt(colIndex).toString();
				String maskedColValue = transformers[i].maskString(colValue);
				value = ZalmerioUtil.replaceAll(value, colValue, maskedColValue);
			}
		}
		return value;
	}
	
	/**
	 * Walks every patterns parser of the log manager. A MultiDataTransformer is opened one level
	 * deep for its masker members, a bare MaskerDataTransformer is taken directly, and other
	 * transformer types are ignored. Without a manager or parser set, the result is an empty
	 * array.
	 */
	protected void initializeTransformers(){
        LogBrowsingManager lbm = getLogBrowsingManager();
        List transformersList = new LinkedList();
        if(lbm!=null){
        	MultiPatternsParser parsers = LogAdminHelper.getPatternsParser(lbm);
        	if(parsers != null){
	        	PatternsParser p = null;
	        	int count = parsers.getPatternsParsersCount();
	        	for (int i = 0; i < count ; i++) {
					p = parsers.getPatternsParserAt(i);
					DataPatternTransformer t = p.getTransformer();
					if(t instanceof MultiDataTransformer){
						MultiDataTransformer multiT = (MultiDataTransformer)t;
						// This local array shadows the field, which is assigned only once the
						// whole list is built.
						DataPatternTransformer[] transformers = multiT.getTransformers();
						if(transformers != null){
							for (int j = 0; j < transformers.length; j++) {
								if(transformers[j] instanceof MaskerDataTransformer){
									transformersList.add(transformers[j]);
								}
							}
						}
						
					}else if(t instanceof MaskerDataTransformer){
						transformersList.add(t);
					}
				}
        	}
        }
        transformers = (MaskerDataTransformer[])transformersList.toArray(new MaskerDataTransformer[transformersList.size()]);
		transformersInitalized = true;
	}
	
	protected void writeEventsToFile(LogBrowsingManager lb, int leap, RecordsMaskTableModel model, PrintWriter out) throws Exception{
		int numEvents = 0;
		if(selectedRowIndexInts != null && selectedRowIndexInts.length > 0){
			try{
				List list = transformModel(model);
				for(int selectedRowIndexInt : selectedRowIndexInts) {
					if(maxEventsToTransform > 0 && numEvents > maxEventsToTransform)break;
					if(selectedRowIndexInt >= list.size())break;
					numEvents++;
					out.println(list.get(selectedRowIndexInt));
				}
				out.flush();
			}catch(Exception e){
				log.error("Error while flushing");
			}finally{
				if(out!=null)try{out.flush();}catch(Exception e){}
			}
		}else{
			super.writeEventsToFile(lb, leap, model, out);
		}
	}

	/**
	 * Grid models produce no lines in this transformer.
	 */
	public List transformModel(GridTableModel searchResultDataModel){
		return new LinkedList();
	}

	/**
	 * Each record event's original text is fetched through a new SearchResultRecordsModel, keyed
	 * by log id and the data reference's string form. Non-record events add nothing, and neither
	 * do events missing a result, log id, reference or original data.
	 */
	public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta){
		LinkedList list = new LinkedList();
		if(dataEvents == null)return list;
		SearchResultRecordsModel searchResultRecordsModel = new SearchResultRecordsModel();
		if(transformersInitalized == false)initializeTransformers();
		for(SearchDataModelEvent dataEvent : dataEvents){
			if(dataEvent instanceof SearchDataModelRecordEvent){
				SearchDataModelRecordEvent modelRecordEvent = (SearchDataModelRecordEvent)dataEvent;
				SearchResultRecord recResult = modelRecordEvent.getRecResult();
				if(recResult != null){
					String logId = recResult.getLogId();
					DataReference dataReference = recResult.getDataReference();
					if(logId != null && dataReference != null){
						Object originalData = searchResultRecordsModel.getOriginalData(logId, dataReference.toString());
						if(originalData != null){
							String value = (String)originalData;
							// Masking here uses the transformers collected once per instance; with
							// none found no masking occurs.
							if(transformers != null && transformers.length > 0){
								value = maskData(value, recResult.getRecord());
							}
							list.add(value);
						}
					}
				}
			}
		}
		return list;
	}

	public void writeFooterToFile(PrintWriter out) {
	}

	public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel objectModel) {
	}

	public void writeHeaderToFile(PrintWriter out, GridTableModel objectModel) {
	}

	public void writeHeaderToFile(PrintWriter out, SearchResultDataModel objectModel) {
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {
	}
	/**
	 * @return the selectedRowIndexInts
	 */
	public int[] getSelectedRowIndexInts() {
		return selectedRowIndexInts;
	}
	/**
	 * @param selectedRowIndexInts the selectedRowIndexInts to set
	 */
	public void setSelectedRowIndexInts(int[] selectedRowIndexInts) {
		this.selectedRowIndexInts = selectedRowIndexInts;
	}
}
