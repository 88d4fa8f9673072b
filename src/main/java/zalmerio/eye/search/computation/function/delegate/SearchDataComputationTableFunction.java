/*
 * Collects matching events as table rows, one value per configured column, and turns them into a
 * table result when the computation ends. processEvent builds each row from the column values and
 * adds the row's memory estimate to totalMemory. mergeFunction and updateFromFunctionSerialiaze
 * bring in rows from other instances of this class. doFinal can sort the collected rows, then
 * copies them into the SearchResultTableDataModel that initTableModel built. init builds the
 * result columns from whatever setColumns stored, so setColumns has to come first.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationTableFunction extends SearchDataComputationDelegateFunction {

	private static final long serialVersionUID = 2129990297471461321L;
	
	/**
	 * Orders rows by ascending row time. It returns the sign of the long difference as -1, 0 or 1
	 * instead of narrowing the difference to an int. It is not applied by default, because
	 * getSortingComparator returns null.
	 */
	public static final Comparator<SearchDataComputationTableEvent> TIME_SORTING_COMPARATOR = new Comparator<SearchDataComputationTableEvent>() {

		@Override
		public int compare(SearchDataComputationTableEvent o1, SearchDataComputationTableEvent o2) {
			long diff = o1.getRowTime() - o2.getRowTime();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	};
	
	/**
	 * Each limit is off at -1 or any value up to 0, because every check on it tests for > 0. Field
	 * initializers do not run on deserialization, so a deserialized copy holds 0 in these
	 * transient fields, which likewise turns the limits off.
	 */
	protected transient int MAX_KEY_CHARS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.groupby.maxKeyChars", -1);
	protected transient long MAX_ROWS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.table.maxRows", -1);
	protected transient SearchComputationColumnInfo[] columns = null;
	protected transient SearchDataMetaColumnInfo[] metaCols = null;
	protected transient SearchDataComputationFunctionQuery reuseQuery = null;
	protected transient SearchResultTableDataRow reuseRow = null;
	/**
	 * The row list is the only field here that is not transient, so it is the state that travels
	 * with a serialized instance.
	 */
	protected List<SearchDataComputationTableEvent> rowsList = null;

	
	@Override
	public void init() {
		super.init();
		initTableModel();
		// The row cap stays in force only for a merge function whose input model allows caching;
		// otherwise MAX_ROWS becomes -1.
		if (!isMergeFunction() || getInputModel() == null || !getInputModel().allowCached())
			MAX_ROWS = -1;
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		
		if (query == null || query.getEvent() == null)
			return;
		if (getMaxRows() > 0 && rowsList != null && rowsList.size() > getMaxRows())
			return;
		
		// Event data is updated before the column check, so it happens even when no columns are
		// set or the row is dropped.
		updateEventData(query.getEvent());
		
		SearchDataComputationFunction currFunction = null;
		
		if (columns != null) {
			SearchDataModelEvent event = query.getEvent();
			SearchDataComputationTableEvent rowEvent = getTableRowEvent(event);
			if (rowEvent == null)
				return;
			if (rowsList == null)
				rowsList = new ArrayList<SearchDataComputationTableEvent>();
			totalMemory += rowEvent.getRowMemorySize();
			rowsList.add(rowEvent);
		}
	}

	protected SearchDataComputationTableEvent getTableRowEvent(SearchDataModelEvent event) {
		SearchDataComputationTableEvent result = createTableRowEvent();
		if (result == null)
			return null;
		return updateTableRowEvent(result, event);
	}
	
	protected SearchDataComputationTableEvent updateTableRowEvent(SearchDataComputationTableEvent tableEvent, SearchDataModelEvent event) {
		Object[] data = getColumnsData(event);
		// Returning null here makes getTableRowEvent return null, so processEvent drops the row.
		if (data == null)
			return null;
		long time = event.getTime();
		tableEvent.setRowTime(time);
		tableEvent.setData(data);
		return tableEvent;
	}
	
	protected SearchDataComputationTableEvent createTableRowEvent() {
		return new SearchDataComputationTableEvent();
	}
	
	/**
	 * Precondition: columns is non-null, which processEvent checks, and metaCols, when set, lines
	 * up with it by index. Each value is fetched by its column's meta query and passed through
	 * formatData. Strings are then trimmed and cut to MAX_KEY_CHARS characters followed by " ...".
	 * Example with MAX_KEY_CHARS 5: "  abcdefgh " becomes "abcde ...". Null values become "". If
	 * every column yielded null, the method returns null and the row is rejected.
	 */
	protected Object[] getColumnsData(SearchDataModelEvent event) {
		Object[] data = new Object[columns.length];
		boolean foundColumn = false;
		for (int i = 0; i < columns.length; i++) {
			SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();

			Object obj = event.getDataByMeta(metaQuery,true);
			obj = formatData(i, obj, event);
			if (obj == null)
				data[i] = "";
			else {
				if (obj instanceof String) {
					String str = ((String)obj).trim();
					if (MAX_KEY_CHARS > 0 && str.length() > MAX_KEY_CHARS) {
						obj = str.substring(0, MAX_KEY_CHARS) + " ...";
					} else {
						obj = new String(str);
					}
				}
				data[i] = obj;
				foundColumn = true;
			}
			
		}
		if (!foundColumn)
			return null;
		return data;
	}
	
	protected Object formatData(int index, Object obj, SearchDataModelEvent event) {
		if (metaCols != null && metaCols[index] != null && metaCols[index].getColumnFormat() != null) {
			return metaCols[index].getColumnFormat().format(obj, event);
		}
		return obj;
	}

	/**
	 * Builds metaCols as a parallel array with one meta column per configured column, which
	 * getColumnsData, formatData and createColumnInfo read by position. Passing null clears both
	 * arrays.
	 */
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
		if (columns == null)
			metaCols = null;
		else {
			metaCols = new SearchDataMetaColumnInfo[columns.length];
			for (int i = 0; i < columns.length; i++) {
				metaCols[i] = columns[i].createSearchMetaColumn();
			}
		}
	}

	protected SearchDataModelTableMeta createResultMeta() {
		return new SearchDataModelTableMeta();
	}
	
	/**
	 * Each call puts a new empty table model into resultModel, and clone relies on this to give a
	 * copy its own result. The configured columns come first in the result, followed by any
	 * columns already declared by the meta from createResultMeta.
	 */
	protected void initTableModel() {

		SearchResultTableDataModel tableModel = new SearchResultTableDataModel();
		resultModel = tableModel;
		
		if (resultModel != null)
			resultModel.setCpuLimit(getCpuLimit());
		SearchDataModelTableMeta meta = createResultMeta();
		
		ArrayList list = new ArrayList();
		
		for (int i = 0; columns != null && i < columns.length; i++) {
			SearchDataMetaColumnInfo columnInfo = createColumnInfo(columns[i], i);
			if (columnInfo != null)
				list.add(columnInfo);
		}
		
		
		if (meta != null) {
			SearchDataMetaColumnInfo[] functionColumns = meta.getColumns();
			if (functionColumns != null) {
				for (int i = 0; i < functionColumns.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
					list.add(searchDataMetaColumnInfo);
				}
					
			}
		}
		meta.setColumns((SearchDataMetaColumnInfo[]) list.toArray(new SearchDataMetaColumnInfo[list.size()]));
		
		tableModel.setMeta(meta);
	}
	
	/**
	 * Without a meta column, the result column falls back to a "string" column named by the show
	 * name, with the column name as its real name. Otherwise the name, type, group key and source
	 * query are copied from the meta column.
	 */
	protected SearchDataMetaColumnInfo createColumnInfo(SearchComputationColumnInfo column, int i) {
			SearchDataMetaColumnInfo columnInfo;

			if (metaCols[i] == null) {
				columnInfo = new SearchDataMetaColumnInfo(column.getShowName(), "string", "");
				columnInfo.setRealName(column.getColumnName());
			} else {
				columnInfo = new SearchDataMetaColumnInfo(metaCols[i].getColumnName(), metaCols[i].getColumnType(), "");
				columnInfo.setGroupTypeKey(metaCols[i].getGroupTypeKey());
				columnInfo.setSourceMetaQuery(metaCols[i].getMetaQuery());
				columnInfo.setRealName(metaCols[i].getColumnName());
			}
			
			if (columnInfo != null) {
				updateColumnInfo(columnInfo, column, i);
			}
			return columnInfo;
	}
	
	protected void updateColumnInfo(SearchDataMetaColumnInfo metaCol, SearchComputationColumnInfo column, int i){
		
	}

	public SearchDataMetaColumnInfo[] getMetaCols() {
		return metaCols;
	}

	public void setMetaCols(SearchDataMetaColumnInfo[] metaCols) {
		this.metaCols = metaCols;
	}

	public List<SearchDataComputationTableEvent> getRowsList() {
		return rowsList;
	}

	public void setRowsList(List<SearchDataComputationTableEvent> rowsList) {
		this.rowsList = rowsList;
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}
	
	/**
	 * The superclass finalization runs first. Rows keep their list order unless
	 * getSortingComparator supplies a comparator. Each row event then becomes a table row carrying
	 * its data and time.
	 */
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		super.doFinal(request);
		if (rowsList == null)
			return;
		
		Comparator<SearchDataComputationTableEvent> comp = getSortingComparator();
		if (comp != null)
			Collections.sort(rowsList, comp);
		
		SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();
		if (rowsList != null && tableModel != null) {
			for (Iterator<SearchDataComputationTableEvent> iterator = rowsList.iterator(); iterator.hasNext();) {
				SearchDataComputationTableEvent rowEvent = iterator.next();
				SearchResultTableDataRow row = getTableRow(rowEvent);
				if (row != null)
					tableModel.addRow(row);
			}
		}
	}	
	
	protected Comparator<SearchDataComputationTableEvent> getSortingComparator() {
		return null;
	}

	protected SearchResultTableDataRow getTableRow(SearchDataComputationTableEvent rowEvent) {
		if (rowEvent != null) {
			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData(rowEvent.getData());
			row.setTime(rowEvent.getRowTime());;
			return row;
		}
		return null;
	}


	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Event data from func is merged even when this instance is already over the row cap. Rows
		// come only from another table function; its row event objects are appended to this list,
		// so both lists then hold them, and their sizes are added to totalMemory.
		mergeEventData(func);
		
		if (rowsList == null)
			rowsList = new ArrayList<SearchDataComputationTableEvent>();
		else if (getMaxRows() > 0 && rowsList.size() > getMaxRows())
			return;
		
 		if ((func instanceof SearchDataComputationTableFunction)) {
			SearchDataComputationTableFunction tableFunc = (SearchDataComputationTableFunction)func;
			List<SearchDataComputationTableEvent> list = tableFunc.rowsList;
			if (list != null) {
				rowsList.addAll(list);
				for (int i = 0; i < list.size(); i++) {
					SearchDataComputationTableEvent rowEvent = list.get(i);
					totalMemory += rowEvent.getRowMemorySize();
				}
			}
			
			
		}
	}
	
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if ((ser instanceof SearchDataComputationTableFunction)) {
			SearchDataComputationTableFunction tableSer = (SearchDataComputationTableFunction)ser;

			// The row list is replaced by the deserialized instance's rows, and their sizes are
			// added to totalMemory.
			rowsList = new ArrayList<SearchDataComputationTableEvent>();
			List<SearchDataComputationTableEvent> list = tableSer.rowsList;
			if (list != null) {
				rowsList.addAll(list);
				for (int i = 0; i < list.size(); i++) {
					SearchDataComputationTableEvent rowEvent = list.get(i);
					totalMemory += rowEvent.getRowMemorySize();
				}
			}
			
			
		}
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		// initTableModel gives the copy its own empty result model. The new list keeps rows later
		// added to one instance out of the other, although both lists hold the same row events.
		SearchDataComputationTableFunction result = (SearchDataComputationTableFunction)super.clone();
		result.initTableModel();
		if (rowsList != null) {
			result.rowsList = new ArrayList<SearchDataComputationTableEvent>();
			result.rowsList.addAll(rowsList);
		}
		return result;
	}

	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public boolean isMultiEvents() {
		return true;
	}
	
	/**
	 * Rough size estimate: 4 for the row plus, for each cell, the length of its toString, or 4 for
	 * a null cell. Example: {"abc", null, 12} gives 4 + 3 + 4 + 2 = 13.
	 */
	public long getRowMemorySize(Object[] row) {
		if (row == null)
			return 4;
		
		long result = 4;
		for (int i = 0; i < row.length; i++) {
			Object object = row[i];
			result += (object == null) ? 4 : object.toString().length();
		}
		
		return result;
	}

	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		
		// Nothing changes unless a positive count limit is below the row count, or a positive
		// memory limit is below getMemorySize(). In the loop, a negative limit is not applied.
		if (!((truncateRequest.getTruncateNumber() > 0 && truncateRequest.getTruncateNumber() < getNumberOfInstances())
				|| (truncateRequest.getTruncateMemory() > 0 && truncateRequest.getTruncateMemory() < getMemorySize())))
				return;
		
		List<SearchDataComputationTableEvent> list = new ArrayList<SearchDataComputationTableEvent>();
		long memory = 0;
		List<Object> objs = new ArrayList<Object>();
		// Rows are kept from the front, and the loop stops at the first rejected row. The memory
		// test runs before the row's size is added, so the row that crosses the limit is still
		// kept. With a limit of 100 and rows of 60, rows 0 and 1 pass at memory 0 and 60, and row
		// 2 stops the loop at 120.
		for (int i = 0; i < rowsList.size(); i++) {
			SearchDataComputationTableEvent rowEvent = rowsList.get(i);
			boolean add = truncateRequest.getTruncateNumber() < 0 || i < truncateRequest.getTruncateNumber();
			if (add)
				add = truncateRequest.getTruncateMemory() < 0 || memory <= truncateRequest.getTruncateMemory();
			if (add) {
				list.add(rowEvent);
				memory += rowEvent.getRowMemorySize();
			} else
				break;
		}
		rowsList = list;
		totalMemory = memory;
	}
	
	@Override
	public long getNumberOfInstances() {
		return rowsList == null ? 0 : rowsList.size();
	}
	
	@Override
	public boolean isMultiRowsFunction() {
		return true;
	}

	protected long getMaxRows() {
		return MAX_ROWS;
	}
}
