/*
 * Base for monitor computation functions that turn search events into rows of a table result.
 * processEvent passes each event through updateEventData and then to the subclass's addEvent, and
 * init builds the result model from the column metadata. outputColumns and metaCols are kept in
 * step by setOutputColumns, with index i of one describing index i of the other, and subclasses
 * format cells through updateDataFormat.
 */
package zalmerio.eye.search.computation.function.monitors;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public abstract class SearchDataComputationMonitorsCommonFunction extends SearchDataComputationFunction {
	protected static final SearchDataMetaQuery META_QUERY_ID = new SearchDataMetaQuery("monitor id");
	protected static final SearchDataMetaQuery META_MONITOR_STATUS = new SearchDataMetaQuery("status");
	protected static final SearchDataMetaQuery META_QUERY_LOG = new SearchDataMetaQuery("ext.log");
	protected static final SearchDataMetaQuery META_QUERY_TIME = new SearchDataMetaQuery("ext.time");
	/**
	 * The transient fields are skipped by Java serialization, while entityColumns is carried
	 * along.
	 */
	protected transient SearchComputationColumnInfo[] outputColumns = null;
	protected transient SearchDataMetaColumnInfo[] metaCols = null;
	protected transient SearchDataResult dataResult = null;

	protected SearchComputationColumnInfo[] entityColumns = null;

	public SearchDataComputationMonitorsCommonFunction() {
	}

	public SearchDataComputationMonitorsCommonFunction(SearchComputationColumnInfo[] entityColumns) {
		this.entityColumns = entityColumns;
	}

	protected abstract void addEvent(SearchDataModelEvent event);

	/**
	 * Uses metaCols when already set. Otherwise it builds the metadata from the output columns or
	 * falls back to a single "Value" number column, and caches the result in metaCols so later
	 * calls reuse it.
	 */
	protected SearchResultTableDataModel createResultModel() {
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		SearchComputationColumnInfo[] viewColumns = getOutputColumns();
		SearchDataMetaColumnInfo columns[] = metaCols;
		if (metaCols == null) {
			if (viewColumns != null && viewColumns.length > 0) {
				columns = new SearchDataMetaColumnInfo[viewColumns.length];
				for (int i = 0; i < viewColumns.length; i++) {
					columns[i] = viewColumns[i].createSearchMetaColumn();
				}
			}
			// Still null here only when there are no output columns, or the array is empty.
			if (columns == null) {
				SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value", "number", "");
				column.setGroupTypeKey("function");
				columns = new SearchDataMetaColumnInfo[] { column };
			}
			metaCols = columns;
		}
		model.setMeta(columns);
		return model;
	}

	@Override
	public void init() {
		super.init();
		// init must run before doFinal, because resultModel is created only here.
		resultModel = createResultModel();
		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}
	}

	@Override
	public void resume() {
		SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
		if (model != null) {
			model.clear();
		}
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if (query != null && query.getEvent() != null) {
			SearchDataModelEvent event = query.getEvent();

			// The inherited updateEventData runs before addEvent, so subclasses read the event
			// after that update.
			updateEventData(event);

			addEvent(event);
		}
	}

	@Override
	public void setDataResult(SearchDataResult dataResult) {
		super.setDataResult(dataResult);
		// The result is also kept in this class's own field, and getDataResult returns that copy
		// rather than the parent's.
		this.dataResult = dataResult;
	}

	@Override
	public SearchDataResult getDataResult() {
		return dataResult;
	}

	protected void updateDataFormat(SearchResultTableDataRow event, Object row[], int index) {
		// Checked against outputColumns because setOutputColumns gives metaCols the same length;
		// cells out of range, or without a format, keep their raw value.
		if (index >= 0 && outputColumns != null && index < outputColumns.length) {
			if (metaCols != null && metaCols[index] != null && metaCols[index].getColumnFormat() != null) {
				row[index] = metaCols[index].getColumnFormat().format(row[index], event);
			}
		}
	}

	public SearchComputationColumnInfo[] getOutputColumns() {
		return outputColumns;
	}

	/**
	 * Should be called before init, because createResultModel reads metaCols and a model built
	 * earlier keeps the old metadata.
	 */
	public void setOutputColumns(SearchComputationColumnInfo[] outputColumns) {
		this.outputColumns = outputColumns;
		if (outputColumns == null) {
			metaCols = null;
		} else {
			metaCols = new SearchDataMetaColumnInfo[outputColumns.length];
			for (int i = 0; i < outputColumns.length; i++) {
				metaCols[i] = outputColumns[i].createSearchMetaColumn();
			}

		}
	}

	@Override
	public boolean isAllowToSplitPerLog() {
		return true;
	}

	@Override
	public boolean isMultiRowsFunction() {
		return true;
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}

}
