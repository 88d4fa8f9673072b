package zalmerio.eye.site.widgets.view.export;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.gadgets.DataSummaryGridTableModel;
import zalmerio.eye.site.widgets.view.portal.gadgets.SearchEngineEventsGridTableModel;

/**
 * Dashboard gadget export to csv helper
 */
public class WidgetsViewGadgetExportCSV {
	
	/** The logger */
	private Logger log = Logger.getLogger(this.getClass());
	
	/** The dashboard */
	protected WidgetsView dashboard = null;
	
	/** The index of the gadget */
	protected int index = -1;
	
	/** The external gadget json model (in xplg mode) */
	protected JSONObject externalParamsObj = null;

	/** The widget data request */
	protected WidgetDataRequest widgetDataRequest = null;
	
	/** The gadget to export */
	protected PortalGadget gadget = null;

	/**
	 * The gadget export csv models 
	 * There is always one element or none.
	 */
	protected List<ExportCSVModel> csvModels = null;
	
	
	/** Currently exporting gadget number */
	protected int currentyGadgetNumber = 0;
	
	/** Already written csv files file names (in this dashboard) */
	protected HashSet<String> csvFileNames = null; 
	
	/** is embeded json model used */
	protected boolean embededJsonUsed = false;

	/* The http servlet request if any */
	protected HttpServletRequest request = null;

	/**
	 * Create GridTableModel from JSON model according embeded prop
	 * @param gadget The gadget to convert
	 * @return The gadget converted to table model
	 */
	protected GridTableModel upadteJsomModelToGridTable(JSONObject gadget){
		// Returns null when the JSON lacks grid options, columns or data, so the caller falls back
		// to reloading the data.
		if (gadget == null){
			return null;
		}

		GridTableModel result = new GridTableModel();

		JSONObject tableJsonObj = (JSONObject)gadget.get("content");
		
		try {
			
			// A gadget without "content" yields an empty model, not null, so it still counts as
			// embedded and no reload happens.
			if (tableJsonObj == null){
				return result;
			}
		
			JSONObject gridOptionsObj = (JSONObject)tableJsonObj.get("gridOptions");
			if (gridOptionsObj == null){
				return null;
			}
			
			JSONArray columnDefsArrObj = (JSONArray)gridOptionsObj.get("columnDefs");
			JSONArray dataArrObj = (JSONArray)gridOptionsObj.get("data");
			if (columnDefsArrObj == null || dataArrObj == null){
				return null;
			}
			
			int numberOfResults = dataArrObj.size();
			int columnsCount = columnDefsArrObj.size();
			// Index of the last column with a non-empty name; stays 0 when no column is named, so
			// at most one column is kept.
			int lastColIndex = 0;
			
			List<GridColumn> columns = new ArrayList<GridColumn>();
			for (int i = 0; i < columnsCount; i++){
				JSONObject columnDefObj = (JSONObject)columnDefsArrObj.get(i);
				GridColumn col = createGridColumn(columnDefObj);
				columns.add(col);
				
				if (col.getName() != null && col.getName().length() > 0){
					lastColIndex = i;
				}
			}
			
			// trim trailing columns without a name, keeping the last named one
			if (trimEmptyColumnNames() && lastColIndex < columnsCount - 1){
				// Example: five columns where only the first three are named gives lastColIndex 2
				// and keeps three columns.
				columnsCount = lastColIndex + 1;
				columns = columns.subList(0, lastColIndex + 1);	
			}
			
			result.setColumns(columns.toArray(new GridColumn[columns.size()]));
			
			ArrayList<GridValue[]> data = new ArrayList<>();
			for (int j=0; j<numberOfResults; j++){
				
				JSONArray rowArrayObj = (JSONArray)dataArrObj.get(j);
				int rowColumnsCount = rowArrayObj.size();
				// Rows are sized to the trimmed column count; cells never set stay null and stand
				// for dummy or missing values.
				GridValue[] row = new GridValue[columnsCount];
				
				for(int i=0; i<rowColumnsCount; i++){
					// Cells beyond the trimmed column count are dropped so they cannot overflow
					// the row array.
					if (i >= columnsCount){  // for trimed empty columns
						break;
					}
					
					JSONObject cellObj = (JSONObject)rowArrayObj.get(i);
					GridValue value = createGridValue(cellObj, i, rowColumnsCount);
					if (value != null){
						  row[i]=value;
					}
				}
				data.add(row);
			}
			
			// If parsing fails part way, the catch below still returns the model, possibly with
			// columns and no data.
			result.setData(data.toArray(new GridValue[data.size()][columnsCount]));
			
			return result;
			
		}  catch (Exception e){
			log.error("Failed to update table from json table", e);
		}

		return result;
	}

	/**
	 * Subclasses may return false to keep trailing unnamed columns.
	 */
	protected boolean trimEmptyColumnNames(){
		return true;
	}
	
	protected GridColumn createGridColumn(JSONObject columnDefObj){
		String columnName = (String)columnDefObj.get("displayName");
		GridColumn col = new GridColumn();
		col.setName(columnName);
		return col;
	}
	
	/**
	 * Returns null for cells flagged "dummy", so those positions stay null in the row.
	 */
	protected GridValue createGridValue(JSONObject cellObj, int index, int columnCount){
		String value = (String)cellObj.get("value"); 
		String type = (String)cellObj.get("type");
		Boolean dummyBoolean = (Boolean)cellObj.get("dummy");
		boolean dummy = dummyBoolean != null && dummyBoolean.booleanValue() == true; 
		
		if (dummy){
			return null;
		} else {
			GridValueWrapper result = new GridValueWrapper();
			result.setValue(createGridValueText(value, type, index, columnCount));
			if (type != null){
				result.setCustomType(type);
			}
			result.setDummy(dummy);
			return result;
		}
	}
	
	/**
	 * Hook for subclasses to format cell text; by default a null value becomes an empty string.
	 */
	protected String createGridValueText(String value, String type, int index, int columnCount){
		return value == null ? "" : value; 
	}
	
	protected void updateTableModel(GridTableModel model){
		int columnsCount = model.getColumnsCount();
		GridValue[][] values = model.getData();

		// Each row must hold at least getColumnsCount() cells, otherwise the inner loop throws.
		for (int i = 0; values != null && i < values.length; i++){
			GridValue[] gridValues = values[i];
			for (int j = 0; j < columnsCount; j++){
				GridValue gridValue = gridValues[j];
				// dummy cells are left empty
				if (gridValue == null){
					continue;
				}
				Object value = gridValue.getValue();
				String type = null;
				if (gridValue instanceof GridValueWrapper){
					type = ((GridValueWrapper)gridValue).getCustomType();
				}
				Object newValue = updateTableModelCellValue(value, type, j, columnsCount);
				gridValue.setValue(newValue);
			}
		}
	}
	
	/**
	 * Hook for subclasses to rewrite a cell after the model is built; by default the value is
	 * kept.
	 */
	protected Object updateTableModelCellValue(Object value, String type, int col, int columnCount){
		return value;
	}
	
	/**
	 * Update the exported model
	 */
	@SuppressWarnings("unchecked")
	public void update(){
		
		GridTableModel tableModel = null;
		
		if (gadget == null){
			return;
		}
		
		String gadgetId = gadget.getId();
		// Reset on each call so a previous embedded result does not carry over.
		embededJsonUsed = false;
		
		/**
		 * In xplg mode the json model might be embeded ...
		 */
		if (externalParamsObj != null && externalParamsObj.containsKey("embeded")){
			JSONObject embedGadget = (JSONObject)externalParamsObj.get("embeded");
			tableModel = upadteJsomModelToGridTable(embedGadget);
			if (tableModel != null){
				embededJsonUsed = true;
			}
		}
		
		// Unreachable as written, because gadget was already checked for null above.
		if (gadget == null && dashboard != null){
			gadget = dashboard.getGadgetById(gadgetId);
		}
		
		/**
		 * Not embed. We need to reload the data
		 */
		if (tableModel == null && widgetDataRequest != null){						
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
			if (widgetDataHandler != null){
				// The export flag is set on both the data request and the handler request so
				// handlers can tell export calls apart.
				widgetDataRequest.setExport(true);
				WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
				if (widgetDataHandlerRequest != null){
					widgetDataHandlerRequest.setOffline(widgetDataRequest.isOffline());
					widgetDataHandlerRequest.setUi(widgetDataRequest.isUi());
					if (widgetDataRequest.getUserDataFilter() != null){
						widgetDataHandlerRequest.setUserFilterKey(widgetDataRequest.getUserDataFilter().getKey());
					}
					if (widgetDataRequest.getZalmerioDataSources() != null){
						widgetDataHandlerRequest.setZalmerioDataSources(widgetDataRequest.getZalmerioDataSources());
					}
					widgetDataHandlerRequest.setExport(true);
				}
				// Called even when no handler request was created, so the handler must accept a
				// null request.
				UIDataResult uiDataResult = widgetDataHandler.getWidgetUIData(widgetDataHandlerRequest);
				if (uiDataResult != null){
					tableModel = widgetDataHandler.convertToGridTableModel(widgetDataHandlerRequest, uiDataResult);
					// When the handler cannot convert the result itself, the model is chosen from
					// the result type.
					if (tableModel == null){
						
						if (uiDataResult instanceof UISearchRecordsDataResult uiSearchRecordsDataResult){
							tableModel = new SearchEngineEventsGridTableModel(uiSearchRecordsDataResult);
							String[] columnNames = WidgetDataHandler.getColumnNames(widgetDataHandlerRequest);
							((SearchEngineEventsGridTableModel)tableModel).setColumnNames(columnNames);
							((SearchEngineEventsGridTableModel)tableModel).setExportToCsv(true);
							tableModel.init();
						} else if (uiDataResult instanceof UISearchDataResult uiTableDataResult){
							tableModel = new DataSummaryGridTableModel(uiTableDataResult);
							((DataSummaryGridTableModel)tableModel).setIgnoreLinkColumn(true);
							tableModel.init();
						} else if (uiDataResult instanceof UIReportTableDataResult){
							tableModel = ((UIReportTableDataResult) uiDataResult).getTableModel(); 
						} else if (uiDataResult instanceof UISimpleDataResult){
							tableModel = WidgetsViewGadgetExportHelper.getTableModelFromSimpleDataResult(request, (UISimpleDataResult)uiDataResult, true, false);
						}
					}
				}
				// The handler request is cleaned after the model is built, so the model must not
				// depend on it afterwards.
				widgetDataHandler.cleanRequest(widgetDataHandlerRequest);
			}
		}
		
		// csvModels is replaced only when a model was built, so a failed update keeps any earlier
		// models.
		if (tableModel != null){
			csvModels = new ArrayList<ExportCSVModel>();
			addExportModels(csvModels, tableModel);
		}
	}
	
	protected void addExportModels(List<ExportCSVModel> csvModels, GridTableModel tableModel){
		updateTableModel(tableModel);				
		ExportCSVModel model = new ExportCSVModel();
		model.gridTableModel = tableModel;
		model.title = getGadgetTitle();
		csvModels.add(model);
	}
	
	protected String getGadgetTitle(){
		// Falls back to the gadget number when the "xplg_title" user pref is missing or blank;
		// requires gadget to be non-null.
		String gadgetTitle = String.valueOf(currentyGadgetNumber);
		Properties properties = gadget.getUserPrefsAsProperties();
		if (properties != null){
			String tmp = properties.getProperty("xplg_title");
			if (tmp != null && tmp.trim().length() > 0){
				gadgetTitle = tmp.trim();
			}
		}
		return gadgetTitle;
	}
	
	/**
	 * Export all gadgets to CSV
	 * @return Returns the exported file. Returns null on error.
	 */
	public List<File> export(){
		
		ArrayList<File> paths = new ArrayList<File>();
		
		// Returns null when update never built a model, and an empty list when every file export
		// failed.
		if (csvModels == null){
			return null;
		}
		
		for (int i = 0; i < csvModels.size(); i++){
			ExportCSVModel model = csvModels.get(i);
			File path = export(model);
			if (path != null){
				paths.add(path);
			}
		}
		
		return paths;
	}
	
	/**
	 * Export gadget to CSV
	 * @param model Export to CSV helper model
	 * @return Returns the full target path
	 */
	@SuppressWarnings("deprecation")
	protected File export(ExportCSVModel model){

		File path = null;
		
		// Returns null when there is no model, no CSV transformer, no target file, or the flow
		// fails.
		if (model != null && model.gridTableModel != null){
			Transformer trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
			if (trans != null) {
				ExportFlow flow = new ExportFlow();
				flow.setGridTableModel(model.gridTableModel);
				flow.setTransformer(trans);
				flow.setDoZip(false);
				
				// The title is part of the file name, and csvFileNames is shared across gadgets of
				// the same dashboard to keep names unique.
				File targetFile = WidgetsDataHelper.getCSVOutputFile(dashboard.getName(), index, model.title, false, System.currentTimeMillis(), false, csvFileNames);
				if (targetFile == null){
					log.error("Failed to get CSV file for dashboard " + dashboard.getName() + " and gadget " + model.title);
					return null;
				}

				flow.setTargetFile(targetFile);
				// The target file is set on both the flow and the transformer.
				trans.setTransformTargetFile(targetFile);
				
				try {
					File csvFile = flow.execute(true);	
					if (csvFile != null){
						path = csvFile;
					}
				} catch (Exception e) {
					log.error("Unable to create transformer from type - CSV", e);
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Export to CSV helper Model
	 */
	public static class ExportCSVModel {
		
		/** The grid table model */
		public GridTableModel gridTableModel = null;
		
		/** The csv file name */
		public String fileName = null;
		
		/** The model title */
		public String title = null;
		
		
	}

	/**
	 * Getter for property 'dashboard'.
	 *
	 * @return Value for property 'dashboard'.
	 */
	public WidgetsView getDashboard() {
		return dashboard;
	}

	/**
	 * Setter for property 'dashboard'.
	 *
	 * @param dashboard Value to set for property 'dashboard'.
	 */
	public void setDashboard(WidgetsView dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * Getter for property 'index'.
	 *
	 * @return Value for property 'index'.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Setter for property 'index'.
	 *
	 * @param index Value to set for property 'index'.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Getter for property 'externalParamsObj'.
	 *
	 * @return Value for property 'externalParamsObj'.
	 */
	public JSONObject getExternalParamsObj() {
		return externalParamsObj;
	}

	/**
	 * Setter for property 'externalParamsObj'.
	 *
	 * @param externalParamsObj Value to set for property 'externalParamsObj'.
	 */
	public void setExternalParamsObj(JSONObject externalParamsObj) {
		this.externalParamsObj = externalParamsObj;
	}

	/**
	 * Getter for property 'widgetDataRequest'.
	 *
	 * @return Value for property 'widgetDataRequest'.
	 */
	public WidgetDataRequest getWidgetDataRequest() {
		return widgetDataRequest;
	}

	/**
	 * Setter for property 'widgetDataRequest'.
	 *
	 * @param widgetDataRequest Value to set for property 'widgetDataRequest'.
	 */
	public void setWidgetDataRequest(WidgetDataRequest widgetDataRequest) {
		this.widgetDataRequest = widgetDataRequest;
	}

	/**
	 * Getter for property 'gadget'.
	 *
	 * @return Value for property 'gadget'.
	 */
	public PortalGadget getGadget() {
		return gadget;
	}

	/**
	 * Setter for property 'gadget'.
	 *
	 * @param gadget Value to set for property 'gadget'.
	 */
	public void setGadget(PortalGadget gadget) {
		this.gadget = gadget;
	}

	/**
	 * Getter for property 'currentyGadgetNumber'.
	 *
	 * @return Value for property 'currentyGadgetNumber'.
	 */
	public int getCurrentyGadgetNumber() {
		return currentyGadgetNumber;
	}

	/**
	 * Setter for property 'currentyGadgetNumber'.
	 *
	 * @param currentyGadgetNumber Value to set for property 'currentyGadgetNumber'.
	 */
	public void setCurrentyGadgetNumber(int currentyGadgetNumber) {
		this.currentyGadgetNumber = currentyGadgetNumber;
	}

	/**
	 * Getter for property 'csvFileNames'.
	 *
	 * @return Value for property 'csvFileNames'.
	 */
	public HashSet<String> getCsvFileNames() {
		return csvFileNames;
	}

	/**
	 * Setter for property 'csvFileNames'.
	 *
	 * @param csvFileNames Value to set for property 'csvFileNames'.
	 */
	public void setCsvFileNames(HashSet<String> csvFileNames) {
		this.csvFileNames = csvFileNames;
	}
	
	/**
	 * Create a CSV export object from Gadget html js helper
	 * @param gadget The gadget to export
	 * @return Returns the object
	 */
	public static WidgetsViewGadgetExportCSV createExportCSV(PortalGadget gadget){
		
		WidgetsViewGadgetExportCSV result = null;
		if (gadget != null && gadget.getExportCSVHelper() != null){
			// The helper class named by the gadget must extend this class, otherwise the cast
			// throws.
			result = (WidgetsViewGadgetExportCSV)ClassResourceManager.createObject(gadget.getExportCSVHelper());
			if (result == null){
				Logger.getLogger(WidgetsViewGadgetExportHTML.class).error("Failed to load gadget export html helper " + gadget.getExportCSVHelper());
			}
		}
		
		/**
		 * Default object
		 */
		if (result == null) {
			// Falls back to the default exporter when no helper class is named or it could not be
			// created.
			result = new WidgetsViewGadgetExportCSV();
		}
		
		result.setGadget(gadget);
		
		return result;
	}

	/**
	 * Getter for property 'embededJsonUsed'.
	 *
	 * @return Value for property 'embededJsonUsed'.
	 */
	public boolean isEmbededJsonUsed() {
		return embededJsonUsed;
	}

	/**
	 * Setter for property 'embededJsonUsed'.
	 *
	 * @param embededJsonUsed Value to set for property 'embededJsonUsed'.
	 */
	public void setEmbededJsonUsed(boolean embededJsonUsed) {
		this.embededJsonUsed = embededJsonUsed;
	}

	/**
	 * Getter for property 'request'.
	 *
	 * @return Value for property 'request'.
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Setter for property 'request'.
	 *
	 * @param request Value to set for property 'request'.
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
