package zalmerio.eye.site.widgets.view.portal.gadgets;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.DateUtil;

/**
 * Grid table model of the data summary gadget, holding the search data result
 * and the grid columns and values built from it.
 */
public class DataSummaryGridTableModel extends GridTableModel {

	/**
	 * Shared by every instance and set up once in the static block; NumberFormat is not thread
	 * safe, so it is only used while holding its own lock.
	 */
	public static NumberFormat numberFormat  = NumberFormat.getNumberInstance();
	static{
		numberFormat.setMaximumFractionDigits(2);
	}
	
	
	/**
	 * the data rows
	 */
	protected SearchDataModelEvent[] dataEvents = null;
	
	/**
	 * the model data 
	 */
	protected UISearchDataResult model = null;
	
	/**
	 * if add the time column
	 */
	protected boolean addTimeColumn = false;
	
	/**
	 * if include the link column
	 */
	protected boolean includeLinkColumn = false;
	
	/**
	 * if ignore the link column, i.e., even if the analyze querier is a drill down querier, 
	 * we will still ignore the link column
	 */
	protected boolean ignoreLinkColumn = false;
	
	
	/**
	 * if numeric values are formatted with {@link #numberFormat}
	 */
	protected boolean formatNumbers = true;
	
	public DataSummaryGridTableModel() {
	}
	
	/**
	 * @param model
	 */
	public DataSummaryGridTableModel(UISearchDataResult model) {
		this.model = model;
	}
	
	/**
	 * the gadget will call this function to reset itself to the latest status to prepare the rendering
	 * of the grid
	 */
	@Override
	public void init(){
		// Order matters: rows, columns and filters must exist before initData fills the grid,
		// which indexes by the columns array.
		this.initDataRows();
		this.initColumns();
		this.initFilters();
		this.initData();
	}
	
	/**
	 * builds the grid columns from the meta data of the model
	 */
	protected void initColumns(){
		List<GridColumn> list  = new ArrayList<GridColumn>();
		addTimeColumn = false;
		if(model != null){			
			SearchDataModelMeta searchDataModelMeta = model.getSearchDataModelMeta();
			if(model instanceof UISearchOverTimeDataResult ){
				// This flag is cleared at the start of every initColumns call and set only while
				// the model is an over time result.
				addTimeColumn = true;
				list.add(GridTableHelper.createGridColumn(1  , "Time" , -1));
				/* update the meta data model representing the gadget data only contain the columns
				 * of the slot results, the slot results contains an extra column indicating the time
				 */
				if(model.getTotalEvent() != null){
					// For an over time result the slot rows carry the column layout, so their meta
					// data replaces the model's; the time column is added apart from it as column
					// 0.
					SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent)model.getTotalEvent()).getRowsModel();
					if(rowsModel != null)
						searchDataModelMeta = rowsModel.getMetaData();
				}
			}
			if(searchDataModelMeta != null){
				SearchDataMetaColumnInfo[] columns = searchDataModelMeta.getColumns();
				if(columns != null){
					SearchDataMetaColumnInfo column = null;
					for(int i=0;i<columns.length;i++){
						column  =columns[i];
						list.add(column.createGridColumn());
					}
					if(!ignoreLinkColumn && searchDataModelMeta.isIncludeLinkColumn()){
						// The link column is added only when the meta data has at least one
						// columns array, so the width of 25 applies to an extra trailing column.
						list.add(GridTableHelper.createGridColumn(3  , "&nbsp" , 25));
						this.setIncludeLinkColumn(true);
					}
				}
			}
		}
		this.setColumns(list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters(){
		if(this.columns != null){
			for(int i=0;i<columns.length;i++){
				columns[i].setClientColumnFilter("text");
			}
		}
	}
	
	/**
	 * generate the data rows of the model. The data in the underlying datamodel use the 
	 * objecet of {@link SearchDataModelEvent} representing the data records, but the grid 
	 * table uses the array of array to represent them, so we have to go through the event, 
	 * extract its rows, make it to be affiliate with the current model.
	 */
	protected void initDataRows(){
		// Rows are collected only once: while dataEvents is set, a later init() keeps the old rows
		// even after setModel, unless setDataEvents(null) clears them.
		if(model != null && dataEvents == null){
			List<UISearchDataModelEventWrapper> currentRecordWrappers = model.getSearchResultEventWrappers();
			if(currentRecordWrappers != null && currentRecordWrappers.size() > 0){
				List tmp = new ArrayList();
				SearchDataModelEvent currentRecord = null;
				for(int i=0;i<currentRecordWrappers.size();i++){
					currentRecord = currentRecordWrappers.get(i).getEvent();
					if(currentRecord instanceof SearchResultTableDataRow){
						tmp.add(currentRecord);
					}else if(currentRecord instanceof SearchDataModelSlotEvent){
						SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent)currentRecord).getRowsModel();
						if(rowsModel == null){ 
							// A slot event without a rows model is kept as one row, and initData
							// then reads its own real data.
							tmp.add(currentRecord);
						}else{
							// The rows model is rewound before reading, so a cursor left at its
							// end by an earlier pass still yields every row.
							rowsModel.goStart();
							while((currentRecord = rowsModel.nextEvent()) != null){
								tmp.add(currentRecord);
							}
						}
					}
				}
				try {
					dataEvents = (SearchDataModelEvent[])tmp.toArray(new SearchDataModelEvent[tmp.size()]);				
				} catch (Exception e) {
					log.error("Failed to initialize data rows of data summary gdaget, it is possible that the query of the gadget is not good",e);
				}
			}
		}
	}
	
	protected void initData(){
		if(dataEvents == null)
			return;
		// The link column check reads the same meta data as initColumns, i.e. the slot rows'
		// meta data for over time results.
		SearchDataModelMeta searchDataModelMeta = model.getSearchDataModelMeta();
		if(model instanceof UISearchOverTimeDataResult && model.getTotalEvent() != null){
			SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent)model.getTotalEvent()).getRowsModel();
			if(rowsModel != null)
				searchDataModelMeta = rowsModel.getMetaData();
		}
		// Each row array is sized to the column count from initColumns, so initColumns must have
		// run first; a row whose data holds more values than the meta data has columns overflows
		// the array.
		GridValue data[][] = new GridValue[dataEvents.length][columns.length];
		for(int i=0;i<dataEvents.length;i++){
			SearchDataModelEvent dataRow = dataEvents[i];
			Object dataColumns[] = null;
			GridValueWrapper timeLinkWrapper = null;
			if(dataRow instanceof SearchResultTableDataRow){
				dataColumns = ((SearchResultTableDataRow)dataRow).getRealData();
				timeLinkWrapper = ((SearchResultTableDataRow)dataRow).getTimeLinkWrapper();
			}
			else if(dataRow instanceof SearchDataModelSlotEvent){
				dataColumns = ((SearchDataModelSlotEvent)dataRow).getRealData();
			}
			if(dataColumns != null){
				if(addTimeColumn){
					long time = dataRow.getTime();
					// A time of zero or less shows as an empty cell instead of a date near the
					// epoch.
					if(time > 0){
						if(timeLinkWrapper == null)
							data[i][0] = new GridValue(DateUtil.sdf.format(new Date(time)));
						else{
							data[i][0] = timeLinkWrapper;
						}
					}
					else
						data[i][0] = new GridValue("");
				}
				for(int j=0;j<dataColumns.length;j++){
					Object obj = dataColumns[j];
					int columnIndex = j;
					if(addTimeColumn){
						columnIndex ++;
					}
					
					if(obj != null){
						if(obj instanceof GridValueWrapper)
							data[i][columnIndex] = (GridValueWrapper)obj;
						else{
							if(obj instanceof Number && this.isFormatNumbers()){
								// The formatted text has at most 2 fraction digits in the default
								// locale, so 1234.567 shows as "1,234.57".
								synchronized(numberFormat){
									obj = numberFormat.format(obj);
								}
							}
							GridValueWrapper linkWrapper = null;
							if(dataRow instanceof SearchResultTableDataRow){
								linkWrapper = ((SearchResultTableDataRow)dataRow).getLinkWrapperAt(j);
							}
							if(linkWrapper == null)
								data[i][columnIndex] = new GridValue(obj);
							else{
								linkWrapper.setStyle("color:#2788f4");
								data[i][columnIndex] = linkWrapper;
							}
							
						}
					}else
						data[i][columnIndex] = new GridValue(""); 
				}
				// The link goes after the data values and the time column; for example, 3 values
				// with a time column put it at index 4.
				int columnIndex = dataColumns.length;
				if(addTimeColumn){
					columnIndex ++;
				}
				if(searchDataModelMeta != null && 
						!ignoreLinkColumn && searchDataModelMeta.isIncludeLinkColumn() )
					data[i][columnIndex] = dataRow.getLinkWrapper();
			}
		}
		this.setData(data);
		this.setRows(rows);
	}
	
	
	public DataSummaryGridTableModel(GridValue[][] data) {
		super(data);
	}


	public UISearchDataResult getModel() {
		return model;
	}


	public void setModel(UISearchDataResult model) {
		this.model = model;
	}


	public SearchDataModelEvent[] getDataEvents() {
		return dataEvents;
	}


	public void setDataEvents(SearchDataModelEvent[] dataEvents) {
		this.dataEvents = dataEvents;
	}


	public boolean isIncludeLinkColumn() {
		return includeLinkColumn;
	}


	public void setIncludeLinkColumn(boolean includeLinkColumn) {
		this.includeLinkColumn = includeLinkColumn;
	}


	public boolean isIgnoreLinkColumn() {
		return ignoreLinkColumn;
	}


	public void setIgnoreLinkColumn(boolean ignoreLinkColumn) {
		this.ignoreLinkColumn = ignoreLinkColumn;
	}

	public boolean isFormatNumbers() {
		return formatNumbers;
	}

	public void setFormatNumbers(boolean formatNumbers) {
		this.formatNumbers = formatNumbers;
	}
	
}
