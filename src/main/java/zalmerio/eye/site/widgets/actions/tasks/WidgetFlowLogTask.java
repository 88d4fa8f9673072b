/*
 * Opens a log browser and reads it page by page. From those records it can copy chosen column
 * values into the request attributes, append records to a named snapshot, and export the log when
 * the request asks for xml. executeAction opens the log with createLog, runs executeLogAction, and
 * always disposes the log afterwards. executeLogAction resolves the snapshot first, because the
 * paging loop in executeLogData only copies rows when a snapshot exists. snapshot, addedRecords
 * and outputCols are instance state set during a run and never reset in this class, so they carry
 * over if the same instance runs again.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowLogTask  extends WidgetFlowTask{	
	
	public static final String LOG_ID_ATT 	 = "logId";
	public static final String LOG_NAME_ATT 	 = "logName";
	public static final String ROWS_NUMBER_ATT 	 = "rowsNumber";
	public static final String FORWARD_ATT   	 = "forward";
	public static final String COLS_OUTPUT_ATT   	 = "colsOutput";
	public static final String SNAP_NAME_ATT   	 = "snapshotName";
	
	protected String logId = null;
	protected String logName = null;
	/**
	 * A value of 1 or more caps the total records read; -1 or any other value of 0 or less means
	 * no cap. Reads always go in pages of at most 500.
	 */
	protected long rowsNumber = -1;
	protected boolean forward = true;
	/**
	 * Comma-separated mask column names whose values are copied into request attributes; null or
	 * empty turns the copying off.
	 */
	protected String columnsOutput = "";
	protected String snapshotName = null;
	/**
	 * Set by createSnapshot during a run; a non-null value turns on row copying in executeLogData.
	 */
	protected Snapshot snapshot = null;
	/**
	 * Running total across all pages and runs of this instance, used in status text and the
	 * finishing audit entry.
	 */
	protected long addedRecords = 0;

	
	
	public WidgetFlowLogTask() {
		
	}
	
	
	/**
	 * Null string settings are left out, while rowsNumber and forward are always written, so a
	 * round trip keeps their defaults.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if ( getLogId()!=null) {
			elem.setAttribute(LOG_ID_ATT, getLogId());
		}
		if ( getLogName()!=null) {
			elem.setAttribute(LOG_NAME_ATT, getLogName());
		}
		if ( getColumnsOutput()!=null) {
			elem.setAttribute(COLS_OUTPUT_ATT, getColumnsOutput());
		}
		if ( getSnapshotName()!=null) {
			elem.setAttribute(SNAP_NAME_ATT, getSnapshotName());
		}
		elem.setAttribute(ROWS_NUMBER_ATT, String.valueOf(getRowsNumber()));
		elem.setAttribute(FORWARD_ATT, String.valueOf(isForward()));
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setLogId(XMLUtil.getAttribute(elem, LOG_ID_ATT, (String)null));
		setLogName(XMLUtil.getAttribute(elem, LOG_NAME_ATT, (String)null));
		setColumnsOutput(XMLUtil.getAttribute(elem, COLS_OUTPUT_ATT, (String)null));
		setRowsNumber(XMLUtil.getAttribute(elem, ROWS_NUMBER_ATT, -1));
		setForward(XMLUtil.getAttribute(elem, FORWARD_ATT, true));
		setSnapshotName(XMLUtil.getAttribute(elem, SNAP_NAME_ATT, (String)null));
	}

	
	/**
	 * The log is opened here and disposed in finally on every path where it was opened. A result
	 * for this task is added only if executeLogAction returns without throwing. A null log is
	 * logged and produces no result at all.
	 */
	public void executeAction(WidgetFlowRequest request, WidgetFlowResult result) {
		LogBrowsingManager lbm = null;
		try {
			lbm = createLog(request);
			if ( lbm == null) {
				log.error("No log was definied for " + logId);
				return;
			}
			
			WidgetFlowResult currentResult = new WidgetFlowResult();
			executeLogAction(lbm,request,result,currentResult);
			result.addResult(currentResult);
			
		}catch(Exception e) {
			log.error("Failed to execute log flow action",e);
		}finally {
			if ( lbm!=null ) {
				lbm.dispose();
			}
		}
		
	}
	
	
	/**
	 * The name template is expanded from request attributes, and unknown placeholders are removed,
	 * so "snap_[INPUT_user]" with user=bob gives "snap_bob". An existing snapshot stored under
	 * that name in the global resultsData is reused, otherwise a new one is created. If the name
	 * is blank, the field keeps whatever it held before.
	 */
	protected void createSnapshot(WidgetFlowRequest request,WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		if ( snapshotName!=null &&  snapshotName.length() > 0) {
			String name = request.replaceAttributes(snapshotName,true);
			if ( name!=null && name.length()>0) {
				snapshot = (Snapshot)globalResult.getResultsData().get(name);
				if ( snapshot == null) {
					snapshot = WidgetFlowHelper.createSnapshot(request, name);
				}
			}
		}
	}
	
	protected void executeLogAction(LogBrowsingManager lbm, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS", "start execute log action " + lbm.getName() + " (" + lbm.getId() + ")");
		
		// Must run before isExecuteLogData, because isUpdateRows reads the snapshot set here.
		createSnapshot(request,globalResult,localResult);
		lbm.setAddOrigDataToResult(true);
		
		if ( isCancel()) {
			return;
		}
		
		if ( isExecuteLogData() ) {
			executeLogData(lbm,request,globalResult,localResult);
		}
		if ( isExportLogData(request)) {			
			executeExportLogData(lbm,request,globalResult,localResult);
		}
	}
	
	
	protected boolean isExecuteLogData() {
		return isUpdateColumns() || isUpdateRows();
	}
	
	
	protected boolean isUpdateColumns() {
		return columnsOutput!=null && columnsOutput.length() > 0;
	}
	
	protected boolean isUpdateRows() {
		return snapshot != null;
	}
	
	protected void executeLogData(LogBrowsingManager lbm, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		long count = 0;
		// The first page is rowsNumber when it is between 1 and 500, else 500. So 120 reads 120,
		// while 1200 or -1 reads 500.
		int nextRows = (int)(rowsNumber > 0 && rowsNumber <= 500 ?  rowsNumber : 500);
		try {
			if ( request.getStatus() !=null ) {
				request.getStatus().setCurrentStatus("Initializing data from log " + lbm.getName());
			}
			// forward reads from the start of the log, otherwise from its end.
			RecordsMaskTableModel model = forward ? lbm.getFirstEntries(nextRows) : lbm.getLastEntries(nextRows);
			if (model.getRowCount() == 0) {
				// An empty log marks the global result as BREAK_STATUS only when column copying
				// was requested, since no attribute values could be produced.
				if ( columnsOutput!=null && columnsOutput.length() > 0) {
					globalResult.setActionStatus(WidgetFlowResult.BREAK_STATUS);
				}
				return;
			}
			boolean updateOutputColumns = false;
			
			boolean isUpdateColumns = isUpdateColumns();
			boolean isUpdateRows = isUpdateRows();
			while ( model.getRowCount() > 0 && ! isCancel) {
				// Columns are copied until one page stores at least one non-empty value; later
				// pages skip this step.
				if ( isUpdateColumns && ! updateOutputColumns){
					updateOutputColumns = updateOutputColumns(lbm,model,request,globalResult, localResult);
				}
				if ( isUpdateRows) {
					updateRows(lbm,model,request,globalResult, localResult);
				}
				count += model.getRowCount();
				// The loop stops in three cases: values were found and no rows are being copied,
				// the page was short (the log ran out), or the cap was reached. With rowsNumber
				// 1200, pages of 500 and 500 give count 1000, then a final page of 200 reaches
				// 1200 and stops.
				if ( ( ! isUpdateRows && updateOutputColumns )  ||  model.getRowCount() < nextRows || ( rowsNumber > 0 && (count>= rowsNumber) ) ) {
					break;
				}
				// The next page is the remaining quota when that is 500 or less, otherwise 500.
				// Count 1000 of 1200 leaves 200.
				nextRows = (int)(rowsNumber > 0 && (rowsNumber - count) <= 500 ?  (rowsNumber - count) : 500);
				// Continues paging in the same direction as the first read.
				model = forward ? lbm.getNewEntries(nextRows) : lbm.getPrevEntries(nextRows);
				
			}
		}catch(Exception e) {
			log.error("Failed execute log action ",e);
		}
		// Written even after an exception in the loop. It pairs the instance-wide addedRecords
		// with this run's count.
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS", "finish execute log action " + lbm.getName() + " (" + lbm.getId() + "), added " + addedRecords + "/" + count + " records");
		
	}
	
	/**
	 * Mask column indexes resolved once from columnsOutput and then cached, so later changes to
	 * columnsOutput on the same instance have no effect.
	 */
	protected int[] outputCols = null;
	
	
	/**
	 * For every record not of special type 2, each chosen column is formatted by its mask column.
	 * Non-empty values are stored in the request attributes under the mask column name. Later
	 * records overwrite earlier ones, so the last qualifying record on the page wins. Returns true
	 * if any value was stored.
	 */
	protected boolean updateOutputColumns(LogBrowsingManager lbm, RecordsMaskTableModel model,WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		boolean result = false;
		String columnsOutput = getColumnsOutput();
		if ( outputCols == null ) {
			if ( columnsOutput != null && columnsOutput.length() > 0) {
				// Names are not trimmed and are matched case-insensitively. A name with no match
				// leaves its slot at 0, so with columns [Time, Host] the list "Host,nosuch" gives
				// {1, 0}.
				String[] cols = columnsOutput.split(",");
				if ( cols!=null && cols.length > 0) {
					outputCols = new int[cols.length];
					RecordMask mask = lbm.getRecordMask();
					MaskColumn[] columns = mask.getMaskColumns();
					for (int i=0; i<cols.length; i++) {
						String colName= cols[i];
						for (int j=0; j< columns.length; j++) {
							MaskColumn maskColumn = columns[j];
							if ( colName.equalsIgnoreCase(maskColumn.getName())) {
								outputCols[i] = j;
								break;
							}
						}
					}
				}
			}
			// An empty array marks the lookup as done when no columns are configured, so it is not
			// repeated on later pages.
			if ( outputCols == null ) {
				outputCols = new int[0];
			}
		}
		
		if ( outputCols!=null) {
			RecordMask mask = lbm.getRecordMask();
			MaskColumn[] columns = mask.getMaskColumns();
			for ( int i=0; i< model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if ( ! rec.isSpecialType(2)) {
					for ( int j=0; j< outputCols.length; j++) {
						int index = outputCols[j];
						Object obj = rec.getFieldAt(index);
						obj = columns[index].format(obj);
						if ( obj!=null && obj.toString().length() > 0) {
							request.getAttributes().put(columns[index].getName(), obj.toString());
							result = true;
						}
					}
				}
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Adds each non-null record to the snapshot and updates the status text with the running
	 * count. A record that throws is logged and skipped, and the loop also stops when the task is
	 * cancelled.
	 */
	protected void updateRows(LogBrowsingManager lbm, RecordsMaskTableModel model, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		for ( int i=0; i< model.getRowCount() && ! isCancel; i++) {
			Record rec = model.getRecordAt(i);
			if ( rec !=null ) {
				try {
					if ( snapshot!=null) {
						snapshot.addToSnapshot(lbm, rec);
						addedRecords ++;
						if ( request.getStatus() !=null ) {
							request.getStatus().setCurrentStatus(lbm.getName() + " - Added " + addedRecords + " records to snapshot "+ snapshot.getName());
						}
					}
				}catch(Exception e) {
					log.error("Failed to update row");
				}
					
			}
		}
	}
	
	
	
	/**
	 * Tries, in order: the id as a registered module member, then the file logId.xml in the base
	 * directory, then the first log browser whose name matches logName case-insensitively and
	 * opens, then a file lookup. Exceptions from each attempt are swallowed, and null is returned
	 * if all fail.
	 */
	protected LogBrowsingManager createLog(WidgetFlowRequest request) {
		LogBrowsingManager result = null;
		if ( getLogId() !=null && getLogId().length() > 0) {
			try {
				if ( SiteManagment.getInstance().getModuleMember(getLogId())!=null) {
					result = SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false);
				}
			}catch(Exception e) {}
			if ( result == null ) {
				// With a null base directory, the file name resolves against the working
				// directory.
				File f = new File(getBaseDirectory(),getLogId() + ".xml").getAbsoluteFile();
				if ( f.exists() ) {
					try {
						result = SiteManagment.getInstance().getLogBrowserFromFile(f,false,true);
					}catch(Exception e) {}
				}
				
			}
		}
		
		if ( result == null && getLogName() !=null && getLogName().length() > 0) {
			try {
				ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds();
				if ( members !=null) {
					String logName = getLogName();
					for ( int i=0; i< members.length; i++) {
						ModuleMember  moduleMember = members[i];
						if ( logName.equalsIgnoreCase(moduleMember.getName() ) ) {
							result = SiteManagment.getInstance().getLogBrowserManager(moduleMember.getId(), false, false); 
							if ( result!=null ) {
								break;
							}
						}
					}
				}
			}catch(Exception e) {}
			
			if ( result == null ) {
				File f = new File(getBaseDirectory(),getLogId() + ".xml").getAbsoluteFile();
				if ( f.exists() ) {
					try {
						result = SiteManagment.getInstance().getLogBrowserFromFile(f,false,true);
					}catch(Exception e) {}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Export runs only when the result type is exactly "xml"; the comparison is case-sensitive.
	 */
	protected boolean isExportLogData(WidgetFlowRequest request) {
		return request.getResultType()!=null &&  request.getResultType().equals("xml");
		
	}
	
	/**
	 * The result format picks the transformer: "xml" or "csv". Any other or null format, and any
	 * exception during export, records a failure with a message on the global result.
	 */
	protected void executeExportLogData(LogBrowsingManager lbm, WidgetFlowRequest request,WidgetFlowResult globalResult,WidgetFlowResult localResult) {
		Integer type = null;
		if ( request.getResultFormat()!=null ) {
			if ( request.getResultFormat().equals("xml")) {
				type = TransformationFactory.TRAN_TYPE_XML;
			}else if ( request.getResultFormat().equals("csv")) {
				type = TransformationFactory.TRAN_TYPE_CSV;
			}
		}
		Transformer trans = type == null ? null : TransformationFactory.getTransformaerByType(type);
		if ( trans == null) {
			String message = "Failed to export log " + lbm  + " for result type " + request.getResultType();
			log.error(message);
			globalResult.setError(message);
		}else {
			try {
				ExportFlow flow = new ExportFlow();
				flow.setLogBrowsingManager(lbm);
				flow.setTransformer(trans);
				File zipFile = flow.execute();
				if (zipFile !=null && zipFile.exists()) {
					
				}
			}catch(Exception e) {
				String message = "Failed to export log " + lbm  + " for result type " + request.getResultType();
				log.error(message,e);
				globalResult.setError(message);
			}
		}
	}
	
	
	
	

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

 

	public long getRowsNumber() {
		return rowsNumber;
	}

	public void setRowsNumber(long rowsNumber) {
		this.rowsNumber = rowsNumber;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public String getColumnsOutput() {
		return columnsOutput;
	}

	public void setColumnsOutput(String columnsOutput) {
		this.columnsOutput = columnsOutput;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	
}
