/*
 * Builds Excel sheets from the table data of one portal gadget. A caller gets an instance from
 * createExportExcel, sets the external parameters, the data request, the HTTP request and the
 * gadget number, then calls update. update fills excelModels either from a grid embedded in the
 * external JSON or by asking the gadget's widget data handler for export data and turning the
 * result into a GridTableModel. export then writes each stored model to its own new sheet of the
 * given workbook, with the header row first. Protected hooks let a subclass reshape columns, cell
 * text and cell values, or change which models are added.
 */
package zalmerio.eye.site.widgets.view.export;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.gadgets.DataSummaryGridTableModel;
import zalmerio.eye.site.widgets.view.portal.gadgets.SearchEngineEventsGridTableModel;

/**
 * Instances hold per-gadget state between update and export, so one instance serves one gadget's
 * export.
 */
public class WidgetsViewGadgetExportExcel {

	private Logger log = Logger.getLogger(this.getClass());

	protected int index = -1;
	/**
	 * Optional parameters. When they contain an "embeded" object, update builds the table from
	 * that JSON instead of fetching data.
	 */
	protected JSONObject externalParamsObj = null;

	protected WidgetDataRequest widgetDataRequest = null;
	protected PortalGadget gadget = null;

	/**
	 * Filled by update, with one entry per sheet to write. It stays null until update finds a
	 * table model, and until then export writes nothing.
	 */
	protected List<ExportExcelModel> excelModels = null;
	/**
	 * Used as the sheet title when the gadget has no non-blank xplg_title preference.
	 */
	protected int currentyGadgetNumber = 0;

	/**
	 * Set by update when the table came from the embedded JSON rather than from the data handler.
	 */
	protected boolean embededJsonUsed = false;

	/**
	 * Passed on when a simple data result has to be resolved through the search stored for this
	 * request.
	 */
	protected HttpServletRequest request = null;

	/**
	 * Converts gadget JSON of the form content.gridOptions, with columnDefs and data arrays, into
	 * a grid model. It returns null for a null gadget or when gridOptions, columnDefs or data is
	 * missing, so update falls back to the data handler; it returns an empty model when content is
	 * absent. Each data row is an array of cell objects matched to columns by position. Any
	 * exception is logged and the model built so far is returned.
	 */
	protected GridTableModel upadteJsomModelToGridTable(JSONObject gadget)
	{
		if (gadget == null)
			return null;

		GridTableModel result = new GridTableModel();

		JSONObject tableJsonObj = (JSONObject)gadget.get("content");

		try
		{
			if (tableJsonObj == null)
				return result;

			JSONObject gridOptionsObj = (JSONObject)tableJsonObj.get("gridOptions");

			if (gridOptionsObj == null)
				return null;

			JSONArray columnDefsArrObj = (JSONArray)gridOptionsObj.get("columnDefs");
			JSONArray dataArrObj = (JSONArray)gridOptionsObj.get("data");

			if (columnDefsArrObj == null
					|| dataArrObj == null)
				return null;


			int numberOfResults = dataArrObj.size();
			int columnsCount = columnDefsArrObj.size();
			int lastColIndex = 0;

			List<GridColumn> columns = new ArrayList<GridColumn>();
			for (int i = 0; i < columnsCount; i++) {

				JSONObject columnDefObj = (JSONObject)columnDefsArrObj.get(i);
				GridColumn col = createGridColumn(columnDefObj);
				columns.add(col);

				// lastColIndex starts at 0, so when no column has a name the first column is still
				// kept.
				if (col.getName() != null
						&& col.getName().length() > 0)
					lastColIndex = i;
			}

			// drop trailing columns without a name, keeping the last named one
			if (trimEmptyColumnNames() && lastColIndex < columnsCount - 1)
			{
				// Example: five column defs named only at positions 0 and 2 give lastColIndex 2,
				// so three columns remain and row cells 3 and 4 are ignored.
				columnsCount = lastColIndex + 1;
				columns = columns.subList(0, lastColIndex + 1);
			}
			result.setColumns(columns.toArray(new GridColumn[columns.size()]));

			ArrayList<GridValue[]> data = new ArrayList<GridValue[]>();
			for (int j = 0; j < numberOfResults; j++) {

				JSONArray rowArrayObj = (JSONArray)dataArrObj.get(j);
				int rowColumnsCount = rowArrayObj.size();

				// Sized to the kept column count so every row has the same width. Slots stay null
				// for dummy cells and for rows with fewer cells.
				GridValue [] row = new GridValue[columnsCount];

				for (int i = 0; i < rowColumnsCount && i < columnsCount; i++) {

					JSONObject cellObj = (JSONObject)rowArrayObj.get(i);

					GridValue value = createGridValue(cellObj, i, rowColumnsCount);
					if (value != null)
						row[i] = value;
				}

				data.add(row);
			}

			result.setData(data.toArray(new GridValue[data.size() ][columnsCount]));
		}
		catch (Exception e) 
		{
			log.error("Failed to update table from json table", e);
		}

		return result;
	}

	/**
	 * Hook that lets a subclass keep trailing unnamed columns by returning false.
	 */
	protected boolean trimEmptyColumnNames() {
		return true;
	}

	/**
	 * Only the displayName of a column definition is used, as the header text.
	 */
	protected GridColumn createGridColumn(JSONObject columnDefObj) {

		String columnName = (String)columnDefObj.get("displayName");

		GridColumn col = new GridColumn();
		col.setName(columnName);
		return col;
	}

	/**
	 * Cells flagged dummy yield null and stay empty in the row. Other cells wrap the text from
	 * createGridValueText and keep the cell's type as the custom type, so
	 * updateTableModelCellValue can see it later.
	 */
	protected GridValue createGridValue(JSONObject cellObj, int index, int columnCount)
	{
		String value = (String)cellObj.get("value");
		String type = (String)cellObj.get("type");

		Boolean dummyBoolean = (Boolean)cellObj.get("dummy");
		boolean dummy = dummyBoolean != null && dummyBoolean.booleanValue();

		if (dummy)
			return null;

		GridValueWrapper result = new GridValueWrapper();
		result.setValue(createGridValueText(value, type, index, columnCount));

		if (type != null)
			result.setCustomType(type);

		result.setDummy(dummy);
		return result;
	}

	/**
	 * Hook for a subclass to rewrite cell text by column. The default only turns a missing value
	 * into an empty string.
	 */
	protected String createGridValueText(String value, String type, int index, int columnCount) {
		return value == null ? "" : value;
	}

	/**
	 * Passes every non-null cell through updateTableModelCellValue in place, along with its custom
	 * type when the cell is a GridValueWrapper. Rows are indexed up to the model's column count,
	 * so each row array must be at least that long.
	 */
	protected void updateTableModel(GridTableModel model)
	{
		int columnsCount = model.getColumnsCount();
		GridValue[][] values = model.getData();

		for (int i = 0; values != null && i < values.length; i++) {

			GridValue [] gridValues = values[i];

			for (int j = 0; j < columnsCount; j++) {

				GridValue gridValue = gridValues[j];
				// dummy or missing cells are left empty
				if (gridValue == null)
					continue;

				Object value = gridValue.getValue();

				String type = null;

				if (gridValue instanceof GridValueWrapper)
					type = ((GridValueWrapper)gridValue).getCustomType();

				gridValue.setValue(updateTableModelCellValue(value, type, j, columnsCount));
			}
		}
	}

	/**
	 * Identity by default. A subclass can convert a value, for example into a Number so that
	 * export writes a numeric cell.
	 */
	protected Object updateTableModelCellValue(Object value, String type, int col, int columnCount) {
		return value;
	}

	/**
	 * Needs the gadget to be set; without it nothing happens. The embedded JSON wins when it
	 * yields a model. Otherwise the widget data request is run through its handler, with export
	 * set on both requests. excelModels is replaced only when some model is found.
	 */
	public void update()
	{
		GridTableModel tableModel = null;
		if (gadget == null)
			return;

		// Cleared on every run so that a previous embedded result does not carry over into this
		// one.
		embededJsonUsed = false;

		if (externalParamsObj != null)
		{
			if (externalParamsObj.containsKey("embeded"))
			{
				JSONObject embedGadget = (JSONObject)externalParamsObj.get("embeded");
				tableModel = upadteJsomModelToGridTable(embedGadget);

				if (tableModel != null)
					embededJsonUsed = true;
			}

		}

		if (tableModel == null && widgetDataRequest != null)
		{
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);

			if (widgetDataHandler != null)
			{
				widgetDataRequest.setExport(true);
				WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);

				if (widgetDataHandlerRequest != null)
				{
					// The handler request gets its own copies of the offline, UI, user filter key
					// and data source settings.
					widgetDataHandlerRequest.setOffline(widgetDataRequest.isOffline());
					widgetDataHandlerRequest.setUi(widgetDataRequest.isUi());

					if (widgetDataRequest.getUserDataFilter() != null)
						widgetDataHandlerRequest.setUserFilterKey(widgetDataRequest.getUserDataFilter().getKey());

					if (widgetDataRequest.getZalmerioDataSources() != null)
						widgetDataHandlerRequest.setZalmerioDataSources(widgetDataRequest.getZalmerioDataSources());

					widgetDataHandlerRequest.setExport(true);
				}

				UIDataResult uiDataResult = widgetDataHandler.getWidgetUIData(widgetDataHandlerRequest);
				if (uiDataResult != null)
				{
					tableModel = widgetDataHandler.convertToGridTableModel(widgetDataHandlerRequest, uiDataResult);

					// Fallback by result type when the handler cannot convert its own result.
					// Search records and search summaries get export-specific grid models, the
					// summary with no link column and unformatted numbers. Report tables carry
					// their own model. Simple results are resolved through the stored search by
					// the helper.
					if (tableModel == null)
					{
						if (uiDataResult instanceof UISearchRecordsDataResult)
						{
							UISearchRecordsDataResult uiSearchRecordsDataResult = (UISearchRecordsDataResult)uiDataResult;
							tableModel = new SearchEngineEventsGridTableModel(uiSearchRecordsDataResult);
							String[] columnNames = WidgetDataHandler.getColumnNames(widgetDataHandlerRequest);
							((SearchEngineEventsGridTableModel)tableModel).setColumnNames(columnNames);
							((SearchEngineEventsGridTableModel)tableModel).setExportToExcel(true);
							tableModel.init();
						
						}
						else if (uiDataResult instanceof UISearchDataResult )
						{
							UISearchDataResult uiTableDataResult = (UISearchDataResult)uiDataResult;
							tableModel = new DataSummaryGridTableModel(uiTableDataResult);
							((DataSummaryGridTableModel)tableModel).setIgnoreLinkColumn(true);
							((DataSummaryGridTableModel)tableModel).setFormatNumbers(false);
							tableModel.init();
						}
						else if (uiDataResult instanceof UIReportTableDataResult)
							tableModel = ((UIReportTableDataResult)uiDataResult).getTableModel();
						else if (uiDataResult instanceof UISimpleDataResult)
							tableModel = WidgetsViewGadgetExportHelper.getTableModelFromSimpleDataResult(this.request, (UISimpleDataResult)uiDataResult, false, true);
					}
				}

				// Called after the data is read, whether or not a model was produced.
				widgetDataHandler.cleanRequest(widgetDataHandlerRequest);
			}
		}

		if (tableModel != null)
		{
			// A new list on each run, so models from an earlier update are discarded.
			excelModels = new ArrayList<WidgetsViewGadgetExportExcel.ExportExcelModel>();
			addExportModels(excelModels, tableModel);
		}
	}

	/**
	 * Runs the cell hooks over the model first, so export writes the adjusted values, then adds a
	 * single titled model.
	 */
	protected void addExportModels(List<ExportExcelModel> excelModels, GridTableModel tableModel) {

		updateTableModel(tableModel);

		ExportExcelModel model = new ExportExcelModel();
		model.gridTableModel  = tableModel;
		model.title = getGadgetTitle();

		excelModels.add(model);
	}

	/**
	 * Needs the gadget to be set. Example: gadget number 3 with xplg_title "  Sales  " gives
	 * "Sales"; with a blank or missing title it gives "3".
	 */
	protected String getGadgetTitle() {

		String gadgetTitle = String.valueOf(this.currentyGadgetNumber);
		Properties properties = this.gadget.getUserPrefsAsProperties();
		if ( properties != null)
		{
			String tmp = properties.getProperty("xplg_title");
			if (tmp != null && tmp.trim().length() > 0)
				gadgetTitle = tmp.trim();
		}

		return gadgetTitle;
	}	

	/**
	 * Writes nothing unless update has produced models.
	 */
	public void export(XSSFWorkbook workbook)
	{
		if (excelModels == null)
			return;

		for (int i = 0; i < excelModels.size(); i++) {

			ExportExcelModel model = excelModels.get(i);
			export(workbook, model);
		}
	}

	/**
	 * Titles are cut to 28 characters. A taken name gets " 1", " 2" and so on appended to the cut
	 * title until the name is free. Example: with "Sales" and "Sales 1" already present, the new
	 * sheet is "Sales 2".
	 */
	protected void export(XSSFWorkbook workbook, ExportExcelModel model) {

		String sheetName = model.title;
		if (sheetName.length() > 28)
			sheetName = sheetName.substring(0, 28);

		// keeps numbered duplicates within the sheet name length limit
		String baseSheetName = sheetName;

		XSSFSheet existingSheet = workbook.getSheet(sheetName);

		int count = 1;
		while (existingSheet != null)
		{
			sheetName = baseSheetName + " " + (count++);
			existingSheet = workbook.getSheet(sheetName);
		}

		XSSFSheet sheet = workbook.createSheet(sheetName);

		GridTableModel gridTableModel = model.gridTableModel;

		int rowIndex = 0;
		int numberOfColumns = gridTableModel.getColumnsCount();

		GridColumn [] columns = gridTableModel.getColumns();
		// The header row is written only when the model has columns. Without it, data rows start
		// at row 0 instead of 1.
		if (columns != null)
		{
			XSSFRow headerRow = sheet.createRow(rowIndex++);

			for (int i = 0; i < numberOfColumns; i++)
			{
				XSSFCell headerCell = headerRow.createCell(i);
				headerCell.setCellValue(columns[i].getName());
			}
		}

		int numberOfRows = gridTableModel.getRowsCount();
		if (numberOfRows > 0)
		{
			for (int i = 0; i < numberOfRows; i++) 
			{
				XSSFRow row = sheet.createRow(rowIndex++);

				for (int j = 0; j < numberOfColumns; j++) 
				{
					GridValue gridValue = gridTableModel.getValueAt(i, j);
					Object data = gridValue != null ? gridValue.getValue() : null;

					Object cellValue;

					if (data != null)
						cellValue = data.toString();
					else
						cellValue = "";

					XSSFCell cell = row.createCell(j);

					// Numbers become numeric cells by parsing their text back to a double.
					// Everything else, including empty cells, is written as text.
					if (data instanceof Number)
						cell.setCellValue(new Double(cellValue.toString()).doubleValue());
					else
						cell.setCellValue(cellValue.toString());
				}
			}
		}
	}

	/**
	 * Holder for one sheet: the model to write and the title used as its sheet name.
	 */
	public static class ExportExcelModel
	{
		public GridTableModel gridTableModel = null;
		public String fileName = null;

		public String title = null;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public JSONObject getExternalParamsObj() {
		return externalParamsObj;
	}

	public void setExternalParamsObj(JSONObject externalParamsObj) {
		this.externalParamsObj = externalParamsObj;
	}

	public WidgetDataRequest getWidgetDataRequest() {
		return widgetDataRequest;
	}

	public void setWidgetDataRequest(WidgetDataRequest widgetDataRequest) {
		this.widgetDataRequest = widgetDataRequest;
	}

	public PortalGadget getGadget() {
		return gadget;
	}

	public void setGadget(PortalGadget gadget) {
		this.gadget = gadget;
	}

	public int getCurrentyGadgetNumber() {
		return currentyGadgetNumber;
	}

	public void setCurrentyGadgetNumber(int currentyGadgetNumber) {
		this.currentyGadgetNumber = currentyGadgetNumber;
	}

	/**
	 * Instantiates the class named by the gadget's export Excel helper through
	 * ClassResourceManager. That class must be this class or a subclass for the cast to succeed.
	 * When no helper is named or loading returns null, the base exporter is used. The gadget is
	 * always set on the returned instance.
	 */
	public static WidgetsViewGadgetExportExcel createExportExcel(PortalGadget gadget) {

		WidgetsViewGadgetExportExcel result = null;

		if (gadget != null && gadget.getExportExcelHelper() != null)
		{
			result = (WidgetsViewGadgetExportExcel)ClassResourceManager.createObject(gadget.getExportExcelHelper());
			if (result == null)
				Logger.getLogger(WidgetsViewGadgetExportHTML.class).error("Failed to load gadget export excel helper " + gadget.getExportExcelHelper());
		}

		if (result == null)
			result = new WidgetsViewGadgetExportExcel();

		result.setGadget(gadget);
		return result;
	}

	public boolean isEmbededJsonUsed() {
		return embededJsonUsed;
	}

	public void setEmbededJsonUsed(boolean embededJsonUsed) {
		this.embededJsonUsed = embededJsonUsed;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

}
