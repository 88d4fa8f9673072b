/*
 * Turns one aggregated function result into over-time charts and filterable tables for a report
 * view. A result must be supplied through setResult before use: init and initBasic do nothing
 * while it is null, and init also records the result count and builds one line graph per distinct
 * function format. getTableViewer formats each function's data and groups single-line values into
 * one leading Name/Value table, while each multi-line value gets a table of its own. Every table
 * is built by the three-argument getTableFunctionViewer, which sets the columns first, then the
 * filters, then the data.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.formats.DefaultZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.FunctionFormatTableModel;
import zalmerio.eye.data.util.functions.formats.SimpleFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatResult;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class FunctionsAggReportViewer extends AggCaseResultViewer {

	/**
	 * Stays null until setResult; getTableViewer and getFunctionResult read it directly, so it
	 * must be set before they are called.
	 */
	protected AggFunctionResult result = null;

	public FunctionsAggReportViewer() {

		// Defaults are 1000 by 250 when the properties are absent; initGraphs halves the width
		// when more than one function is shown over time.
		lineGraphWidth = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("report.ui.lineCustomChartWidth", 1000);
		lineGraphHeight = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsInt(
						"report.ui.lineCustomChartHeight", 250);
	}

	@Override
	public void initBasic() {
		if (result != null) {
			this.initAggCaseResult(result);
			updateName();
		}
	}

	@Override
	public void init() {
		if (result != null) {
			this.initAggCaseResult(result);
			updateName();
			// The total is the number of function results, not the number of graphs.
			setTotalOfResults(result.getFunctionResults().length);
			initGraphs();
		}
	}

	protected void updateName() {
		// Only group reports get the suffix, so a viewer named "Errors" whose source report is
		// "Daily" becomes "Errors (Daily)".
		if (report instanceof LogAggReportGroup) {
			setName(getName() + " (" + result.getSourceUnit().getReport().getReportName() + ")");
		}
	}

	protected void initGraphs() {

		FunctionResult[] funcs = result.getFunctionResults();

		// Collects the distinct formats, compared through contains and so through equals;
		// functions without info are skipped, and a null format falls back to a default format.
		ArrayList formats = new ArrayList();

		for (int f = 0; f < funcs.length; f++) {

			LogFunctionExpressionInfo info = result
					.getFunctionInfo(funcs[f].getFunctionKey());

			if (info == null) {
				continue;
			}

			ZalmeRioFunctionFormat format = info.getFormat();
			if (format == null) {
				format = new DefaultZalmeRioFunctionFormat();
			}

			if (formats.contains(format) == false) {
				formats.add(format);
			}
		}

		List list = result.getFunctions();

		// Counts the functions flagged to show over time; this count decides whether each chart
		// gets full or half width.
		int overTimeGraphs = 0;

		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = result
					.getFunctionInfo(functionKey);

			if (info != null && info.isShowOverTime()) {
				overTimeGraphs++;
			}

		}

		// One chart is generated per distinct format; a graph is kept only when a path came back
		// and over-time display is on.
		for (int f = 0; f < formats.size(); f++) {
			AggReportHelper.OverTimeChartInfo info = AggReportHelper
					.genFunctionXYChartInfo(getReportRuntime(),
							getSubReportRuntime(), result, 250, 200,
							(ZalmeRioFunctionFormat) formats.get(f));
			String path = AggReportHelper.genFunctionLineGraph(
					getReportRuntime(), getSubReportRuntime(), result,
					Color.decode("#FFFFFF"), colors,
					overTimeGraphs > 1 ? getLineGraphWidth() / 2
							: getLineGraphWidth(), getLineGraphHeight(),
					(ZalmeRioFunctionFormat) formats.get(f), isSaveImage());
			if (path != null && isOverTime()) {
				graphsList.add(new AggResultViewerGraph(
						"Computation Over time", getBaseDirectory() + path,
						info));
			}

		}

		if (overTimeGraphs > 1 && graphsList.size() == 1) {
			// only one chart came out, so regenerate it at full width
			graphsList.clear();
			// Resetting the count to 1 makes the width expression below pick the full width, for
			// example 1000 instead of 500.
			overTimeGraphs = 1;

			for (int f = 0; f < formats.size(); f++) {
				AggReportHelper.OverTimeChartInfo info = AggReportHelper
						.genFunctionXYChartInfo(getReportRuntime(),
								getSubReportRuntime(), result, 250, 200,
								(ZalmeRioFunctionFormat) formats.get(f));
				String path = AggReportHelper.genFunctionLineGraph(
						getReportRuntime(), getSubReportRuntime(), result,
						Color.decode("#FFFFFF"), colors,
						overTimeGraphs > 1 ? getLineGraphWidth() / 2
								: getLineGraphWidth(), getLineGraphHeight(),
						(ZalmeRioFunctionFormat) formats.get(f), isSaveImage());
				if (path != null && isOverTime()) {
					graphsList.add(new AggResultViewerGraph(
							"Computation Over time", getBaseDirectory() + path,
							info));
				}

			}

		}
	}

	public AggFunctionResult getResult() {
		return result;
	}

	public void setResult(AggFunctionResult result) {
		this.result = result;
	}

	@Override
	public AggResultViewerTable[] getTableViewer() {

		FunctionResult[] funcs = result.getFunctionResults();

		ArrayList globalData = new ArrayList();

		ArrayList list = new ArrayList();

		for (int i = 0; i < funcs.length; i++) {
			FunctionResult functionResult = funcs[i];
			String key = functionResult.getFunctionKey();
			LogFunctionExpressionInfo info = result
					.getFunctionInfo(key);
			// Without info the row gets an empty name and a null format, which later leaves the
			// value column with a numeric filter.
			String name = (info == null ? "" : info.getDisplayName());
			ZalmeRioFunctionFormat format = (info == null ? null : info.getFormat());

			ZalmeRioFunctionFormatResult formatResult = AggReportHelper
					.getFormatedFunctionResult(functionResult.getData(), info,
							true);
			// A null formatted result drops the function from both the summary table and the
			// per-function tables.
			if (formatResult != null) {
				if (formatResult.isMultiLineView() == false) {
					String[] data = { name, formatResult.getResultFomat() };
					globalData.add(data);
				} else {
					FunctionFormatTableModel tableModel = formatResult
							.getTableModel();

					if (tableModel != null) {
						AggResultViewerTable tableViewer = getTableFunctionViewer(
								tableModel, name, format);
						if (tableViewer != null) {
							list.add(tableViewer);
						}
					}
				}
			}

		}

		if (globalData.size() > 0) {
			String[] names = { "Name", "Value" };

			// Each row allocated here is replaced by the stored two-element pair, so the row
			// length comes from the pair.
			String[][] data = new String[globalData.size()][names.length];

			for (int i = 0; i < globalData.size(); i++) {
				String[] arr = (String[]) globalData.get(i);
				data[i] = arr;
			}

			FunctionFormatTableModel funcModel = new FunctionFormatTableModel();
			funcModel.setData(data);
			funcModel.setHeaderNames(names);

			AggResultViewerTable tableViewer = getTableFunctionViewer(
					funcModel, "", null);
			if (tableViewer != null) {
				// Inserted at index 0 so the Name/Value summary precedes the per-function tables.
				list.add(0, tableViewer);
			}
		}

		return (AggResultViewerTable[]) list
				.toArray(new AggResultViewerTable[list.size()]);
	}

	/**
	 * Linear search by key equality; the first match is returned, and null when no function has
	 * that key.
	 */
	public FunctionResult getFunctionResult(String functionKey) {

		FunctionResult[] funcs = result.getFunctionResults();

		for (int i = 0; i < funcs.length; i++) {
			FunctionResult functionResult = funcs[i];
			if (functionResult.getFunctionKey().equals(functionKey)) {
				return functionResult;
			}
		}

		return null;

	}

	public AggResultViewerTable getTableFunctionViewer(String functionKey) {

		FunctionResult functionResult = getFunctionResult(functionKey);
		if (functionResult != null) {
			return this.getTableFunctionViewer(functionResult);
		}

		return null;
	}

	/**
	 * Unlike getTableViewer, this path ignores the multi-line flag and only needs a table model;
	 * it returns null when formatting or the model is missing.
	 */
	public AggResultViewerTable getTableFunctionViewer(
			FunctionResult functionResult) {

		String key = functionResult.getFunctionKey();
		LogFunctionExpressionInfo info = result.getFunctionInfo(key);
		String name = (info == null ? "" : info.getDisplayName());
		ZalmeRioFunctionFormat format = (info == null ? null : info.getFormat());

		ZalmeRioFunctionFormatResult formatResult = AggReportHelper
				.getFormatedFunctionResult(functionResult.getData(), info, true);

		if (formatResult == null) {
			return null;
		}

		FunctionFormatTableModel tableModel = formatResult.getTableModel();

		if (tableModel == null) {
			return null;
		}

		return getTableFunctionViewer(
				tableModel, name, format);
	}

	public AggResultViewerTable getTableFunctionViewer(
			FunctionFormatTableModel tableModel, String name,
			ZalmeRioFunctionFormat format) {

		AggCaseTableModel model = new AggCaseTableModel();

		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);

		// Must run before initFilters and initData, which both read the columns set here.
		initColumns(model, tableModel);

		initFilters(model, tableModel, format);

		initData(model, tableModel);

		return new AggResultViewerTable(model, name);
	}

	protected void initColumns(AggCaseTableModel model,
			FunctionFormatTableModel tableModel) {
		ArrayList list = new ArrayList();

		if (tableModel != null) {
			String[] names = tableModel.getHeaderNames();

			for (int i = 0; i < names.length; i++) {
				// One column per header name, so the header count fixes the table width.
				list.add(GridTableHelper.createGridColumn(1, names[i], -1));
			}
		}

		model.setColumns((GridColumn[]) list
				.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters(AggCaseTableModel model,
			FunctionFormatTableModel tableModel, ZalmeRioFunctionFormat format) {

		GridColumn[] columns = model.getColumns();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				// Every column starts with a text filter; only the last column may be switched to
				// a number filter.
				columns[i].setClientColumnFilter("text");

				// the last column holds the value; plain formats get a numeric filter
				if (i == columns.length - 1
						&& (format == null || format instanceof SimpleFunctionFormat)) {
					columns[i].setClientColumnFilter("number");
				}
			}
		}
	}

	protected void initData(AggCaseTableModel model,
			FunctionFormatTableModel tableModel) {
		String[][] funcData = tableModel.getData();

		// Row width comes from the model's column count, so each data row needs at least as many
		// cells as there are headers; any extra cells are ignored.
		GridValue[][] data = new GridValue[funcData.length][model.getColumnsCount()];

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = new GridValue(funcData[i][j]);
			}
		}
		model.setData(data);
	}

	public void removeOther(String functionKey) {
		if (result != null) {
			// Delegates to the result; with no result set this is a no-op.
			result.removeOther(functionKey);
		}
	}

}
