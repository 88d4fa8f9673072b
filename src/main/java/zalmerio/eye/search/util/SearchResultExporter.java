/*
 * Writes the current result of a search model to a temporary XML or CSV file, page by page, and
 * returns that file through the export response. executeSearchData picks a transformer from the
 * requested format and writes one header from the first page. It then streams each page through
 * either the records path (handleRecords, updateRows on a record) or the table path (handleTable,
 * updateRows on a row), chosen by the type of the result's meta data, and asks the model to load
 * further page groups until the record limit is reached. A footer closes the file. With fewer than
 * two matched logs one transformer serves every item; otherwise records use transformers cached
 * per log id and table rows get fresh ones. handleSearchModel is a separate batch loop that pulls
 * events straight from a data model under configured limits.
 */
package zalmerio.eye.search.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.csv.CSVUtil;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;

public class SearchResultExporter {

	/**
	 * Holds one transformer per log id for multi-log record exports, so each log keeps its own
	 * transformer across records and pages handled by this exporter instance; filled lazily by
	 * updateRows.
	 */
	protected HashMap logIdToTransformer = new HashMap();

	/**
	 * Read by the page loop, the wait loop and the per-item loops; once true they stop at their
	 * next check, and executeSearchData still writes the footer and returns the partly written
	 * file.
	 */
	protected boolean isCancel = false;

	protected final static Logger log = Logger.getLogger(SearchResultExporter.class);

	/**
	 * Every failure sets a generic error on the response and returns without data. On success the
	 * file becomes the response data, and an audit entry records how many records were counted.
	 */
	protected void executeSearchData(SearchModel model, SearchResultExportRequest request, SearchResultExportResponse result) 
{
		Integer type = null;
		File outputFile = null;
		ExportFormat exportFormat = request.getExportFormat();

		// A null format leaves type and outputFile null, as does a format other than XML or CSV;
		// such a request then ends at the no-result check or the transformer check further down.
		if (exportFormat != null) {
			File outputDir = CSVUtil.getCSVOutputFilesDir();

			// The temp file goes into the CSV output directory for both formats, so that directory
			// must already exist; it is not created here.
			if (!outputDir.exists()) {
				String message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
				result.setError(message);
				return;
			}

			if (ExportFormat.XML.equals(exportFormat)) {
				type = TransformationFactory.TRAN_TYPE_XML;
				try {
					outputFile = File.createTempFile("apiQuery", ".xml", outputDir);
				} catch (IOException e) {
					// outputFile is still null in this message because the assignment did not
					// complete.
					log.error("Failed to create temp file " + outputFile, e);
					result.setError("An error occurred, please try again. If the problem persists, please contact ZalmeRio support");
					return;
				}
			} else if (ExportFormat.CSV.equals(exportFormat)) {
				type = TransformationFactory.TRAN_TYPE_CSV;
				try {
					outputFile = File.createTempFile("apiQuery", ".csv", outputDir);
				} catch (IOException e) {
					log.error("Failed to create temp file " + outputFile, e);
					result.setError("An error occurred, please try again. If the problem persists, please contact ZalmeRio support");
					return;
				}
			}
		}

		// createTempFile already creates the file on disk; this rejects the case where it is no
		// longer there before writing starts.
		if (outputFile != null && !outputFile.exists()) {
			String message = "Failed to create temp file " + outputFile + " for log " + model.getSearchTerm() + " for result type " + request.getResultType();
			log.error(message);
			message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
			result.setError(message);
			return;
		}

		SearchResult currentResult = model.getCurrentResult();
		if (currentResult == null) {
			String message = "no result for model " + model.getSearchTerm() + " for result type " + request.getParams();
			log.error(message);
			message = "No result was found for " + model.getSearchTerm();
			result.setError(message);
			return;
		}

		// type is null when the format was null or unrecognised, which leads to the error branch
		// below.
		TextTransformer trans = type == null ? null : (TextTransformer) TransformationFactory.getTransformaerByType(type);
		if (trans == null) {
			String message = "Failed to create transformer " + model.getSearchTerm() + " for result type " + request.getResultType();
			log.error(message);
			message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
			result.setError(message);
			return;
		}
		// Source attributes are turned on for the shared transformer here; transformers created in
		// updateRows set the same flag themselves.
		trans.setAddSourceAttributes(true);
		// With zero or one matched log, one transformer serves all items; with two or more, null
		// is passed down to updateRows so it picks per-log or fresh transformers.
		boolean useGlobalTransformer = currentResult.getNumberOfLogsMatched() < 2;
		long count = 0;
		PrintWriter writer = null;
		try {
			// The file is always written as UTF-8, and the finally block closes the writer on
			// every path out of the try.
			writer = new PrintWriter(outputFile, "UTF-8");

			if(request.getStatus()!=null){
				request.getStatus().setCurrentStatus("Initializing data from search " + model.getSearchTerm());
			}
			
			SearchDataModelMeta meta = null;
			SearchResultDataModel dataModel = null;

			// Meta data exists only when the result has a table data model; with meta null, the
			// records path is used for header, body and footer.
			if (currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
				dataModel = currentResult.getTableDataModel().getDataModel();
				meta = dataModel.getMetaData();
			}

			List<UISearchDataModelEventWrapper> list = null;
			// The first page of event wrappers; each later page is fetched at the bottom of the
			// loop once the model has loaded the next group.
			List<UISearchDataModelEventWrapper> tmp = (currentResult != null && currentResult.getTableDataModel() != null) ? currentResult.getTableDataModel().getCurrentPageEventWrappers(true)
					: null;

			boolean isFirst = true;
			int totalNumberOfRecords = 0;
			boolean headerOk = false;
			// Each pass takes at most the records still allowed. With a limit of 1000 and pages of
			// 300, passes take 300, 300 and 300, then subList(0, 100) because only 100 are
			// missing; the total reaches 1000 and the next check exits.
			while (true) {

				// The first pass always runs, even with no page, so the header step is reached
				// exactly once; after that the loop stops on cancel, a missing or empty page, or
				// the record limit.
				if (!isFirst && (isCancel || tmp == null || tmp.size() <= 0 || totalNumberOfRecords >= model.getMaxRecordsToFetch())) {
					break;
				}
				list = new ArrayList<UISearchDataModelEventWrapper>();

				int numberOfMissingRecords = (int) model.getMaxRecordsToFetch() - totalNumberOfRecords;

				if (tmp != null) {
					if (numberOfMissingRecords > tmp.size())
						list.addAll(tmp);
					else
						list.addAll(tmp.subList(0, numberOfMissingRecords));
					totalNumberOfRecords += list.size();
				}

				// headerOk records whether a header was written, so that the footer is written
				// only to match it.
				if (isFirst) {
					isFirst = false;

					if (meta == null) {
						headerOk = handleRecordsHeader(null, list, writer, useGlobalTransformer, type, trans, request, result);
					} else if (meta instanceof SearchDataModelRecordsMeta) {
						headerOk = handleRecordsHeader((SearchDataModelRecordsMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
					} else if (meta instanceof SearchDataModelTableMeta) {
						headerOk = handleTableHeader((SearchDataModelTableMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
					}
				}

				// An empty page writes nothing and triggers no reload, so the check at the top of
				// the next pass ends the loop.
				if (list.size() > 0) {
					if (meta == null) {
						count += handleRecords(null, list, writer, useGlobalTransformer, type, trans, request, result);
					} else if (meta instanceof SearchDataModelRecordsMeta) {
						count += handleRecords((SearchDataModelRecordsMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
					} else if (meta instanceof SearchDataModelTableMeta) {
						count += handleTable((SearchDataModelTableMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
					}

					// If this page alone reached the overall limit, the total has too, so no
					// further group is requested and the next check exits.
					if (list.size() < model.getMaxRecordsToFetch()) {
						model.increaseCurrentRecordsPageGroup();
						model.updateCurrentResult("showNextResultsGroup", null, request.getContext());
						// wait until the model has finished loading the next group
						while (isCancel == false && model.getRunningMode() != 0) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						// The current result is re-read after the load; a null result or table
						// model gives a null page, which ends the loop at the next check.
						currentResult = model.getCurrentResult();
						tmp = (currentResult != null && currentResult.getTableDataModel() != null) ? currentResult.getTableDataModel().getCurrentPageEventWrappers(true) : null;
					}
				}
			}
			// The footer check uses the last page processed and is skipped when that page's first
			// item does not match the path's wrapper type.
			if (headerOk) {
				if (meta == null) {
					handleRecordsFooter(null, list, writer, useGlobalTransformer, type, trans, request, result);
				} else if (meta instanceof SearchDataModelRecordsMeta) {
					handleRecordsFooter((SearchDataModelRecordsMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
				} else if (meta instanceof SearchDataModelTableMeta) {
					handleTableFooter((SearchDataModelTableMeta) meta, list, writer, useGlobalTransformer, type, trans, request, result);
				}
			}
		} catch (Exception e) {
			log.error("Failed execute log action ", e);
			result.setError("An error occurred, please try again. If the problem persists, please contact ZalmeRio support");
			return;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

		// This runs only when writing inside the try did not fail.
		result.setData(outputFile);
		// count is the sum of what handleRecords or handleTable returned for each page.
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS",
				"finish execute search API action " + model.getSearchTerm() + ", added " + count + " records");
	}

	/**
	 * Writes one page of record events and returns the number of records passed to updateRows.
	 * Null items, non-record wrappers and wrappers without a record are skipped, and cancellation
	 * stops the loop early.
	 */
	public long handleRecords(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans,
			SearchResultExportRequest request, SearchResultExportResponse result) {
		long count = 0;

		// With no transformer, or when no shared transformer is used, records are written one by
		// one through updateRows. Otherwise, the whole page is transformed in a single call.
		if (trans == null || !useGlobalTransformer) {
			for (int i = 0; i < list.size() && !isCancel; i++) {
				UISearchDataModelEventWrapper listItem = (list != null && list.size() >= 1) ? list.get(i) : null;
				if (listItem == null)
					continue;

				SearchResultRecord record = null;

				if (listItem instanceof UISearchDataModelRecordEventWrapper) {
					record = ((SearchDataModelRecordEvent) listItem.getEvent()).getRecResult();
				}

				if (record == null)
					continue;

				// In this branch useGlobalTransformer is true only when trans is null, so
				// updateRows always receives null here and chooses a per-log transformer.
				updateRows(record, request, result, useGlobalTransformer ? trans : null, writer, type);

				// Flushed after every record so the file grows as the export proceeds.
				writer.flush();
				count++;
			}
		} else {
			// Only record wrappers are collected; the whole page is then transformed in one call
			// with the shared meta.
			ArrayList<SearchDataModelEvent> eventsList = new ArrayList<SearchDataModelEvent>();
			UISearchDataModelEventWrapper wrapper;

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					wrapper = list.get(i);
					if (wrapper instanceof UISearchDataModelRecordEventWrapper) {
						eventsList.add(((SearchDataModelRecordEvent) wrapper.getEvent()));
					}
				}
			}
			SearchDataModelEvent[] events = eventsList.toArray(new SearchDataModelEvent[eventsList.size()]);
			List transList = trans.transformModel(events, meta);

			String eventsSeparator = trans.getEventsSeparator();
			boolean hasSeparator = false;
			if (StringUtil.isNotEmpty(eventsSeparator)) {
				hasSeparator = true;
			}

			if (transList != null) {
				for (int i = 0; i < transList.size() && !isCancel; i++) {
					// The separator follows every line except the last one in transList: lines a,
					// b and c with separator "," print as "a,", "b," and "c".
					writer.println(transList.get(i) + ((hasSeparator && i < (transList.size() - 1)) ? eventsSeparator : ""));
				}
			}
		}
		return count;
	}

	/**
	 * Builds a one-record table model from the first item and lets the transformer write the
	 * header from it. It returns false and writes nothing when the list is empty or its first item
	 * is not a record wrapper; merged columns are created on the meta first when meta is present.
	 */
	public boolean handleRecordsHeader(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type,
			TextTransformer trans, SearchResultExportRequest request, SearchResultExportResponse result) {
		RecordsMaskTableModel tableModel = null;
		UISearchDataModelEventWrapper listItem = (list != null && list.size() >= 1) ? list.get(0) : null;

		if (listItem != null && listItem instanceof UISearchDataModelRecordEventWrapper) {
			if (meta != null)
				meta.createMergedColumns(true);
			tableModel = createTableModel(((SearchDataModelRecordEvent) listItem.getEvent()).getRecResult());
		}

		if (tableModel != null) {
			trans.writeHeaderToFile(writer, tableModel);
			return true;
		}
		return false;
	}

	/**
	 * The table model is built only to confirm that the first item holds a usable record; the
	 * footer itself needs just the writer.
	 */
	public boolean handleRecordsFooter(SearchDataModelRecordsMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type,
			TextTransformer trans, SearchResultExportRequest request, SearchResultExportResponse result) {
		RecordsMaskTableModel tableModel = null;
		UISearchDataModelEventWrapper listItem = (list != null && list.size() >= 1) ? list.get(0) : null;
		if (listItem != null && listItem instanceof UISearchDataModelRecordEventWrapper) {
			tableModel = createTableModel(((SearchDataModelRecordEvent) listItem.getEvent()).getRecResult());
		}

		if (tableModel != null) {
			trans.writeFooterToFile(writer);
			return true;
		}
		return false;
	}

	/**
	 * Wraps a single record in a RecordsResult and builds the table model with the record mask,
	 * customization manager and filter manager of that record's own log browsing manager.
	 */
	public RecordsMaskTableModel createTableModel(SearchResultRecord rec) {
		List list = new ArrayList();
		list.add(rec.getRecord());
		RecordsResult result = new RecordsResult();
		result.setRecords(list);
		LogBrowsingManager lbm = rec.getLbm();

		return new RecordsMaskTableModel(result, lbm.getRecordMask(), lbm.getCustomizationManager(), lbm.getFilterManager());
	}

	/**
	 * Transforms one record and prints every returned line. With no transformer passed in, it
	 * reuses the one stored for the record's log id or creates one for the export type and stores
	 * it; if none can be created, the record is skipped without output. A passed transformer is
	 * pointed at this record's log browsing manager before use.
	 */
	public void updateRows(SearchResultRecord rec, SearchResultExportRequest request, SearchResultExportResponse result, TextTransformer trans, PrintWriter writer, Integer type) {
		RecordsMaskTableModel model = createTableModel(rec);
		if (model != null) {
			if (trans == null) {
				String logId = rec.getLogId();
				if (logId != null)
					trans = (TextTransformer) this.logIdToTransformer.get(logId);
				if (trans == null) {
					trans = type == null ? null : (TextTransformer) TransformationFactory.getTransformaerByType(type);
					if (trans == null)
						return;
				}

				trans.setLogBrowsingManager(rec.getLbm());
				trans.setAddSourceAttributes(true);
				this.logIdToTransformer.put(logId, trans);
			} else {
				trans.setLogBrowsingManager(rec.getLbm());
			}
			List list = trans.transformModel(model);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					writer.println(list.get(i));
				}
			}
		}
	}

	/**
	 * Writes one page of table rows and returns the number of rows passed to updateRows; non-row
	 * items are skipped and cancellation stops the loop. The shared transformer is passed only
	 * when useGlobalTransformer is true.
	 */
	public long handleTable(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans,
			SearchResultExportRequest request, SearchResultExportResponse result) {
		long count = 0;

		for (int i = 0; i < list.size() && !isCancel; i++) {
			Object listItem = (list != null && list.size() >= 1) ? list.get(i) : null;
			if (listItem == null)
				continue;

			SearchResultTableDataRow row = null;
			if (listItem instanceof UISearchDataModelTableRowEventWrapper) {
				row = (SearchResultTableDataRow) ((UISearchDataModelTableRowEventWrapper) listItem).getEvent();
			}
			if (row == null)
				continue;

			updateRows(meta, row, request, result, useGlobalTransformer ? trans : null, writer, type);
			writer.flush();

			count++;
		}
		return count;
	}

	/**
	 * The header's columns come from the meta column names through a one-row grid built from the
	 * first row; returns false when the page is empty or starts with a non-row item.
	 */
	public boolean handleTableHeader(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans,
			SearchResultExportRequest request, SearchResultExportResponse result) {
		GridTableModel tableModel = null;
		Object listItem = (list != null && list.size() >= 1) ? list.get(0) : null;
		if (listItem != null && listItem instanceof UISearchDataModelTableRowEventWrapper) {
			tableModel = createTableModel(meta, (SearchResultTableDataRow) ((UISearchDataModelTableRowEventWrapper) listItem).getEvent());
		}
		if (tableModel != null) {
			trans.writeHeaderToFile(writer, tableModel);
			return true;
		}

		return false;
	}

	public boolean handleTableFooter(SearchDataModelTableMeta meta, List<UISearchDataModelEventWrapper> list, PrintWriter writer, boolean useGlobalTransformer, Integer type, TextTransformer trans,
			SearchResultExportRequest request, SearchResultExportResponse result) {
		GridTableModel tableModel = null;
		Object listItem = (list != null && list.size() >= 1) ? list.get(0) : null;
		if (listItem != null && listItem instanceof UISearchDataModelTableRowEventWrapper) {
			tableModel = createTableModel(meta, (SearchResultTableDataRow) ((UISearchDataModelTableRowEventWrapper) listItem).getEvent());
		}

		if (tableModel != null) {
			trans.writeFooterToFile(writer);
			return true;
		}
		return false;
	}

	/**
	 * Builds a grid with one column per meta column and a single data row holding each value's
	 * toString, with the current time in milliseconds as the row id. It returns null when meta is
	 * null, which makes updateRows skip the row. The row must supply a non-null value for every
	 * meta column index.
	 */
	public GridTableModel createTableModel(SearchDataModelTableMeta meta, SearchResultTableDataRow row) {
		if (meta == null) {
			return null;
		}
		GridTableModel model = new GridTableModel();

		SearchDataMetaColumnInfo[] columns = meta.getColumns();
		GridColumn[] gridColumns = new GridColumn[columns.length];

		for (int i = 0; i < columns.length; i++) {
			gridColumns[i] = GridTableHelper.createGridColumn(1, columns[i].getColumnName(), -1);
		}

		model.setColumns(gridColumns);

		GridValue[][] data = new GridValue[1][gridColumns.length];
		GridRow[] rows = new GridRow[data.length];

		rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));

		for (int i = 0; i < columns.length; i++) {
			data[0][i] = new GridValue(row.getValueAt(i).toString());
		}

		model.setData(data);
		model.setRows(rows);

		return model;
	}

	/**
	 * Transforms one table row and prints its lines. Without a shared transformer, a new one is
	 * made for every row with no per-log cache, and the row is skipped when none can be made.
	 */
	public void updateRows(SearchDataModelTableMeta meta, SearchResultTableDataRow row, SearchResultExportRequest request, SearchResultExportResponse result, TextTransformer trans, PrintWriter writer,
			Integer type) {
		GridTableModel model = createTableModel(meta, row);
		if (model != null) {
			if (trans == null) {
				if (trans == null) {
					trans = type == null ? null : (TextTransformer) TransformationFactory.getTransformaerByType(type);
					if (trans == null)
						return;
				}

				trans.setAddSourceAttributes(true);
			}

			List list = trans.transformModel(model);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					writer.println(list.get(i));
				}
			}
		}
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Setting true stops the export loops at their next check; the flag stays set for later
	 * exports on this instance until setCancel(false) is called.
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * Exports a whole data model by pulling events in batches of the configured buffer size
	 * (default 100), transforming each batch with the given meta, up to the configured maximum
	 * (default 10000). Returns the number of lines written, or 0 for a null data model;
	 * updateViewData is called once before the first batch.
	 */
	public long handleSearchModel(SearchResultDataModel dataModel, SearchDataModelMeta meta, PrintWriter writer, TextTransformer trans) {
		long count = 0;
		if (dataModel == null) {
			return count;
		}
		dataModel.updateViewData();

		int maxResultsToExport = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.exportToCSVMaxRecords", 10000);
		int bufferSizeToExportToCSV = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.exportToCSV.bufferSize", 100);

		boolean isFinished = false;
		SearchDataModelOperationRequest req = new SearchDataModelOperationRequest();
		req.setNumberOfEvents(bufferSizeToExportToCSV);
		SearchDataModelOperationResponse res;
		while (isFinished == false) {
			res = dataModel.next(req);

			SearchDataModelEvent[] dataEvents = res.getDataEvents();

			if (dataEvents == null || dataEvents.length <= 0) {
				break;
			}
			List list = trans.transformModel(dataEvents, meta);
			if (list != null) {
				for (int j = 0; j < list.size(); j++) {
					// The limit is tested before each write, so with the default 10000 the line
					// written while count is 10000 still goes out and the next test stops at 10001
					// lines; a null line also ends the export.
					if (list.get(j) == null || count > maxResultsToExport) {
						isFinished = true;
						break;
					}
					writer.println(list.get(j));
					count++;
				}
			}
			// Flushed once per batch so each written batch reaches the file before the next one is
			// requested.
			writer.flush();
			// A batch shorter than requested, such as 40 events when 100 were asked for, is taken
			// as the last one.
			if (dataEvents.length < req.getNumberOfEvents()) {
				break;
			}
		}
		return count;
	}

}
