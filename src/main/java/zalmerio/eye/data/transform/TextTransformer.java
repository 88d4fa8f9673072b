/*
 * Base for writers that turn log pages, search results or grid tables into text lines in a file.
 * transformDataFile picks the first non-null of the inherited log manager, search model and grid
 * model, renders it to the target file or a new temp file, and stores the result in fileList for
 * getTransformedDataAsFiles. Subclasses supply the per-source transformModel and the header and
 * footer writers, while this class drives paging, event limits and separators. The log path reads
 * in pages of 500 with proxy and masking switched off. The search path can continue across calls
 * when pagination is on, using firstRun and totalNumEvents.
 */
package zalmerio.eye.data.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.StringUtil;

public abstract class TextTransformer extends Transformer {
	protected transient Logger log = Logger.getLogger(TextTransformer.class);
	protected String defPostFix = ".txt";
	/**
	 * Suffix given to temp files by createFileForData; it starts as the .txt value of defPostFix.
	 */
	protected String filePostFix	= defPostFix;


	/**
	 * Result of the last transformDataFile: one file on success, empty when there is no source or
	 * no file could be made.
	 */
	protected File[] fileList;
	/**
	 * Cleared after the first paginated search render so later calls continue from the model's
	 * position instead of rewinding.
	 */
	protected boolean firstRun = true;
	/**
	 * Events written by the last search render; the log and grid paths count in locals and leave
	 * this unchanged.
	 */
	protected long numEvents = 0;
	/**
	 * Running count across paginated search renders, reset on the first run, and used to cap each
	 * page at what remains of maxEventsToTransform.
	 */
	protected long totalNumEvents = 0;
	protected String[] transactionColumnNames = new String[] { "Start Time", "End Time", "Duration", "Key" , "Events Count" };
	protected Map <String,Object> extraData = new HashMap<String,Object>();
	protected boolean isUpdatedWithExtraData = false;
	public void setFilePostFix(String pf) {
		filePostFix = pf;
	}
	public String getFilePostFix() {
		return filePostFix;
	}
	public TextTransformer() {
		super();
	}

	/**
	 * Only the log manager path yields lines here; the two search variants return empty lists in
	 * this class.
	 */
	public List transformCurrentData(){
		if(lbm != null){
			return transformLbmCurrentData(lbm);
		}else if(searchResultDataModel != null){
			return transformSearchCurrentData(searchResultDataModel);
		} else if(gridTableModel != null){
			return transformSearchCurrentData(gridTableModel);
		}
		return new ArrayList();
	}
	/**
	 * Transforms only the current page at the manager's default leap, not the whole log.
	 */
	public List transformLbmCurrentData(LogBrowsingManager lb){
		if(lb==null){
			return new ArrayList();
		}
		int leap = lb.getDefaultLeap();
		RecordsMaskTableModel model = lb.getCurrentEntries(leap);
		if(model != null){
			return transformModel(model);
		}else{
			return new ArrayList();
		}
	}

	public List transformSearchCurrentData(SearchResultDataModel searchResultDataModel){
		return new ArrayList();
	}
	public List transformSearchCurrentData(GridTableModel gridTableModel){
		return new ArrayList();
	}

	public void transformAllDataFile(){
		transformDataFile(true);
	}
	public void transformDataFile(){
		transformDataFile(false);
	}
	protected void transformDataFile(boolean allDataFile){

	        if (lbm != null) {
	            transformLogDataFile(allDataFile, lbm);
	        } else if (searchResultDataModel != null) {
	            transformSearchDataFile(allDataFile, searchResultDataModel);
			}else if(gridTableModel != null){
				transformSearchDataFile(allDataFile, gridTableModel);
	        } else {
	            fileList = new File[0];
	        }

	}

	/**
	 * When a current data reference can be captured, the caller's manager does the reading and is
	 * moved back afterwards. When none is captured, a separate manager is fetched by id with
	 * background use disallowed. That manager receives the caller's active filter and keeps proxy
	 * and masking off after the export.
	 */
	protected void transformLogDataFile(boolean allDataFile, LogBrowsingManager lb) {
		LogBrowsingManager lbn = null;
		if(lb== null){
			fileList = new File[0];
			return;
		}

		String id = lb.getId();
		DataReference dataRef = null;
		// Settings saved before the export switches them off, so they can be restored below.
		boolean maskData = lb.isMaskData();
		boolean isUsingProxy = lb.isUsingProxy();
		int viewMode = lb.getDefaultLinearDataBuilder().getLinearDataSource().getDataViewMode();
		try{
			dataRef = lb.getDefaultLinearDataBuilder().getDataBuilderReference();
		}catch(Exception e){
		}
		if(dataRef == null){
			try{
				lbn = SiteManagment.getInstance().getLogBrowserManager(id);
				lbn.getDefaultLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
			}catch (Exception e) {
			}
			// Falls back to the caller's manager if the lookup failed; its settings are then
			// restored below, but its position cannot be.
			if(lbn == null)lbn = lb;
		}
		// Any failure while copying the filter or switching settings ends the export with an empty
		// file list and no restore.
		try{
			if(lbn != null){
				String fid = lb.getFilterManager().getActiveFilterId();
				lbn.getFilterManager().setActiveFilterId(fid);
				lbn.setUsingProxy(false);
				lbn.setMaskData(false);
			}else{
				lb.setUsingProxy(false);
				lb.setMaskData(false);
			}
    	}catch(Exception e){
    		fileList = new File[0];
    		return;
    	}
		// A preset transformTargetFile takes precedence over a new temp file named after the
		// manager id.
		File data = (transformTargetFile == null)? createFileForData(id) : transformTargetFile;
		if (data == null) {
			fileList = new File[0];
			return;
		}
		renderLogToFile(data, (lbn == null)? lb: lbn, allDataFile);
		fileList = new File[1];
		fileList[0] = data;
		// Restore happens whenever the caller's own manager was used for reading; the position is
		// restored only when a data reference was captured.
		if(lbn == null || lbn == lb){
			if(dataRef != null) try{
				lb.getDefaultLinearDataBuilder().goToDataBuilderReference(dataRef);
			}catch (Exception e) {
				log.error("Failed to return to data builder",e);
			}
			lb.setUsingProxy(isUsingProxy);

			if(maskData)lb.setMaskData(true);
			lb.getDefaultLinearDataBuilder().getLinearDataSource().setDataViewMode(viewMode);
		}
	}
	/**
	 * Reads pages of 500, starting from the first entries for a full export or from the current
	 * position otherwise, after setting the view mode to 6. When maxDataRef is set, the source's
	 * comparator is stored for the reference checks that end paging. Output uses the manager's
	 * charset or the platform default. A failure while writing events skips the footer, is logged,
	 * and the file is still closed.
	 */
	private void renderLogToFile(File datfile, LogBrowsingManager lb, boolean allDataFile) {
		int leap = 500;
		RecordsMaskTableModel model = null;
		if(maxDataRef != null){
			LinearDataBuilder ldb = lb.getLinearDataBuilder();
			if(ldb != null){
				LinearDataSource lds = ldb.getLinearDataSource();
				if(lds != null){
					dataRefComparator = lds.getDataRefComparator();
				}
			}
		}
		lb.getDefaultLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
		if(allDataFile){
			model = lb.getFirstEntries(leap);
		}else{
			model = lb.getCurrentEntries(leap);
		}
		PrintWriter	out = null;
        try {
            if (lb.getCharset() != null) {
            	out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(datfile), lb.getCharset()));
            } else {
                out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(datfile)));
            }
            if(isWriteHeader())writeHeaderToFile(out, model);
            writeEventsToFile(lb, leap, model, out);
            if(isWriteHeader())writeFooterToFile(out);

        } catch (Exception e) {
        	log.error("Failed to renderLogToFile",e);
        } finally {
            if (out != null) {
            	out.close();
            }
        }
	}
	/**
	 * Pages until a page comes back empty, the limit is passed, or the current reference passes
	 * maxDataRef, fetching getNextEntries after each page. The separator goes between events only.
	 * The count runs across pages: with maxEventsToTransform 3 and pages of 5, events 1 to 3
	 * print, the fourth increment breaks the page, and the outer test 4 <= 3 ends the loop. A
	 * limit of zero or less means no limit.
	 */
	protected void writeEventsToFile(LogBrowsingManager lb, int leap, RecordsMaskTableModel model, PrintWriter out) throws Exception{
		long numEvents = 0;
		String eventsSaparator = getEventsSeparator();
		boolean eventSaparatorNotEmpty = StringUtil.isNotEmpty(eventsSaparator);
		while( model.getRowCount() > 0 && (maxEventsToTransform <=0 || numEvents <= maxEventsToTransform)){
			List list = transformModel(model);
			for(int i = 0; i < list.size(); i++){
				numEvents++;
				if(maxEventsToTransform > 0 && numEvents > maxEventsToTransform)break;
				if(eventSaparatorNotEmpty && numEvents>1){
					out.print(eventsSaparator);
				}
				out.println(list.get(i));
			}
			out.flush();
			DataReference current = lb.getLinearDataBuilder().getCurrentReference();
			if(maxDataRef != null && isRefBiggerThanRef(current)){
					break;
			}
			model = lb.getNextEntries(leap);
		}
	}
	/**
	 * Empty by default, which turns separators off; subclasses override it to place text between
	 * events.
	 */
	public String getEventsSeparator() {
		return "";
	}

	protected void transformSearchDataFile(boolean allDataFile, SearchResultDataModel searchResultDataModel) {
		if(searchResultDataModel == null){
			fileList = new File[0];
			return;
		}
		String id = "search";

		File data = (transformTargetFile == null)? createFileForData(id) : transformTargetFile;
		if (data == null) {
			fileList = new File[0];
			return;
		}
		renderSearchToFile(data, searchResultDataModel, allDataFile);
		fileList = new File[1];
		fileList[0] = data;
	}
	/**
	 * The limit for this call is the page size when pagination is on and maxEventsPerPage is
	 * positive and below maxEventsToTransform; otherwise it is maxEventsToTransform. With
	 * pagination it is cut to what remains overall. For example, with max 1000, page size 300 and
	 * 900 already written, the limit becomes 100.
	 */
	private void renderSearchToFile(File datfile, SearchResultDataModel searchResultDataModel,boolean allDataFile) {
		int leap = 500;
		SearchDataModelEvent[] dataEvents;
		long limitedEvents = (isPaginate() && maxEventsPerPage > 0 && maxEventsPerPage < maxEventsToTransform)? maxEventsPerPage : maxEventsToTransform ;
		if(isPaginate()){
			long diff = maxEventsToTransform - totalNumEvents;
			if(diff >= 0 && diff < limitedEvents){
				limitedEvents = diff;
			}else if(diff < 0){
				limitedEvents = 0;
			}
		}
		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		// The first request asks for the limit itself when it is under 500 and a limit applies,
		// otherwise for 500.
		opRequest.setNumberOfEvents((limitedEvents<leap && (limitedEvents > 0 || maxEventsToTransform > 0))? (int)limitedEvents: leap);
		// Without pagination every call rewinds to the start and resets totalNumEvents; with it,
		// only the first call does.
		if(firstRun){
			totalNumEvents = 0;
			searchResultDataModel.goStart();
			if(isPaginate())firstRun = false;
		}
		SearchDataModelOperationResponse response = searchResultDataModel.next(opRequest);
		dataEvents = response.getDataEvents();
		PrintWriter	out = null;
		numEvents = 0;
		SearchDataModelMeta meta;
        try {
        	meta = searchResultDataModel.getMetaData();
			// Search output is always UTF-8, while the log path follows the manager's charset.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(datfile), "UTF-8"));

            if(isWriteHeader())writeHeaderToFile(out, searchResultDataModel);
			String eventsSaparator = getEventsSeparator();
			boolean eventSaparatorNotEmpty = StringUtil.isNotEmpty(eventsSaparator);
			while(dataEvents != null && dataEvents.length > 0 && ( limitedEvents <= 0 || numEvents <= limitedEvents)){
				 List list = transformModel(dataEvents, meta);
				for(int i = 0; i < list.size(); i++){
					numEvents++;
					totalNumEvents++;
					if(limitedEvents > 0 && numEvents > limitedEvents)break;
					if(eventSaparatorNotEmpty && numEvents>1){
						out.print(eventsSaparator);
					}

					out.println(list.get(i));
				}
				out.flush();
				// After each batch, the next request covers only what remains of the limit when
				// that is under 500. With a limit of 1200 and full batches, the requests are 500,
				// 500, then 200, and a remainder of 0 stops the loop.
				opRequest.setNumberOfEvents(leap);
				long diff = limitedEvents - numEvents;
				if( diff == 0) break;
				if( diff < leap && diff > 0)
					opRequest.setNumberOfEvents((int)diff);

				response = searchResultDataModel.next(opRequest);
				dataEvents = response.getDataEvents();
			}
            // Here the footer is written regardless of isWriteHeader.
            writeFooterToFile(out);
        } catch (Exception e) {
        	log.error("Failed to renderLogToFile",e);
        } finally {
            if (out != null) {
            	out.close();
            }
        }
	}

	protected void transformSearchDataFile(boolean allDataFile, GridTableModel gridTableModel) {
		if(gridTableModel == null){
			fileList = new File[0];
			return;
		}
		String id = "search";

		File data = (transformTargetFile == null)? createFileForData(id) : transformTargetFile;
		if (data == null) {
			fileList = new File[0];
			return;
		}
		renderSearchToFile(data, gridTableModel, allDataFile);
		fileList = new File[1];
		fileList[0] = data;
	}
	/**
	 * Transforms the whole grid in one call and writes its lines with no separator, limiting
	 * output only when maxEventsToTransform is positive.
	 */
	private void renderSearchToFile(File datfile, GridTableModel gridTableModel, boolean allDataFile) {
		long numEvents = 0;
		List list;

		PrintWriter	out = null;
        try {
        	list = transformModel(gridTableModel);
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(datfile), "UTF-8"));
            if(isWriteHeader())writeHeaderToFile(out, gridTableModel);
			for(int i = 0; i < list.size(); i++){
				if(maxEventsToTransform > 0 &&numEvents++ > maxEventsToTransform)break;
				out.println(list.get(i));
			}
			out.flush();
            writeFooterToFile(out);
        } catch (Exception e) {
        	log.error("Failed to renderLogToFile",e);
        } finally {
            if (out != null) {
            	out.close();
            }
        }
	}

	/**
	 * Creates a uniquely named file in the site's temporary archive directory, using the id as
	 * prefix and the current postfix as suffix. Any failure is logged and returns null, including
	 * the prefix under three characters that File.createTempFile rejects, and callers turn null
	 * into an empty file list.
	 */
	private File createFileForData( String name) {
		try {
			File archdir = new File(ArchiveService.getTempSiteRootDir());
			return File.createTempFile(name, getFilePostFix(), archdir);
		}catch (Exception e) {
			log.error("Failed to create file data",e);
			return null;
		}
	}

	/**
	 * Before any transform has run, an empty array is returned instead of null.
	 */
	public File[] getTransformedDataAsFiles() {
		if (fileList == null) {
	     	return new File[0];
	     }
	     return fileList;
	}

	/**
	 * Each source type has its own transformModel, returning one line per event, and its own
	 * header writer; the render paths above call these.
	 */
	public abstract List transformModel(RecordsMaskTableModel objectModel);
	public abstract List transformModel(GridTableModel objectModel);
	public abstract List transformModel(SearchDataModelEvent[] objectModel, SearchDataModelMeta meta);
	public abstract void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel objectModel) ;
	public abstract void writeHeaderToFile(PrintWriter out, GridTableModel objectModel) ;
	public abstract void writeHeaderToFile(PrintWriter out, SearchResultDataModel objectModel) ;
	public abstract void writeFooterToFile(PrintWriter out) ;

	/**
	 * Reflects the last search render only.
	 */
	public long getNumEvents() {
		return numEvents;
	}
	public void setNumEvents(long numEvents) {
		this.numEvents = numEvents;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}
	public void setExtraData(Map<String, Object> extraData) {
		this.extraData = extraData;
	}
	/**
	 * Called after the extra data map is filled; subclasses read their settings from it before
	 * calling this, which marks the extra data as applied.
	 */
	public void updateWithExtraData() {
		isUpdatedWithExtraData = true;
	}
}
