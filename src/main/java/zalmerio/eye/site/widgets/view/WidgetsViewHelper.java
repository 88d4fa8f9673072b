/*
 * Builds the JSON that dashboard gadgets render from in the live view, and the images and HTML
 * used to export a whole dashboard. The getGadgetContent* methods turn one widget data model
 * (chart, grid table, search records, transactions or general JSON) into a content object. Each
 * one first merges the gadget spec's UI prefs and content through updateExternalContentJson, or
 * through updateExternalChartJson for charts. For export, getExportChartsFileNames renders each
 * chart gadget to an image via generateChartView and encodes gadget id/image path pairs in one
 * string, which may be parked in a temp file behind a "FILE:" prefix. getDashboardFullHTML later
 * decodes that string and hands each gadget to appendGadgetsHTML. Shared static state is a number
 * formatter, which callers lock on, and a lazily computed flag saying whether JS image rendering
 * can be used.
 */
package zalmerio.eye.site.widgets.view;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.transaction.SearchTransactionRequest;
import zalmerio.eye.search.ui.transaction.WidgetTransactionsDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.MapChartModel;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTableGeoIPChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.image.JSImageZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.image.ZalmeRioChartImageView;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralView;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.report.ReportWidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.data.ui.WidgetRecordsDataResult;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPrefs;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.export.WidgetsViewGadgetExportHTML;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.HTMLUtil;
import zalmerio.eye.util.ImageFileRenderingUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngineHelper;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.tools.ZalmerioSystemInfo;

public class WidgetsViewHelper {

	private static final Logger log = Logger.getLogger(WidgetsViewHelper.class);
	
	/**
	 * Shared formatter for numeric grid cells; NumberFormat is not thread-safe, so
	 * getGadgetContentTableJson formats only inside synchronized(numberFormat), and because the
	 * field is public and static any change to its settings applies to every caller.
	 */
	public static NumberFormat numberFormat = NumberFormat.getNumberInstance();

	static{
		// Two fraction digits at most, e.g. 3.14159 formats as 3.14 and 1234.5 keeps its one
		// digit, with grouping separators from the default locale.
		numberFormat.setMaximumFractionDigits(2);
	}

	
	/**
	 * Marks an export-charts string whose rest is the path of a temp file holding the real id/path
	 * list; writeExportChartsFile adds it and readExportChartsFile strips it.
	 */
	public static final String EXPORT_CHARTS_FILE_NAME_PREFIX = "FILE:";
	/**
	 * Separator between a gadget id and its image path inside one entry; it is passed to
	 * String.split as a regex, so it has to stay free of regex metacharacters.
	 */
	public static final String EXPORT_CHARTS_FILE_NAMES_INNER_SEP = "XPLG_COLON";
	/**
	 * Terminator after each entry, e.g. two charts encode as
	 * g1XPLG_COLONa.pngXPLG_COMMAg2XPLG_COLONb.pngXPLG_COMMA; String.split drops the trailing
	 * empty piece, so the final separator creates no empty entry.
	 */
	public static final String EXPORT_CHARTS_FILE_NAMES_OUTER_SEP = "XPLG_COMMA";
	public static final int WIDE_GRAPH_WIDTH = 1000;
	/**
	 * Default chart width in getGadgetContentChart when the request carries no windowWidth.
	 */
	public static final int NARROW_GRAPH_WIDTH = 850;
	public static final int STEP_GRAPH_WIDTH = 1024;
	/**
	 * Default chart height in getGadgetContentChart when windowHeight is missing, empty or "nan".
	 */
	public static final int TALL_GRAPH_HEIGHT = 220;
	public static final int SHORT_GRAPH_HEIGHT = 220;
	public static final int STEP_GRAPH_HEIGHT = 768;
	
	/**
	 * Lock and flags caching jsImageAvailable(): the first call computes the result under this
	 * lock and clears needToCheckJsImageAvailable, after which the cached value is returned for
	 * the life of the loaded class.
	 */
	private static Object needToCheckJsImageAvailableLock = new Object(); 
	private static boolean needToCheckJsImageAvailable = true;
	private static boolean jsImageAvailable = false;

	//Gadget types excluded from each export type
	public static HashSet<String> GADGET_TYPES_TO_IGNORE_EXPORT_TO_PDF = new HashSet<String>();
	public static HashSet<String> GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV = new HashSet<String>();
	public static HashSet<String> GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL = new HashSet<String>();
	public static HashSet<String> GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE = new HashSet<String>();
	
	static {
		
		// Lookups into these sets use the exact, case-sensitive gadget type string; a type listed
		// in a set is left out of that kind of export.
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_PDF.add("searchExecution");
		
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("analyticsProblemsOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("analyticsRecentLogAlerts");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("dataSummaryChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("dataSummaryOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("dataSummaryTransactionsTable");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("geoIPChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("logFilterChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("logFilterOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("searchExecution");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("searchResultChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("searchResultOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.add("container");
		

		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("analyticsProblemsOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("analyticsRecentLogAlerts");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("dataSummaryChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("dataSummaryOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("dataSummaryTransactionsTable");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("geoIPChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("logFilterChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("logFilterOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("searchExecution");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("searchResultChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("searchResultOverTime");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.add("container");
		
		
		// A type in this set never takes the "jsImage" path in generateChartView and falls back to
		// the plain image builder.
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("analyticsRecentLogAlerts");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("analyticsRecentLogProblems");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("analyticsRecentServerProblems");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("geoIPChart");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("searchExecution");
		GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.add("container");
	}
	
	
	/**
	 * Returns false for a null gadget, for a gadget without log data when
	 * apps.gadgets.displayEmptyGadgets is false (default true), and for types in the PDF ignore
	 * set; any other gadget is exportable.
	 */
	public static boolean canBeExportedToPDF(PortalGadget gadget){
		if(gadget==null)
			return false;
		
		boolean displayEmptyGadgets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.displayEmptyGadgets", true);
		if(!displayEmptyGadgets && !gadget.hasLogsData()){
			return false;
		}
		
		String gadgetType = gadget.getGadgetType();
		return !GADGET_TYPES_TO_IGNORE_EXPORT_TO_PDF.contains(gadgetType);
	}

	
	/**
	 * Same null and empty-gadget checks as PDF. A "reportResult" gadget is accepted only when its
	 * handler request holds a "caseWrapper" whose response type is "table", since only that report
	 * form is tabular. Any other type is decided by the CSV ignore set.
	 */
	public static boolean canBeExportedToCSV(PortalGadget gadget){
		if(gadget==null)
			return false;
		
		boolean displayEmptyGadgets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.displayEmptyGadgets", true);
		if(!displayEmptyGadgets && !gadget.hasLogsData()){
			return false;
		}
		
		String gadgetType = gadget.getGadgetType();
		if(gadgetType.equals("reportResult")){
			WidgetDataHandlerRequest request = gadget.getWidgetDataHandlerRequest();
			if(request!=null){
				// The cast requires that anything stored under "caseWrapper" is a
				// ReportCaseWrapper, otherwise a ClassCastException escapes this method.
				ReportWidgetDataHandler.ReportCaseWrapper wrapper = (ReportWidgetDataHandler.ReportCaseWrapper)request.getExtData("caseWrapper");
				if(wrapper!=null){
					String responseType = wrapper.getResponseType();
					if(responseType.equals("table")){
						return true;
					}
				}
			}
			return false;
		}
		
		return !GADGET_TYPES_TO_IGNORE_EXPORT_TO_CSV.contains(gadgetType);
	}
	
	
	/**
	 * Same rules as canBeExportedToCSV, checked against the Excel ignore set, which the static
	 * block fills with the same types as the CSV set.
	 */
	public static boolean canBeExportedToExcel(PortalGadget gadget){
		if(gadget==null)
			return false;
		
		boolean displayEmptyGadgets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.displayEmptyGadgets", true);
		if(!displayEmptyGadgets && !gadget.hasLogsData()){
			return false;
		}
		
		String gadgetType = gadget.getGadgetType();
		if(gadgetType.equals("reportResult")){
			WidgetDataHandlerRequest request = gadget.getWidgetDataHandlerRequest();
			if(request!=null){
				ReportWidgetDataHandler.ReportCaseWrapper wrapper = (ReportWidgetDataHandler.ReportCaseWrapper)request.getExtData("caseWrapper");
				if(wrapper!=null){
					String responseType = wrapper.getResponseType();
					if(responseType.equals("table")){
						return true;
					}
				}
			}
			return false;
		}
		
		return !GADGET_TYPES_TO_IGNORE_EXPORT_TO_EXCEL.contains(gadgetType);
	}
	
	/**
	 * Runs the null and empty-gadget checks here, then delegates the type test to the String
	 * overload.
	 */
	public static boolean canBeExportedToJsImage(PortalGadget gadget){
		if(gadget==null)
			return false;
		
		boolean displayEmptyGadgets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.displayEmptyGadgets", true);
		if(!displayEmptyGadgets && !gadget.hasLogsData()){
			return false;
		}
		
		String gadgetType = gadget.getGadgetType();
		return canBeExportedToJsImage(gadgetType);
	}

	
	/**
	 * A null type counts as not exportable to a JS image; every other type passes unless it is in
	 * the JS image ignore set.
	 */
	public static boolean canBeExportedToJsImage(String gadgetType) {
		if(gadgetType==null)
			return false;
		
		return !GADGET_TYPES_TO_IGNORE_EXPORT_TO_JS_IMAGE.contains(gadgetType);
	}
	

	
	public static void updateSchedFromRequest(WidgetsViewBuilder builder, HttpServletRequest request, ErrorModel errmodel) {
	}

	
	/**
	 * Returns null for a null dashboard. Otherwise it returns the id/path list of rendered chart
	 * images. When exportToPdfFormat.covertChartFileNames is true (default) and the list is not
	 * blank, it returns the "FILE:"-prefixed temp file path holding that list instead. If writing
	 * the file fails, the raw list is returned, so consumers must accept both forms;
	 * readExportChartsFile does.
	 */
	public static String getExportChartsFileNames(WidgetsView dashboard, HashMap<String, WidgetDataRequest> extWidgetDataRequests){
		if(dashboard==null)
			return null;
		
		HashMap<String, Integer> gadgetToWidth =  getGadgetToWidth(dashboard);
		PortalGadget[] gadgets = dashboard.getAllGadgets();
		// The private overload passes a null width map to generateChartView, so each exported
		// chart is drawn at the full widgets.pdf.pageWidth.
		String exportChartsFileNames = getExportChartsFileNames(dashboard, extWidgetDataRequests, gadgets, gadgetToWidth);
		
		boolean covertChartFileNames = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("exportToPdfFormat.covertChartFileNames", true);
		if(covertChartFileNames && exportChartsFileNames!=null && exportChartsFileNames.trim().length()>0){
			String exportChartsFileName = WidgetsViewHelper.writeExportChartsFile(exportChartsFileNames);
			if(exportChartsFileName!=null)
				exportChartsFileNames = exportChartsFileName;
		}
		
		return exportChartsFileNames;
	}
	
	
	/**
	 * Walks the gadgets in getAllGadgets order. A caller-supplied request for a gadget id is
	 * preferred over the gadget's own request, and it is flagged as an export before the data is
	 * fetched. Only a successful chart model whose image view has a non-empty path adds an entry,
	 * so gadgets that are not charts, fail or yield no image contribute nothing. Returns "" when
	 * nothing was rendered.
	 */
	private static String getExportChartsFileNames(WidgetsView view, HashMap<String, WidgetDataRequest> extWidgetDataRequests,  PortalGadget[] gadgets, HashMap<String, Integer> gadgetToWidth){
		String exportChartsFileNames = "";
		
		PortalGadget gadget = null;
		AppDeploy appDeploy = null;
		String appDeployId = AppsManager.getInstance().getAppIdForDashboard(view.getId());
		if(appDeployId!=null)
			appDeploy = AppsManager.getInstance().getAppDeploy(appDeployId);
		
		WidgetsDataManager widgetsDataManager = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
		
		// The base URL becomes each chart model's base directory inside generateChartView, so the
		// images are built with absolute references.
		String baseUrl = WebUtil.getBaseURL(true);
		
		for (int i = 0; i < gadgets.length; i++) {
			gadget = gadgets[i];
			
			
			WidgetDataRequest widgetDataRequest = null;
			if(extWidgetDataRequests!=null){
				widgetDataRequest = extWidgetDataRequests.get(gadget.getId());
			}
			if(widgetDataRequest==null)
				widgetDataRequest = gadget.getWidgetDataRequest();
			
			// Every gadget must yield a non-null request by this point, either from the external
			// map or from the gadget itself.
			widgetDataRequest.setExport(true);
			
			WidgetDataResponse widgetDataResponse = widgetsDataManager.getWidgetData(widgetDataRequest);
			// Status 0 is the success code; any other status, or a response without a data object,
			// skips the gadget.
			if(widgetDataResponse!=null && widgetDataResponse.getStatus()==0 && widgetDataResponse.getDataObject()!=null){
				Object widgetDataObj = widgetDataResponse.getDataObject();
				if(widgetDataObj instanceof ZalmeRioChartModel){
					ZalmeRioChartModel chartModel = (ZalmeRioChartModel)widgetDataObj;
					
					ZalmeRioChartView chartView = generateChartView(widgetDataResponse, chartModel, baseUrl, null, gadget, null);
					if(chartView!=null && (chartView instanceof ZalmeRioChartImageView)){
						ZalmeRioChartImageView imageView = (ZalmeRioChartImageView)chartView;
						String imagePath = imageView.getImagePath();
						if(imagePath!=null && imagePath.length()>0){
							// Neither the id nor the path may contain either separator string, or
							// the split in getDashboardFullHTML pairs the pieces wrongly and drops
							// the entry.
							exportChartsFileNames+= gadget.getId() + EXPORT_CHARTS_FILE_NAMES_INNER_SEP + imagePath + EXPORT_CHARTS_FILE_NAMES_OUTER_SEP;
						}
					}
				}
			}
			
		}
		return exportChartsFileNames;
	}

	/**
	 * Double-checked lazy evaluation: the outer test avoids the lock once the value is computed,
	 * and the inner test stops a second waiting thread from computing it again. It is available
	 * only if four checks pass. The file from ImageFileRenderingUtil.getPhantomJsFileForHighCharts
	 * must exist and exportToPdfFormat.jsImage.enabled (default true) must hold. In a WAR
	 * deployment exportToPdfFormat.jsImage.enabledInWar (default true) must also hold. When
	 * exportToPdfFormat.jsImage.requireJava7 is set (default false), the runtime must be Java 7 or
	 * newer.
	 */
	private static boolean jsImageAvailable() {
		
		if(needToCheckJsImageAvailable){//will check only when needToCheckJsImageAvailable=true
			synchronized (needToCheckJsImageAvailableLock) {
				if(needToCheckJsImageAvailable){
					// Starts true and each later check can only turn it false, so the first
					// failing check decides the outcome.
					boolean result = true;
					
					if(result){
						File phantomJsFile = ImageFileRenderingUtil.getPhantomJsFileForHighCharts();
						result = (phantomJsFile!=null && phantomJsFile.exists()); 
					}

					if(result){
						boolean enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("exportToPdfFormat.jsImage.enabled", true);
						result = enabled;
					}
					
					if(result && Configuration.isWar()){
						//use a separate property for war
						boolean enabledInWar = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("exportToPdfFormat.jsImage.enabledInWar", true);
						result = enabledInWar;
					}

					if(result){
						boolean requireJava7 = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("exportToPdfFormat.jsImage.requireJava7", false);
						if(requireJava7 && !ZalmerioSystemInfo.isAtLeastJava1_7()){
							result = false;							
						}
					}
					
					jsImageAvailable = result;
					needToCheckJsImageAvailable = false;
				}
			}
		}
		
		return jsImageAvailable;
	}
	
	
	/**
	 * Writes the list as one line to temp/images/exportChartsFileNames_<current millis> under the
	 * site root and returns "FILE:" plus that path, or null after logging a write failure; the
	 * folder and name prefix must stay in step with isExportChartsFile or readExportChartsFile
	 * rejects the file.
	 */
	private static String writeExportChartsFile(String exportChartsFileNames){
		String exportChartsFileName = Configuration.ZALMERIO_SITE_ROOT + "temp/images/exportChartsFileNames_" + System.currentTimeMillis();
		File exportChartsFile = new File(exportChartsFileName);
		PrintWriter pw = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(exportChartsFile);
			pw = new PrintWriter(fos);
			// println adds a line terminator and readExportChartsFile reads back only the first
			// line, so the list must not contain a newline.
			pw.println(exportChartsFileNames);
			pw.flush();
		} catch (Exception e) {
			log.error("Failed to write exportChartsFile " + exportChartsFileName, e);
			return null;
		}
		finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			
			if(pw!=null){
				pw.close();
			}
		}
		return EXPORT_CHARTS_FILE_NAME_PREFIX + exportChartsFileName;
	}

	/**
	 * Input without the prefix is returned unchanged, and the input must not be null. With the
	 * prefix, the first line of the named file is returned. If the file is rejected, unreadable or
	 * empty, the path without its prefix is returned instead, and every case except the empty one
	 * is logged.
	 */
	public static String readExportChartsFile(String exportChartsFileNames){
		if(exportChartsFileNames.startsWith(EXPORT_CHARTS_FILE_NAME_PREFIX)){
			exportChartsFileNames = exportChartsFileNames.substring(EXPORT_CHARTS_FILE_NAME_PREFIX.length());
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				File exportChartsFile = new File(exportChartsFileNames);
				// Reads are limited to files this class writes: after canonicalizing, the file
				// must sit directly in the temp images folder and start with
				// exportChartsFileNames_, so other folders and ".." segments are refused.
				if(!isExportChartsFile(exportChartsFile)){
					throw new IOException("Not an export charts file: " + exportChartsFileNames);
				}
				fis = new FileInputStream(exportChartsFile);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String tmp = br.readLine();
				if(tmp!=null){
					exportChartsFileNames = tmp;
				}
			} catch (Exception e) {
				log.error("Failed to read exportChartsFile " + exportChartsFileNames, e);
			}
			finally{
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
					}
				}
				
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return exportChartsFileNames;
	}
	
	private static boolean isExportChartsFile(File file) throws IOException{
		File folder = new File(Configuration.ZALMERIO_SITE_ROOT + "temp/images").getCanonicalFile();
		File canonicalFile = file.getCanonicalFile();
		// Both sides are canonical, so relative segments and links are resolved before comparing,
		// e.g. temp/images/../x/exportChartsFileNames_1 has parent folder x and is refused.
		return folder.equals(canonicalFile.getParentFile()) && canonicalFile.getName().startsWith("exportChartsFileNames_");
	}
	
	
	/**
	 * Builds the live-view chart content. It picks a JS or image view type, then fills a chart
	 * query from the response's tooltip and axis flags, the requested size and the gadget's UI
	 * prefs, and runs the builder for that type. A JS view puts its "xml" into the returned JSON,
	 * and an image view puts "imgPath", "graphMap" and "graphMapName". A builder that throws is
	 * logged and leaves the object empty.
	 */
	public static JSONObject getGadgetContentChart(WidgetDataRequest request, PortalGadget gadget, WidgetDataResponse widgetDataResponse, JSONObject headerObj, ZalmeRioChartModel chartModel){
		
		// A missing baseDirectory parameter becomes "" so the model never receives null.
		String baseDirectory = request.getParam("baseDirectory");
		if(baseDirectory == null){
			baseDirectory="";
		}
		chartModel.setBaseDirectory(baseDirectory);
		
		JSONObject contentObj = new JSONObject();
		
		// The header value wins over the request parameter, and anything other than "image" in any
		// case becomes "js", so only "js" or "image" reach the query choice below.
		String chartViewType = headerObj==null ? null : (String)headerObj.get("xplg_chartViewType");
		if(chartViewType==null)
			chartViewType = request.getParam("xplg_chartViewType");
		if(chartViewType==null || !chartViewType.equalsIgnoreCase("image")){
			chartViewType = "js";
		}
		
		ZalmeRioChartQuery query = null;
		if (chartViewType.equalsIgnoreCase("flash") || chartViewType.equalsIgnoreCase("js")) {
			query = new ZalmeRioChartQuery(chartModel);
		} 
		else {
			// Image views need an image map name for their clickable areas; the same name is
			// echoed back as graphMapName in the JSON.
			String graphMapName = "graphMap";
			ZalmeRioChartImageQuery imageQuery = new ZalmeRioChartImageQuery(chartModel);
			imageQuery.setImageMapName(graphMapName);
			query = imageQuery;
		}
		query.setChartViewType(chartViewType);
		
		if(gadget!=null)
			updateExternalChartJson(gadget, query);
		
		query.setAllowItemClick(widgetDataResponse.isAllowItemClick());
		query.setTooltipShared(widgetDataResponse.isTooltipShared());
		query.setTooltipFormatterType(widgetDataResponse.getTooltipFormatterType());
		if(widgetDataResponse.getTooltipFormatter()!=null)
			query.setTooltipFormatter(widgetDataResponse.getTooltipFormatter());
		query.setTooltipCrosshairs(widgetDataResponse.isTooltipCrosshairs());
		if(widgetDataResponse.getXAxisLabelsFormatter()!=null)
			query.setxAxisLabelsFormatter(widgetDataResponse.getXAxisLabelsFormatter());
		
		query.setyAxisAllowDecimals(widgetDataResponse.isyAxisAllowDecimals());
		query.setAdjustTimestampsToGMT(true);
		query.setCalculateXAxisTickPositions(false);
		
		// widget.chart.limitLabelLength defaults to true; the same property drives the export path
		// in generateChartView.
		boolean limitLabelLength = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.chart.limitLabelLength", true);
		query.setLimitLabelLength(limitLabelLength);
		
		String windowWidthStr = request.getParam("windowWidth");
		// The width is parsed as a double and truncated, e.g. "812.6" gives 812, and missing or
		// empty gives 850. A non-numeric value throws NumberFormatException out of this method.
		int windowWidth = (windowWidthStr!=null && windowWidthStr.length()>0)? (int)Double.parseDouble(windowWidthStr) : -1;
		int graphWidth = (windowWidth!=-1)? windowWidth : NARROW_GRAPH_WIDTH;
		
		String windowHeightStr = request.getParam("windowHeight");
		// The height also treats "nan" in any case as missing, e.g. "NaN" gives TALL_GRAPH_HEIGHT
		// of 220.
		int windowHeight = (windowHeightStr!=null && windowHeightStr.length()>0 && !windowHeightStr.equalsIgnoreCase("nan")) ? (int)Double.parseDouble(windowHeightStr) : -1;
		int graphHeight = (windowHeight!=-1) ? windowHeight : TALL_GRAPH_HEIGHT;
		
		query.setHeight(graphHeight);
		query.setWidth(graphWidth);

		query.setLive(request.isLive());
		
		String backgroundColor = request.getParam("backgroundColor");
		if(backgroundColor!=null && backgroundColor.length()>0)
			query.setBackgroundColor(backgroundColor);
		
		query.setGadgets(true);
		String xml = null;
		ZalmeRioChartView view = null;
		if (query != null) {
			try{
				ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(query.getChartViewType());
				if(builder!=null){
					view = builder.createChartView(query);
					
					if(view instanceof ZalmeRioChartJSView){
						xml = ((ZalmeRioChartJSView)view).getXml();
					}
					else if(view instanceof ZalmeRioChartImageView){
						ZalmeRioChartImageView imageView = (ZalmeRioChartImageView)view;
						String graphMap = imageView.getMapStr();
						String graphMapName = ((ZalmeRioChartImageQuery)query).getImageMapName();
						
						contentObj.put("imgPath", imageView.getImagePath());
						contentObj.put("graphMap", graphMap);
						contentObj.put("graphMapName", graphMapName);
					}
					
				}
			}
			catch(Exception e){
				log.error("Failed to create chart view", e);
			}
		}
		
		if (xml != null) {
			contentObj.put("xml", xml);
		}
		
		return contentObj;
	}
	
	
	/**
	 * Sets the query's external chart JSON in three layers. The first is the spec's UI prefs
	 * resolved against the gadget's properties and merged with the gadget's JSON prefs. The second
	 * is the UI prefs JSON the chart model supplies, and the third is the user's "ui_advanced"
	 * JSON text. Each layer after the first direct set goes through addExternalJsonPrefs, which
	 * merges the JSON already on the query into the new layer and installs it.
	 */
	public static void updateExternalChartJson(PortalGadget gadget, ZalmeRioChartQuery query){
		if(gadget!=null){
			GadgetSpecData gadgetSpecData = ZalmeRioWidgetsManager.getIntsance().loadGadgetSpecData(gadget.getGadgetType());
			if(gadgetSpecData!=null){
				GadgetUIPrefs uiPrefs = gadgetSpecData.getUiPrefs();
				if(uiPrefs!=null){
					Properties gadgetUiPrefsProp = gadget.getUIPrefsAsProperties();
					// The gadget's raw prefs also go to the query as extra data, independent of
					// the JSON merge below.
					query.setExtraData(gadgetUiPrefsProp);
					JSONObject uiPrefsJson = uiPrefs.toJsonObject(gadgetUiPrefsProp);
					JSONObject gadgetUiPrefsJson = gadget.getUiPrefsAsJsonObject();
					if(gadgetUiPrefsJson!=null){
						if(uiPrefsJson==null){
							uiPrefsJson = gadgetUiPrefsJson;
						}
						else{
							ZalmerioUtil.mergeJson(uiPrefsJson, gadgetUiPrefsJson);
						}
					}
					if(uiPrefsJson!=null){
						// With widgetsViewHelper.directlyPutMergedJsonToQuery true (default) and
						// no JSON on the query yet, the merged prefs are set as they are;
						// otherwise they are layered through addExternalJsonPrefs.
						boolean directlyPutMergedJsonToQuery = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgetsViewHelper.directlyPutMergedJsonToQuery", true);
						if(query.getExternalChartJson()==null && directlyPutMergedJsonToQuery)
							query.setExternalChartJson(uiPrefsJson);
						else
							addExternalJsonPrefs(gadget, query, uiPrefsJson);
					}
				}
			}
			
			//Check for uiPrefs assigned in code for widget
			if(query.getChartModel()!=null){
				JSONObject uiPrefsJson = query.getChartModel().getUiPrefsJson();
				if(uiPrefsJson!=null){
					addExternalJsonPrefs(gadget, query, uiPrefsJson);
				}
			}
			
			//Check for Advanced prefs
			JSONObject gadgetUserPrefsJson = gadget.getUIPrefsJSON();
			JSONObject advancedObj = null;
			if(gadgetUserPrefsJson!=null){
				String advanced = (String)gadgetUserPrefsJson.get("ui_advanced");
				if(advanced!=null){
					advanced = advanced.trim();
					if(advanced.length()>0){
						// The trimmed text is passed through
						// ZalmerioScriptEngineHelper.reformatJson before ZalmerioUtil.parseJson;
						// if parsing yields null, nothing is added.
						advanced = ZalmerioScriptEngineHelper.reformatJson(advanced);
						advancedObj = ZalmerioUtil.parseJson(advanced, "GadgetAdvancedJsonParser");
					}
				}
			}
			
			if(advancedObj!=null){
				addExternalJsonPrefs(gadget, query, advancedObj);
			}
		}
	}
	
	/**
	 * The base merged into prefs is the query's current external JSON or, if there is none, the
	 * gadget's JSON UI prefs; prefs itself is modified and then becomes the query's external JSON,
	 * so the caller's object changes.
	 */
	private static void addExternalJsonPrefs(PortalGadget gadget, ZalmeRioChartQuery query, JSONObject prefs){
		if(prefs==null)
			return;
		
		JSONObject gadgetUiPrefsJson = query.getExternalChartJson()!=null ? query.getExternalChartJson() : gadget.getUiPrefsAsJsonObject();
		if(gadgetUiPrefsJson!=null){
			ZalmerioUtil.mergeJson(prefs, gadgetUiPrefsJson);
		}
		query.setExternalChartJson(prefs);
	}
	
	/**
	 * Applies the same spec-plus-gadget UI prefs merge as updateExternalChartJson but stores the
	 * result under "uiprefs". It then parses the spec's content text and merges it into the
	 * content object when it is a JSON object. A parse error is logged and the object keeps what
	 * was built so far.
	 */
	public static void updateExternalContentJson(PortalGadget gadget, JSONObject contentObject){
		if(gadget!=null){
			GadgetSpecData gadgetSpecData = ZalmeRioWidgetsManager.getIntsance().loadGadgetSpecData(gadget.getGadgetType());
			if(gadgetSpecData!=null){
				GadgetUIPrefs uiPrefs = gadgetSpecData.getUiPrefs();
				if(uiPrefs!=null){
					Properties gadgetUiPrefsProp = gadget.getUIPrefsAsProperties();
					JSONObject uiPrefsJson = uiPrefs.toJsonObject(gadgetUiPrefsProp);
					JSONObject gadgetUiPrefsJson = gadget.getUiPrefsAsJsonObject();
					if(gadgetUiPrefsJson!=null){
						if(uiPrefsJson==null){
							uiPrefsJson = gadgetUiPrefsJson;
						}
						else{
							ZalmerioUtil.mergeJson(uiPrefsJson, gadgetUiPrefsJson);
						}
					}
					if(uiPrefsJson!=null){
						contentObject.put("uiprefs", uiPrefsJson);
					}
				}
				if(gadgetSpecData.getContent()!=null && gadgetSpecData.getContent().length()>0){
					JSONParser jsonParser = new JSONParser();
					JSONObject jsonObj = null;
					try {
						Object obj = jsonParser.parse(gadgetSpecData.getContent());
						if(obj instanceof JSONObject){
							jsonObj = (JSONObject)obj;
							if(contentObject!=null){
								ZalmerioUtil.mergeJson(contentObject, jsonObj);
							}
						}
					} catch (ParseException e) {
						log.error("Failed to get content json object for gadget " + gadget.getGadgetType() + " from " + gadgetSpecData.getContent(), e);
					}
				}
			}
		}
	}
	
	
	/**
	 * Converts a grid table model into "gridOptions". There is one column definition per model
	 * column, named by its index, and one array of cell objects per row, each with a type, value
	 * or link, and optional style, class, colspan and dummy data. Plain GridValue cells use
	 * toString. GridValueWrapper cells become rich image or multi-link HTML, a single-link cell,
	 * or formatted text. Spec UI prefs and content are merged into the object first.
	 */
	public static JSONObject getGadgetContentTableJson(WidgetDataRequest request,
			WidgetDataResponse widgetDataResponse, GridTableModel tableModel, PortalGadget gadget) {
		String baseDirectory = request.getParam("baseDirectory");
		if(baseDirectory == null){
			baseDirectory="";
		}
		
		tableModel.setBaseDirectory(baseDirectory);

		JSONObject contentObj = new JSONObject();
		
		updateExternalContentJson(gadget, contentObj);
		
		JSONObject gridOptions = new JSONObject();
		
		JSONArray columnDefsArray = new JSONArray();
		gridOptions.put("columnDefs", columnDefsArray);
		
		GridColumn[] gridColumns = tableModel.getColumns();
		JSONObject colObj = null;
		for (int i = 0; i < gridColumns.length; i++) {
			GridColumn col = gridColumns[i];
			colObj = new JSONObject();
			String colName = col.getName();
			// A header that is only a non-breaking-space entity, with or without the semicolon, is
			// sent as an empty title.
			if(colName!=null && (colName.equals("&nbsp") || colName.equals("&nbsp;"))){
				colName = "";
			}
			// Column names are the index as a string, e.g. the third column is "2", while the
			// visible text goes in displayName.
			colObj.put("name", String.valueOf(i));
			colObj.put("displayName", colName);
			colObj.put("isHtml", gridColumns[i].isHTML());
			colObj.put("isHtmlHeader", true);
			String width = col.getWidth();
			// A null or "*" width is sent as "", leaving sizing to the grid.
			if(width==null || width.equals("*"))
				width = "";
			colObj.put("width", width);
			
			columnDefsArray.add(colObj);
		}
		
		gridOptions.put("isIncludeRowLink", tableModel.isIncludeRowLink());
		
		JSONArray rowsArray = new JSONArray();
		gridOptions.put("data", rowsArray);
		
		GridValue[][] rows = tableModel.getData();
		for (int j = 0; rows!=null && j < rows.length; j++) {
			
			JSONArray colsArray = new JSONArray();
			for (int i = 0; i < gridColumns.length; i++) {
				
				String type = "simple";
				String customType = null;
				List classNames = null;
				String background = null;
				String val = "";
				JSONObject angularObj = null;
				
				// Each row must hold at least as many cells as there are columns, or
				// ArrayIndexOutOfBoundsException is thrown.
				GridValue value = rows[j][i];
				JSONObject cellObj = new JSONObject();
				if(value instanceof GridValueWrapper){
					GridValueWrapper wrapper = (GridValueWrapper)value;
					// A wrapper without its own base directory takes the request's, so its
					// [BASE_DIRECTORY] placeholders can be resolved below.
					if(wrapper.getBaseDirectory()==null){
						wrapper.setBaseDirectory(baseDirectory);
					}
					customType = wrapper.getCustomType();
					classNames = wrapper.getClassNames();
					background = wrapper.getBackground();
					
					// The rich branch takes any cell with an image path or more than one link; a
					// cell with exactly one link falls to the text branch, where it becomes a
					// "link" cell.
					if((wrapper.getImagePaths()!=null && wrapper.getImagePaths().length>0) || (wrapper.getLinks()!=null && wrapper.getLinks().length>1)){
						type = wrapper.getCustomType();
						if(type==null)
							type = "html";

						
						String[] imagePaths = wrapper.getImagePaths();
						String[] links = wrapper.getLinks();
						if(links!=null){
							for (int k = 0; k < links.length; k++) {
								// An "angular:" prefix switches the cell type to "angular", and
								// the 8-character prefix is cut from that entry of the links
								// array.
								if(links[k].startsWith("angular:")){
									type = "angular";
									links[k] = links[k].substring(8);
									angularObj = new JSONObject();
								}
							}
						}
						
						
						// Without zoom permission a rich cell renders as an empty value.
						if(request.isAllowZoom()){
							if(angularObj!=null){
								// Angular cells use the first image path and the first link only.
								String imagePath = imagePaths[0];
								if(imagePath.indexOf("[BASE_DIRECTORY]")!=-1){
									if(wrapper.getBaseDirectory()!=null){
										imagePath = ZalmerioUtil.replaceAll(imagePath, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
									}
								}
								
								String link = links[0];
								String functionName = link;
								String xplg_handlerType = null;
								JSONObject paramsObj = new JSONObject();
								
								// The link format is function[#handlerType][:jsonParams], e.g.
								// openLog#search:{"id":5} yields link openLog, handlerType search
								// and params {"id":5}; params that fail to parse are logged and
								// omitted.
								int index = link.indexOf(":");
								if(index!=-1){
									functionName = link.substring(0, index);
									
									int ind0 = functionName.indexOf("#");
									if(ind0!=-1){
										xplg_handlerType = functionName.substring(ind0+1);
										functionName = functionName.substring(0, ind0);
									}
									
									
									String params = link.substring(index+1);
									if(params.length()>0){
										JSONParser jsonParser = new JSONParser();
										try {
											paramsObj = (JSONObject)jsonParser.parse(params);
											angularObj.put("params", paramsObj);
										} catch (ParseException e) {
											log.error("Failed to parse angular call params " + params, e);
										}
									}
								}
								
								angularObj.put("link", functionName);
								angularObj.put("imgPath", imagePath);
								if(xplg_handlerType!=null && xplg_handlerType.length()>0){
									angularObj.put("handlerType", xplg_handlerType);
								}
							}
							
							
							// The HTML text is also produced for angular cells and goes to
							// "value"; [BASE_DIRECTORY] is replaced here with the request's base
							// directory.
							val = GridValueWrapper.getGridCellText(wrapper, false, request.getGadgetType());
							val = val.replaceAll("\\[BASE_DIRECTORY\\]", baseDirectory);
						}
						else{
							val = "";
						}
						
					}
					else{
						Object obj = wrapper.getValue();
						// Numbers go through the shared two-decimal formatter under its lock; any
						// value that is not a String afterwards, including null, is shown as
						// "N/A".
						if(obj instanceof Number){
							synchronized(numberFormat){
								obj = numberFormat.format(obj);
							}
						}
						
						if(!(obj instanceof String)){
							val = "N/A";
						}
						else{
							val = obj.toString();
						}
						
						// A single link becomes a "link" cell only with zoom permission; otherwise
						// the cell stays plain text.
						if(wrapper.getLinks()!=null && wrapper.getLinks().length==1 && request.isAllowZoom()){
							String link = wrapper.getLinks()[0];
							if(link.indexOf("[BASE_DIRECTORY]")!=-1){
								if(wrapper.getBaseDirectory()!=null){
									link = ZalmerioUtil.replaceAll(link, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
								}
							}
							// Escapes lone backslashes while keeping existing double ones. Doubles
							// are parked as a marker, singles are doubled, then the marker is
							// restored as a double, e.g. a\b\\c becomes a\\b\\c. XPLG_APOS then
							// becomes \' and &quot; becomes a plain quote.
							link = ZalmerioUtil.replaceAll(link, "\\\\", "XPLG_DOUBLE_BACKSLASH");
							link = ZalmerioUtil.replaceAll(link, "\\", "\\\\");
							link = ZalmerioUtil.replaceAll(link, "XPLG_DOUBLE_BACKSLASH", "\\\\");
							link = ZalmerioUtil.replaceAll(link, "XPLG_APOS", "\\'");
							link = ZalmerioUtil.replaceAll(link, "&quot;", "\"");
							
							cellObj.put("link", link);
							type = "link";
						}
						
						Properties styles = wrapper.getStyles();
						StringBuffer stylesBuffer = new StringBuffer();
						// Style properties are joined as name:value; in Properties enumeration
						// order, then the wrapper's own style string is appended with a semicolon,
						// e.g. color:red;font-weight:bold;.
						if(styles!=null && styles.size()>0){
							Enumeration keys = styles.keys();
							String styleName = null;
							String styleValue = null;
							while(keys.hasMoreElements()){
								styleName = (String)keys.nextElement();
								styleValue = styles.getProperty(styleName);
								stylesBuffer.append(styleName);
								stylesBuffer.append(":");
								stylesBuffer.append(styleValue);
								stylesBuffer.append(";");
							}
						}
						if(wrapper.getStyle()!=null && wrapper.getStyle().length()>0){
							stylesBuffer.append(wrapper.getStyle());
							stylesBuffer.append(";");
						}
						
						if(stylesBuffer.length()>0){
							cellObj.put("styles", stylesBuffer.toString());
						}
					}
				}
				else if(value!=null){
					val = value.toString();
				}
				// A wrapper's custom type overrides the type chosen above, including "link" and
				// "angular".
				if(customType!=null && customType.length()>0){
					type = customType;
				}
				if(classNames!=null && classNames.size()>0){
					// Class names are joined with a trailing space, e.g. [a, b] gives "a b ".
					StringBuffer classNamesBuffer = new StringBuffer();
					String className = null;
					for (int k = 0; k < classNames.size(); k++) {
						className = (String)classNames.get(k);
						classNamesBuffer.append(className);
						classNamesBuffer.append(" ");
					}
					
					cellObj.put("classNames", classNamesBuffer.toString());
				}
				
				if(background!=null){
					cellObj.put("background", background);
				}
				cellObj.put("type", type);
				// For a link cell the text goes in "value" when a link was already set; otherwise
				// the text itself becomes the link and no "value" is written.
				if(type.equals("link")){
					if(cellObj.get("link")==null){
						cellObj.put("link", val);
					}
					else{
						cellObj.put("value", val);
					}
				}
				else{
					cellObj.put("value", val);
				}
				
				if(angularObj!=null){
					cellObj.put("angular", angularObj);
				}
				
				if(value!=null){
					if(value.isDummy()){
						cellObj.put("dummy", true);
					}
					
					if(value.getColSpan()!=null && value.getColSpan().length()>0){
						cellObj.put("colspan", value.getColSpan());
					}
				}
				// The instanceof test only excludes null. The color is everything after the first
				// colon of the cell's style, e.g. "color:#ff0000" gives "#ff0000", and a style
				// without a colon is used whole.
				if (value instanceof GridValue && value.getStyle() != null && !value.getStyle().isEmpty()) {
					GridValue val1 = value;
					String style = val1.getStyle();
					String color = style.substring(style.indexOf(":") + 1);
					cellObj.put("color", color);
				}
				

				colsArray.add(cellObj);
			}
			rowsArray.add(colsArray);
		}
		
		contentObj.put("gridOptions", gridOptions);
		
		return contentObj;
	}

	
	/**
	 * Turns search records into display rows. For each record, it builds a full and a shortened
	 * HTML string of bracketed column names and HTML-encoded values, passed through the search
	 * manager's filter-term update and optional per-column links. It adds the date, log, host,
	 * applications and zoom link. The built strings are cached on the record's UI data and reused
	 * on later calls, and the short form is shown for long records that are collapsed.
	 */
	public static JSONObject getGadgetContentEventsJson(WidgetDataRequest request,
			WidgetDataResponse widgetDataResponse, WidgetRecordsDataResult recordsDataResult, PortalGadget gadget) {

		String baseDirectory = request.getParam("baseDirectory");
		if (baseDirectory == null) {
			baseDirectory = "";
		}

		recordsDataResult.setBaseDirectory(baseDirectory);

		JSONObject contentObj = new JSONObject();
		
		updateExternalContentJson(gadget, contentObj);
		
		JSONObject gridOptions = new JSONObject();

		// Character limits (defaults 500 and 100): an event over the first limit is long, and in a
		// long event a column over the second is cut with SearchViewHelper.getShortColumn. A
		// negative event limit skips counting, so a rebuilt record is never marked long.
		int MAX_CHARS_PER_EVENT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerEvent", 500);
		int MAX_CHARS_PER_COLUMN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerColumn", 100);


		List<UISearchDataModelEventWrapper> searchResultEventWrappers = recordsDataResult == null ? null
				: recordsDataResult.getSearchResultEventWrappers();

		SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();

		boolean dashboardAnalysisActive = false; 
		boolean allowColumnLink = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.ui.events.allowColumnLink", true);

		String windowWidth = request.getParam("windowWidth");
		int recordCellWidth = -1;
		if(windowWidth!=null && windowWidth.length()>0){
			try {
				
				int windowWidthInt = (int) Double.parseDouble(windowWidth);
				if (windowWidthInt > 0) {
					recordCellWidth = windowWidthInt;
				}
			} catch (Exception e) {
			}
		}
		
		SearchDataModelRecordEvent event = null;
		SearchResultRecord searchResultRecord = null;

		String rowClassName = null;
		String rowId = null;

		String zoomIntoLogLink = null;
		SearchManager searchManager = null;
		FilterManager filterManager = null;

		GridValueWrapper linkWrapper;
		// Optional set of lower-case column names; when non-empty, only columns whose lower-cased
		// name is in it are shown.
		HashSet columnsSet = recordsDataResult.getColumnsSet();
		
		
		JSONArray rowsArray = new JSONArray();
		boolean recordIsLong = false;
		boolean recordIsCollapsed = false;
		for (int i = 0; i < searchResultEventWrappers.size(); i++) {
			searchManager = null;
			// Every event must be a SearchDataModelRecordEvent; entries without a result or a
			// record are skipped and add no row.
			event = (SearchDataModelRecordEvent) searchResultEventWrappers.get(i).getEvent();
			searchResultRecord = event.getRecResult();

			if (searchResultRecord != null) {
				// rowId, e.g. mainTableRow_3, seeds the span ids d_mainTableRow_3_<column> in the
				// built HTML.
				rowId = "mainTableRow_" + i;
				if (i % 2 == 0) {
					rowClassName = "WIDGETS_PORTAL_RECORDS_LIST_COLORED_ROW";
				} else {
					rowClassName = "WIDGETS_PORTAL_RECORDS_LIST_REGULAR_ROW";
				}

				String logId = searchResultRecord.getLogId();
				zalmerio.eye.data.Record record = searchResultRecord.getRecord();
				if (record != null) {
					searchResultRecord.getDataReference();

					String recordDisplayHtml = null;
					String recordDisplayHtmlShort = null;
					String recordDateStr = null;

					StringBuffer recordDisplayHtmlBuffer = null;
					StringBuffer recordDisplayHtmlShortBuffer = null;

					String recordStyleClasue = "";
					// With no cached HTML, fresh buffers are filled below; otherwise the cached
					// full, short and date strings are used as they are.
					if (searchResultRecord.getUiData().getRecordDisplayHtml() == null) {

						recordDisplayHtmlBuffer = new StringBuffer();
						recordDisplayHtmlShortBuffer = new StringBuffer();
						recordDateStr = "";
					} else {
						recordDisplayHtml = searchResultRecord.getUiData().getRecordDisplayHtml();
						recordDisplayHtmlShort = searchResultRecord.getUiData().getRecordDisplayHtmlShort();
						recordDateStr = searchResultRecord.getUiData().getRecordsDateStr();
					}

					// Without log info the log and host stay "", applications stays "", and there
					// is no mask, so no column HTML is built.
					SearchResultLogInfo logInfo = recordsDataResult.getLogInfo(logId);
					String logName = "";
					String hostName = "";
					String applications = "";
					String riskText = "";

					RecordMask recordMask = null;
					CustomizationManager customizationManager = null;
					String searchString = "";

					int numberOfColumns = -1;

					if (logInfo != null) {
						logName = logInfo.getLogName();
						if(logName==null)
							logName = "";
						
						hostName = logInfo.getAccountHostName();
						if(hostName==null)
							hostName = "";
						
						applications = logInfo.getApplicationNamesStr();
						if(applications == null || applications.length()==0)
							applications = "None";
						
						searchManager = logInfo.getSearchManager();
						filterManager = logInfo.getFilterManager();

						recordMask = logInfo.getRecordMask();
						try {
							// The mask is deep-cloned before its columns are adjusted to the
							// user's time zone below, so the log info's own mask is not changed; a
							// clone failure is logged.
							if (recordMask != null)
								recordMask = recordMask.deepClone();
						}
						catch (CloneNotSupportedException e) {
							log.error("Failed to clone recordMask " + recordMask, e);
						}

						customizationManager = logInfo.getCustomizationManager();
						searchString = logInfo.getSearchString();

						// A count of -1 (no mask) skips building any column HTML and leaves the
						// full and short strings empty.
						numberOfColumns = recordMask != null ? recordMask.getCulomnsNumber() : -1;

						String timeZoneId = null;

						UserContext uiUserContext = request.getUiUserContext();
						if (uiUserContext != null)
							timeZoneId = uiUserContext.getTimeZoneId();

						if (recordMask != null && timeZoneId != null && timeZoneId.length() > 0) {
							MaskColumn[] columns = recordMask.getMaskColumns();
							if (columns != null && columns.length > 0) {
								for (int j = 0; j < columns.length; j++) {
									columns[j].updateByTimeZone(timeZoneId);
								}
							}
						}
					}
					riskText = "";
					
					// Starts from the cached long and collapsed flags; a rebuild below replaces
					// the long flag with a fresh count.
					recordIsLong = searchResultRecord.getUiData().isLongRecord();
					recordIsCollapsed = searchResultRecord.getUiData().isCollapsed();
					
					
					linkWrapper = event.getLinkWrapper();
					if(linkWrapper!=null)
						linkWrapper.setBaseDirectory(baseDirectory);
					// The zoom link HTML comes from the event's record-level wrapper and is ""
					// without zoom permission.
					zoomIntoLogLink = request.isAllowZoom() ? GridValueWrapper.getGridCellText(linkWrapper, request.getGadgetType()) : "";
					
					if (recordDisplayHtml == null) {
						String dateStr = "";

						
						if (numberOfColumns > -1) {
							
							int dateColumnIndex = -1;
							if (recordMask != null) {
								if (recordMask.getDateColumnIndex() != -1) {
									dateColumnIndex = recordMask.getDateColumnIndex();

									Object obj = null;
									// Special type mask 2 is the record rendered as "Unparsed
									// Record" below; its date comes from its first date value
									// instead of the mask's date column.
									if (record.getSpecialTypeMask() == 2) {
										int unparsedRecordDateColumnIndex = record.getIndexOfFirstDateValue();
										if (unparsedRecordDateColumnIndex != -1) {
											obj = record.getFieldAt(unparsedRecordDateColumnIndex);
										}
									} else {
										obj = record.getFieldAt(dateColumnIndex);
									}

									// Only a Date produces a date string. It is formatted by the
									// mask's date column and, when both managers exist, goes
									// through updateFilterTermStr with extra spaces removed.
									if (obj instanceof Date) {
										String value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);

										dateStr = value;

										if (searchManager != null && filterManager != null) {
											dateStr = searchManager.updateFilterTermStr(filterManager, searchManager,
													dateStr, dateColumnIndex);

											if (dateStr != null) {
												dateStr = searchManager.removeExtraSpaces(dateStr);
											}
										}
									}
								}
							}

							if (record.getSpecialTypeMask() == 2) {

								boolean shouldTruncateEvent = false;
								String columnValue = "";
								int charsInColumn = 0;
								if (MAX_CHARS_PER_EVENT > -1) {
									int numberOfCharsInEvent = 0;
									int numberOfCharsInColumn = 0;

									// All fields are concatenated with no separator into one
									// value. Dates are formatted by the mask's date column, and a
									// field whose formatting throws falls back to toString.
									Object[] fields = record.getAllFields();

									for (int j = 0; j < fields.length; j++) {
										Object obj = fields[j];
										String value = "";
										if (obj != null) {
											try {
												if (obj instanceof Date) {
													value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);
												} else {
													value = SearchUtil.getColumnValue(recordMask, j, obj);
												}
											} catch (Exception e) {
												value = obj.toString();
											}
										}

										if (value != null)
											columnValue += value;
									}

									String valueForCharsCount = columnValue;

									// Adds each space-separated piece with its space, so the count
									// ends equal to the string length, e.g. "ab cd" counts 3 and
									// then 2 for a total of 5.
									int indexOfSpace = -1;
									while ((indexOfSpace = valueForCharsCount.indexOf(" ")) != -1) {
										numberOfCharsInColumn += indexOfSpace + 1;
										numberOfCharsInEvent += indexOfSpace + 1;
										valueForCharsCount = valueForCharsCount.substring(indexOfSpace + 1);
									}

									if (valueForCharsCount.length() > 0) {
										numberOfCharsInColumn += valueForCharsCount.length();
										numberOfCharsInEvent += valueForCharsCount.length();
									}

									charsInColumn = numberOfCharsInColumn;

									// Long only when the count exceeds the limit, e.g. 501
									// characters against the default 500.
									if (numberOfCharsInEvent > MAX_CHARS_PER_EVENT)
										shouldTruncateEvent = true;

								}

								recordIsLong = shouldTruncateEvent;

								String name = "Unparsed Record";
								recordDisplayHtmlBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
								recordDisplayHtmlShortBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");

								
								
								// Encoding comes before newlines become <br/>, so the inserted
								// tags stay unescaped. The short form is cut by encoded length, so
								// a value with < or & can exceed the column limit sooner than its
								// raw count suggests.
								columnValue = WebUtil.doHTMLEncoding(columnValue);
								columnValue = ZalmerioUtil.replaceAll(columnValue, "\n", "<br/>");
								
								
								String shortColumnValue = columnValue;
								if (shouldTruncateEvent) {
									int numberOfCharsInColumn = shortColumnValue.length();
									if (numberOfCharsInColumn > MAX_CHARS_PER_COLUMN) {
										shortColumnValue = SearchViewHelper.getShortColumn(shortColumnValue);
									}
								}

								// Unparsed content goes into a single span whose column index is
								// 0.
								recordDisplayHtmlBuffer.append(" <span id=\"d_" + rowId + "_" + "0" + "\">").append(columnValue).append("</span>");
								recordDisplayHtmlShortBuffer.append(" <span id=\"d_" + rowId + "_" + "0" + "\">").append(shortColumnValue).append("</span>");
								

							} else {

								boolean shouldTruncateEvent = false;
								// Per-column character counts indexed by mask column; skipped
								// columns keep 0.
								int[] charsInColumn = new int[numberOfColumns];
								if (MAX_CHARS_PER_EVENT > -1) {
									int numberOfCharsInEvent = 0;
									int numberOfCharsInColumn;

									int columnIndex;
									for (int j = 0; j < numberOfColumns; j++) {
										columnIndex = -1;
										// A column is counted only without a customization manager
										// or when it maps to a customized column (not -1). Empty
										// values and dates are not counted.
										if (customizationManager == null
												|| (columnIndex = customizationManager.getCustomizedColFromIndex(j)) != -1) {
											numberOfCharsInColumn = 0;

											Object obj = record.getFieldAt(j);
											String value = obj == null ? "" : SearchUtil.getColumnValue(recordMask, j, obj);
											if (value.equals("") || obj instanceof Date)
												continue;

											int indexOfSpace = -1;
											while ((indexOfSpace = value.indexOf(" ")) != -1) {
												numberOfCharsInColumn += indexOfSpace + 1;
												numberOfCharsInEvent += indexOfSpace + 1;
												value = value.substring(indexOfSpace + 1);
											}

											if (value.length() > 0) {
												numberOfCharsInColumn += value.length();
												numberOfCharsInEvent += value.length();
											}

											charsInColumn[j] = numberOfCharsInColumn;
										}

									}

									if (numberOfCharsInEvent > MAX_CHARS_PER_EVENT)
										shouldTruncateEvent = true;
								}

								recordIsLong = shouldTruncateEvent;
								recordStyleClasue = "";
								
								String color = "";
								if (customizationManager != null) {
									Object[] fields = record.getAllFields();
									// The record color from customization, when there is one,
									// styles every span of the record and is added to each column
									// link below.
									color = customizationManager.getColorForRecord(fields, true);
									if (color != null) {
										recordStyleClasue = "style=\"color:#" + color + "\"";
									}
								}

								for (int j = 0; j < numberOfColumns; j++) {
									int columnIndex = -1;
									if (customizationManager == null || 
												(columnIndex = customizationManager.getCustomizedColFromIndex(j)) != -1) {

										// The date column is left out of the text because the date
										// is returned separately as eventDate.
										if (dateColumnIndex != -1 && j == dateColumnIndex)
											continue; // don't add date column
										Object obj = record.getFieldAt(j);
										String value = obj == null ? "" : SearchUtil.getColumnValue(recordMask, j, obj);
										String shortValue = null;
										
										String name = "";
										if (recordMask != null) {
											name = SearchUtil.getColumnName(recordMask, j);
										}
										
										// The column filter compares lower-cased names; without a
										// mask the name is "", so every column is filtered out
										// whenever the set is non-empty.
										if (columnsSet != null && columnsSet.size()>0 && !columnsSet.contains(name.toLowerCase())){
											continue;
										}

										if (recordDisplayHtmlBuffer.length() > 0) {
											recordDisplayHtmlBuffer.append(" ");
										}
										
										if(recordDisplayHtmlShortBuffer.length()>0){
											recordDisplayHtmlShortBuffer.append(" ");
										}

										

										if (name != null && name.length() > 0) {
											recordDisplayHtmlBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
											recordDisplayHtmlShortBuffer.append("<span class=\"" + "WIDGETS_PORTAL_RECORDS_LIST_GADGET_RECORD_TEXT_COLUMN_NAME" + "\"><nobr>[" + name + "]</nobr></span>");
										}

										
										// Encode, then convert newlines, then apply
										// updateFilterTermStr, so whatever that call inserts is
										// not encoded again.
										value = WebUtil.doHTMLEncoding(value);
										value = ZalmerioUtil.replaceAll(value, "\n", "<br/>");
										
										if (searchManager != null && filterManager != null) {
											value = searchManager.updateFilterTermStr(filterManager, searchManager, value,
													j);
										}

										shortValue = value;
										// Cut only in a long event and only for columns whose raw
										// count exceeds the column limit, e.g. a 150-character
										// column in a 600-character event with the defaults.
										if (shouldTruncateEvent) {
											int numberOfCharsInColumn = charsInColumn[j];
											if (numberOfCharsInColumn > MAX_CHARS_PER_COLUMN)
												shortValue = SearchViewHelper.getShortColumn(shortValue);
										}

										// With widget.ui.events.allowColumnLink (default true) and
										// zoom permission, the column's link wrapper renders both
										// forms. The wrapper is reused, so its value is set before
										// each render. The color gains a leading # here, and that
										// change carries into later columns.
										if (allowColumnLink && request.isAllowZoom()) {
											linkWrapper = event.getLinkWrapperAt(j);
											if(linkWrapper!=null){
												if(baseDirectory!=null)
													linkWrapper.setBaseDirectory(baseDirectory);
												
												if(color!=null && color.length()>0){
													if(!color.startsWith("#")){
														color = "#" + color;
													}
													
													linkWrapper.addStyle("color", color);
												}
												
												linkWrapper.setValue(value);
												value = GridValueWrapper.getGridCellText(linkWrapper);
												linkWrapper.setValue(shortValue);
												shortValue = GridValueWrapper.getGridCellText(linkWrapper);
											}
										}
										
										recordDisplayHtmlBuffer.append(" <span id=\"d_" + rowId + "_" + j + "\" " + recordStyleClasue + ">").
											append(value).append("</span>");
										recordDisplayHtmlShortBuffer.append(" <span id=\"d_" + rowId + "_" + j + "\" " + recordStyleClasue + ">").
										append(shortValue).append("</span>");
										
									}
								}
							}
						}

						
						recordDisplayHtml = recordDisplayHtmlBuffer.toString();
						recordDisplayHtmlShort = recordDisplayHtmlShortBuffer.toString();
						recordDateStr = dateStr;

						// Cached on the record's UI data, so the next call takes the cached branch
						// at the top and skips this build.
						searchResultRecord.getUiData().setRecordDisplayHtml(recordDisplayHtml);
						searchResultRecord.getUiData().setRecordDisplayHtmlShort(recordDisplayHtmlShort);
						searchResultRecord.getUiData().setRecordsDateStr(recordDateStr);
						searchResultRecord.getUiData().setLongRecord(recordIsLong);
					}

					// The short form is shown only for a long record that is collapsed; showLong
					// tells the client which string to display.
					boolean showShort = recordIsLong && recordIsCollapsed;
					
					
					JSONObject rowObj = new JSONObject();
					rowObj.put("eventDisplayHtml", recordDisplayHtml);
					rowObj.put("eventDisplayHtmlShort", recordDisplayHtmlShort);
					rowObj.put("showLong", !showShort);
					rowObj.put("eventDate", recordDateStr);
					rowObj.put("eventLog", logName);
					rowObj.put("eventApplications", applications);
					rowObj.put("eventHost", hostName);
					rowObj.put("zoomIntoLogLink", zoomIntoLogLink);
					
					rowsArray.add(rowObj);
				}
			}
		}

		gridOptions.put("data", rowsArray);
		contentObj.put("gridOptions", gridOptions);
		
		return contentObj;
	}

	
	/**
	 * Builds one row per transaction with a graph image URL, start time, duration, average
	 * duration and a colored percent delta. Image size follows the window width and the node count
	 * of the first transaction. The first images are written to file during the call (20 by
	 * default), and the rest are written on a background thread. wroteImage tells the client which
	 * images already exist.
	 */
	public static JSONObject getGadgetContentTransactionsJson(WidgetDataRequest request,
			WidgetDataResponse widgetDataResponse, WidgetTransactionsDataResult transactionsModel, PortalGadget gadget) {
		
		String baseDirectory = request.getParam("baseDirectory");
		if (baseDirectory == null) {
			baseDirectory = "";
		}

		transactionsModel.setBaseDirectory(baseDirectory);

		JSONObject contentObj = new JSONObject();
		
		updateExternalContentJson(gadget, contentObj);
		
		JSONObject gridOptions = new JSONObject();

		String windowWidthStr = request.getParam("windowWidth");
		int windowWidth = -1;
		int width = 700;
		// Height per line is 40 px when the request names a gadget and 75 px otherwise.
		int height = (request.getGadgetId()!=null && request.getGadgetId().length()>0) ? 40 : 75;
		if(windowWidthStr!=null){
			try {
				windowWidth = (int)Double.parseDouble(windowWidthStr);
				// Image width is the window width minus 260, e.g. 1200 gives 940; a missing or
				// non-numeric width keeps 700.
				width = windowWidth - 260;
			} catch (Exception e) {
			}
		}
		int transactionImageWidth = width;
		int transactionImageHeight = height;
		
		int maxVertexPerLine0 = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.widget.wide.maxVertexPerLine", 8);
		
		if(transactionImageWidth>550 && transactionImageWidth<700){
			maxVertexPerLine0 = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.widget.narrow.maxVertexPerLine", 4);
		}
		else if(transactionImageWidth<=550){
			maxVertexPerLine0 = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.widget.homepage.narrow.maxVertexPerLine", 3);
		}

		int maxVertexPerLine = maxVertexPerLine0;
		
		int maxVertexWidthPx = 90;
		
		// Vertices per line come from the image width in 90 px steps, e.g. 940 / 90 = 10 and 700 /
		// 90 = 7, with a floor of 2 for narrow or negative widths.
		int maxVertexPerLine2 = transactionImageWidth/maxVertexWidthPx;
		
		maxVertexPerLine = maxVertexPerLine2;
		
		if(maxVertexPerLine<=1)
			maxVertexPerLine = 2;
		
		int numberOfLines = -1;

		String suffix = "";
		List<UISearchDataModelEventWrapper> transactionEventWrappers = transactionsModel.getTransactionEventWrappers();
		
		SearchDataModelTransactionEvent transactionEvent = null;
		SearchDataModelTransactionsMeta meta = null;
		HashMap nodeNamesColorsMap = null;
		
		
		JSONArray rowsArray = new JSONArray();
		int MAX_NUMBER_OF_IAMGES_TO_RENDER = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.widget.narrow.maxImagesToRender", 20);
		
		final ArrayList imagesToGenerate = new ArrayList();
		for (int i = 0; i < transactionEventWrappers.size(); i++) {
			transactionEvent = (SearchDataModelTransactionEvent) transactionEventWrappers.get(i).getEvent();
			meta = (SearchDataModelTransactionsMeta) transactionEvent.getMeta();
			nodeNamesColorsMap = SearchViewHelper.createNodeNamesColorsMap(meta);

			transactionEvent.getUiData();

			// The line count is taken from the first transaction and reused for all rows: 1 +
			// nodes / per-line, e.g. 10 nodes at 7 per line gives 2 lines and doubles the image
			// height.
			if (numberOfLines == -1 && maxVertexPerLine > 0) {
				List nodesMetas = meta.getNodesMetaList();
				if (nodesMetas != null)
					numberOfLines = 1 + nodesMetas.size() / maxVertexPerLine;
				else
					numberOfLines = 1;
				
				
				transactionImageHeight *= numberOfLines;
			}

			double averageTime = meta.getAverageTime();

			String dateStr = DateUtil.transformDateToString(new Date(transactionEvent.getStartTime()));

			// Control characters other than line feed are removed from the date string.
			dateStr = dateStr.replaceAll("[\\x00-\\x09\\x0B-\\x1F\\x7F]", "");

			long duration = transactionEvent.getTransactionTime();
			String durationStr = "";
			// A duration of -1 means unknown and is shown as "N/A".
			if (duration == -1)
				durationStr = "N/A";
			else
				durationStr = DateUtil.formatTime(duration);

			
			// The delta is a truncated percent of the rounded average, e.g. 1500 against 1000
			// gives +50% in red and 800 gives -20% in green; 0% shows no sign and is green.
			long roundedAverage = Math.round(averageTime);
			long delta = Math.abs(duration - roundedAverage);
			int percentage = (int) (((double) delta) / roundedAverage * 100);
			
			String symbol = (duration > averageTime) ? "+" : "-";
			if (percentage == 0)
				symbol = "";
			
			String durationAverageStr =  DateUtil.formatTime(roundedAverage);
			String durationAverageDeltaStr =  symbol+percentage+"%";
			String durationAverageDeltaColor =  (duration > averageTime) ? "red" : "green";
			if (percentage == 0)
				durationAverageDeltaColor =  "green";

			SearchTransactionRequest searchTransactionRequest = new SearchTransactionRequest(transactionEvent, nodeNamesColorsMap); 
			// Written now when the index is below the limit or the limit is -1, e.g. with 25
			// transactions and the default 20, indexes 20 to 24 are queued.
			boolean doWriteImageToFile = (MAX_NUMBER_OF_IAMGES_TO_RENDER==-1 || i<MAX_NUMBER_OF_IAMGES_TO_RENDER) ? true : false;
			
			searchTransactionRequest.setDoWriteImageToFile(doWriteImageToFile);
			searchTransactionRequest.setImageNameSuffix("transactionGadgetImage");
			
			String backgroundColor = request.getParam("backgroundColor");
			if(backgroundColor==null || backgroundColor.length()==0)
				backgroundColor = "#FFFFFF";
			
			// The descriptor carries the image URL for the row whether or not its file has been
			// written yet.
			JGraphImageDescriptor imageDescriptor = SearchViewHelper.getJGraphImageDescriptor(searchTransactionRequest, false, transactionImageWidth, transactionImageHeight, backgroundColor, maxVertexPerLine);
			if(!doWriteImageToFile){
				imagesToGenerate.add(imageDescriptor);
			}
			
			String imageSrc = "";
			// A leading slash is dropped before prefixing the base directory, e.g. base "app/"
			// with "/img/a.png" gives "app/img/a.png".
			if(imageDescriptor.getImageGraphURL().startsWith("/")){
				imageSrc = baseDirectory + imageDescriptor.getImageGraphURL().substring(1);
			}
			else{
				imageSrc = baseDirectory + imageDescriptor.getImageGraphURL();
			}
			
			String imageMapStr = "";
            
            String imageStyle = "";
            String imageLocation = "";

            
            String generalClassStr = "WIDGETS_PORTAL_TRANSACTIONS_TABLE_GENERAL_CELL";
            String actionsClassStr = "WIDGETS_PORTAL_TRANSACTIONS_TABLE_ROW_ACTIONS_CELL";
            
            JSONObject rowObj = new JSONObject();
			rowObj.put("imageSrc", imageSrc);
			rowObj.put("wroteImage", doWriteImageToFile);
			rowObj.put("transactionTime", dateStr);
			rowObj.put("durationAverage", durationAverageStr);
			rowObj.put("duration", durationStr);
			rowObj.put("durationAverageDeltaColor", durationAverageDeltaColor);
			
			rowsArray.add(rowObj);
			
		}
		
		//non-blocked write images to file
		if(imagesToGenerate.size()>0){
			// Queued images are written on a new thread so the response does not wait for them;
			// the final list is not changed after the loop, so the thread reads it without
			// locking.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					JGraphImageDescriptor imageDescriptor;
					JGraphImage image;
					for (int i = 0; i < imagesToGenerate.size(); i++) {
						imageDescriptor = (JGraphImageDescriptor)imagesToGenerate.get(i);
						image = imageDescriptor.getJgraphImage();
						image.writeImageToFile(imageDescriptor);
					}
				}
			}).start();
		}

		gridOptions.put("data", rowsArray);
		contentObj.put("gridOptions", gridOptions);
		
		// With no transactions the count stays -1 and is reported as 1.
		if(numberOfLines<=0)
			numberOfLines = 1;
		contentObj.put("linesPerTransaction", numberOfLines);
		
		return contentObj;
	}

	
	/**
	 * Parses the model's JSON text and merges it into the content object after the spec prefs.
	 * Returns null for null or empty text; text that fails to parse or is not a JSON object is
	 * logged and rethrown as IllegalArgumentException.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static JSONObject getGadgetContentGeneralJson(WidgetDataRequest request, WidgetDataResponse widgetDataResponse, SimpleDataModel model, PortalGadget gadget) throws Exception {
		
		JSONObject contentObj = new JSONObject();
		
		updateExternalContentJson(gadget, contentObj);
		
		ObjectMapper mapper = new ObjectMapper();
		
		String str  = model.getJson();
		try {
			if(str==null || str.length()<=0){
				return null;
			}

			
			JSONParser parser = new JSONParser();
			JSONObject result = (JSONObject)parser.parse(str);
			if(result!=null)
				ZalmerioUtil.mergeJson(contentObj, result);
			
		} catch (Exception e) {
			 log.error("Failed to convert General View to json " + str, e);
			 throw new IllegalArgumentException("General Json is not valid ");
		}
		
		return contentObj;
	}
	
	
	
	
	/**
	 * Merges the JSON of a view built from the model's view builder into the content object.
	 * Without a builder, a view or view JSON, only the spec prefs are returned.
	 */
	public static JSONObject getGadgetContentGeneralJson(WidgetDataRequest request, WidgetDataResponse widgetDataResponse, ZalmeRioDataModel model, PortalGadget gadget){
		JSONObject contentObj = new JSONObject();
		
		updateExternalContentJson(gadget, contentObj);
		
		ObjectMapper mapper = new ObjectMapper();
		
		ZalmeRioGeneralViewBuilder builder = model.createViewBuilder();
		if(builder!=null){
			ZalmeRioGeneralViewQuery query = new ZalmeRioGeneralViewQuery();
			ZalmeRioGeneralView view = builder.createView(query);
			
			if(view!=null && view.getJson()!=null){
				ZalmerioUtil.mergeJson(contentObj, view.getJson());
			}
		}
		
		return contentObj;
	}
	

	/**
	 * Creates a gadget's export image from handler data. It resolves the gadget through its parent
	 * dashboard, then sends a chart model through generateChartView to the gadget's image file
	 * path, or renders any other data object as HTML and converts that to an image. A failed
	 * response, or a dashboard or gadget that cannot be found, produces nothing.
	 */
	public static void generateGadgetImage(WidgetDataHandler widgetDataHandler, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult, String gadgetId, boolean isExportToPdf){
		
		WidgetDataResponse widgetDataResponse = widgetDataHandler.createWidgetDataResponse(widgetDataHandlerRequest, uiDataResult);
		if(widgetDataResponse!=null && widgetDataResponse.getStatus()==0 && widgetDataResponse.getDataObject()!=null){
			WidgetsView dashboard = null;
			String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(gadgetId);
			// The helper must return exactly two entries, app id then dashboard id; any other
			// result leaves the dashboard null.
			if(appAndDashboardId!=null && appAndDashboardId.length==2){
				String dashboardId = appAndDashboardId[1];
				dashboard = AppsManager.getInstance().getDashboard(dashboardId);
			}
			
			if(dashboard!=null){
				PortalGadget gadget = dashboard.getGadgetById(gadgetId);
				if(gadget!=null){
					HashMap<String, Integer> gadgetToWidth = getGadgetToWidth(dashboard);
					
					String baseUrl = WebUtil.getBaseURL(true);
					Object widgetDataObj = widgetDataResponse.getDataObject();
					if(widgetDataObj instanceof ZalmeRioChartModel){
						String imageFilePath = PortalGadget.getGadgetImageFilePath(widgetDataHandlerRequest, gadgetId);
						
						ZalmeRioChartModel chartModel = (ZalmeRioChartModel)widgetDataObj;
						generateChartView(widgetDataResponse, chartModel, baseUrl, gadgetToWidth, gadget, imageFilePath);
					}
					else{
						generateNonChartGadgetImage(widgetDataHandler, widgetDataHandlerRequest, gadgetToWidth, gadget, widgetDataObj, baseUrl, isExportToPdf);
					}
				}
			}
		}
	}

	/**
	 * Renders a chart model to an image view for export at a height of 310. The view type is
	 * "jsImage" when JS rendering is available and the gadget type and model allow it. It is
	 * "jsGoogleMapImage" for a GeoIP model of map type "googlemap", and "image" otherwise. When a
	 * JS image builder returns null, the plain image builder is tried once.
	 */
	public static ZalmeRioChartView generateChartView(WidgetDataResponse widgetDataResponse, ZalmeRioChartModel chartModel, String baseUrl, HashMap<String, Integer> gadgetToWidth, PortalGadget gadget, String imageFilePath){
		
		ZalmeRioChartView chartView = null;

		chartModel.setBaseDirectory(baseUrl);
		ZalmeRioChartImageQuery imageQuery = new ZalmeRioChartImageQuery(chartModel);
		imageQuery.setHeight(330);
		
		int imageWidth = -1;
		if(gadgetToWidth!=null){
			Integer imageWidthInteger = gadgetToWidth.get(gadget.getId());
			if(imageWidthInteger!=null)
				imageWidth = imageWidthInteger;
		}
		
		int pageWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.pageWidth", 800);
		if(imageWidth==-1)
			imageWidth = pageWidth;
		else
			imageWidth = (int)((double)imageWidth / 100 * pageWidth);
		imageQuery.setWidth(imageWidth);
		imageQuery.setHeight(310);
		
		String chartViewType = "image";
		boolean jsImageAvailable = WidgetsViewHelper.jsImageAvailable();
		// MapChartModel instances never take the jsImage path.
		if(jsImageAvailable && canBeExportedToJsImage(gadget.getGadgetType())
				&& !(chartModel instanceof MapChartModel)
				){
			
			chartViewType = "jsImage";
			
			
			if(widgetDataResponse.getXAxisLabelsFormatter()!=null)
				imageQuery.setxAxisLabelsFormatter(widgetDataResponse.getXAxisLabelsFormatter());
			
			imageQuery.setyAxisAllowDecimals(widgetDataResponse.isyAxisAllowDecimals());
			imageQuery.setAdjustTimestampsToGMT(true);
			boolean limitLabelLength = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.chart.limitLabelLength", true);
			imageQuery.setLimitLabelLength(limitLabelLength);
			
			int defaultMarginTop = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginTop", 20);
			// Pie models with no margin yet (-1) get top and bottom margins of 20 unless the
			// matching widget.charts.pie property is -1.
			if(defaultMarginTop!=-1){
				if(imageQuery.getMarginTop()==-1){
					if(imageQuery.getChartModel() instanceof PieChartModel){
						imageQuery.setMarginTop(20);
					}
				}
			}

			int defaultMarginBottom = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.pie.marginBottom", 20);
			if(defaultMarginBottom!=-1){
				if(imageQuery.getMarginBottom()==-1){
					if(imageQuery.getChartModel() instanceof PieChartModel){
						imageQuery.setMarginBottom(20);
					}
				}
			}
		}
		else if(jsImageAvailable 
					&& (chartModel instanceof SearchTableGeoIPChartModel)
					){
			
			//Google map charts only
			SearchTableGeoIPChartModel mapModel = (SearchTableGeoIPChartModel)chartModel;
			if(mapModel.getMapChartType()!=null && mapModel.getMapChartType().equalsIgnoreCase("googlemap")){
				
				chartViewType = "jsGoogleMapImage";
				imageQuery.setyAxisAllowDecimals(widgetDataResponse.isyAxisAllowDecimals());
				imageQuery.setAdjustTimestampsToGMT(true);
				boolean limitLabelLength = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.chart.limitLabelLength", true);
				imageQuery.setLimitLabelLength(limitLabelLength);
				
				// When rendering to a gadget image file, this map type returns null unless
				// widget.chart.googlemap.generateGadgetImage is true (default false).
				if(imageFilePath!=null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widget.chart.googlemap.generateGadgetImage", false) == false)
					return null;
			}
		}
		imageQuery.setChartViewType(chartViewType);
		
		if(imageFilePath!=null)
			imageQuery.setImageFilePath(imageFilePath);
		
		//provide final gadget uiprefs as json
		updateExternalChartJson(gadget, imageQuery);
		
		
		// The factory picks the builder by view type; if the JS image builder returns no view, the
		// type is switched to "image" and built again.
		ZalmeRioChartBuilder builder = ZalmeRioChartBuilderFactory.createChartBuilder(imageQuery.getChartViewType());
		if(builder!=null){
			chartView = builder.createChartView(imageQuery);

			if(chartView==null && (builder instanceof JSImageZalmeRioChartBuilder)){
				chartViewType = "image";
				imageQuery.setChartViewType(chartViewType);
				builder = ZalmeRioChartBuilderFactory.createChartBuilder(imageQuery.getChartViewType());
				if(builder!=null)
					chartView = builder.createChartView(imageQuery);
			}
		}
		return chartView;
	}

	
	/**
	 * Non chart gadgets are HTML based. We generate HTML and render it to an image file
	 */
	public static void generateNonChartGadgetImage(WidgetDataHandler widgetDataHandler, WidgetDataHandlerRequest widgetDataHandlerRequest, HashMap<String, Integer> gadgetToWidth, PortalGadget gadget, Object widgetDataObj, String baseUrl, boolean isExportToPdf){
		// Writes the HTML to htmlForPDF/<gadgetId>.html under the temp path, then converts it into
		// the gadget's image file. The file name is the gadget id, so repeated exports of one
		// gadget reuse the same HTML path. Failures are logged and leave no image.
		String gadgetHTML = getNonChartGadgetFullHTML(widgetDataHandler, widgetDataHandlerRequest, gadgetToWidth, gadget, widgetDataObj, baseUrl, isExportToPdf);
		if(gadgetHTML!=null){
			File htmlFileFolder = new File(Configuration.ZALMERIO_TEMP_PATH + "htmlForPDF/");
			try {
				if(htmlFileFolder.exists() || htmlFileFolder.mkdirs()){
					File htmlFile = new File(htmlFileFolder, gadget.getId()+".html");
					FileUtil.writeMessageToFile(htmlFile, gadgetHTML);
					if(htmlFile.exists()){
						String imageFilePath = PortalGadget.getGadgetImageFilePath(widgetDataHandlerRequest, gadget.getId());
						File imageFile = new File(imageFilePath);
						HTMLUtil.generateImageFileFromHTML(true, htmlFile.getAbsolutePath(), imageFile.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				log.error("Failed to generate non-chart gadget image", e);
			}
		}
		
	}
	
	
	
	/**
	 * Builds the full export HTML of a dashboard. The page has dashboardpdf.css plus any dashboard
	 * export CSS, and a header with app name, dashboard name, description and active filters. For
	 * PDF, pinned and column gadgets that have a data request are listed in one flow, with
	 * container sub-gadgets flattened. Otherwise pinned gadgets sit above a table with one cell
	 * per column. Chart images come from the export-charts string, which is read from its temp
	 * file when it carries the "FILE:" prefix.
	 */
	public static String getDashboardFullHTML(String baseUrl, AppDeploy appDeploy, WidgetsView dashboard, String dashboardDesc, HashMap<String, WidgetDataRequest> widgetDataRequests, String exportChartsFileNames, WidgetDataFilter dataFilter, boolean isExportToPdf, String externalParams){
		
		StringBuffer buffer = new StringBuffer();
		
		// Declares nbsp as &#160; for XML processing, where that entity is not predefined; the
		// HTML doctype follows.
		if(isExportToPdf){
			buffer.append("<!DOCTYPE dashboardExportToPdf [ ");
			buffer.append("<!ENTITY nbsp \"&#160;\"> ");
			buffer.append("]>");
		}
		buffer.append("<!DOCTYPE html>");
		buffer.append("<html>");
		

		JSONObject externalParamsObj = null;
		// Strings of two characters or fewer, such as "{}", are ignored; a parse error is logged
		// and leaves no external params.
		if(externalParams!=null && externalParams.trim().length()>2){
			try {
				JSONParser parser = new JSONParser();
				externalParamsObj = (JSONObject)parser.parse(externalParams);
			} catch (Exception e) {
				log.error("Failed to parse embeded gadgets = " + externalParams);
			}
		}
		
		if(dashboard==null){
			buffer.append("Dashboard to export is missing");
		}
		else{
			JSONObject dashboardObj = dashboard.toJsonObject(null);
			
			if(dashboardObj==null){
				buffer.append("Cannot export dashboard");
			}
			else{
				HashMap<String, String> exportChartsFileNamesMap = null;
				if(exportChartsFileNames!=null && exportChartsFileNames.length()>0){
					if(exportChartsFileNames.startsWith(EXPORT_CHARTS_FILE_NAME_PREFIX)){
						exportChartsFileNames = readExportChartsFile(exportChartsFileNames);
					}
					
					exportChartsFileNamesMap = new HashMap<String, String>();
					
					// Example: g1XPLG_COLONa.pngXPLG_COMMAg2XPLG_COLONb.png maps g1 to a.png and
					// g2 to b.png; entries that do not split into exactly two parts are dropped.
					String[] exportChartsFileNamesArr = exportChartsFileNames.split(EXPORT_CHARTS_FILE_NAMES_OUTER_SEP);
					if(exportChartsFileNamesArr!=null && exportChartsFileNamesArr.length>0){
						String exportChartsFileName = null;
						for (int i = 0; i < exportChartsFileNamesArr.length; i++) {
							exportChartsFileName =  exportChartsFileNamesArr[i];
							String currentGadgetId = null;
							String fileName = null;
							String[] tmp = exportChartsFileName.split(EXPORT_CHARTS_FILE_NAMES_INNER_SEP);
							if(tmp!=null && tmp.length==2){
								currentGadgetId = tmp[0];
								fileName = tmp[1];
								exportChartsFileNamesMap.put(currentGadgetId, fileName);
							}
						}
					}
				}
				
				buffer.append("<head>");
				buffer.append("<style>");
				
				// The base export stylesheet comes first, so dashboard export CSS appended after
				// it in the same style block comes later in the cascade.
				String dashboardpdfCss = HTMLUtil.loadCss(null, "dashboardpdf.css", baseUrl);
				buffer.append(dashboardpdfCss);
				
				//add custom css if defined for dashboard
				if(dashboard!=null && dashboard.getExternalResources()!=null){
					String cssPath = dashboard.getExternalResources().getCssExportPath();
					if(cssPath!=null && cssPath.length()>0){
						// Export CSS paths are comma-separated and resolved through the
						// dashboard's external resources; a file that fails to load is logged and
						// skipped.
						String[] arr = cssPath.split(",");
						for (int i = 0; i < arr.length; i++) {
							String path = arr[i];
							File f = dashboard.getExternalResources().getExternalResourcesFile(path);
							if(f!=null){
								try {
									String css = HTMLUtil.loadCss(f, baseUrl);
									if(css!=null && css.length()>0){
										buffer.append(css);
									}
								} catch (Exception e) {
									log.error("Failed to load css " + f, e);
								}
							}
						}
					}
				}

				buffer.append("</style>");
				buffer.append("</head>");
				buffer.append("<body>");
				
				
				buffer.append("<div class=\"dashview-header\">");
				
				// appDeploy must be non-null here; custom apps get no app line.
				if(!appDeploy.isCustom()){
					buffer.append("<div class=\"app-name\">");
					buffer.append("App: ");
					buffer.append(appDeploy.getName());
					buffer.append("/");
					buffer.append("</div>");
				}
				
				buffer.append("<div class=\"dash-name\">");
				buffer.append(dashboard.getName());
				buffer.append("</div>");
				
				
				// The passed description is appended after the dashboard's own on a new line, or
				// used alone; both are written as raw HTML.
				String desc = dashboard.getDesc();
				if (dashboardDesc != null && dashboardDesc.trim().length() > 0) {
					if (desc == null)
						desc = dashboardDesc;
					else
						desc += "<br/>" + dashboardDesc;
				}
				if(desc!=null && desc.trim().length()>0){
					buffer.append("<div class=\"dash-description\">");
					buffer.append(desc);
					buffer.append("</div>");
				}
				
				String queryFilter = "";
				WidgetsViewUIInputs uiInputs = null;
				
				if (dataFilter != null) {
					queryFilter = dataFilter.getQuery();
					uiInputs = dataFilter.getUiInputs();
				}
				
				if((queryFilter!=null && queryFilter.trim().length()>0) || (uiInputs!=null && uiInputs.hasInputs(true))){
					buffer.append("<div class=\"dash-filter\">");
					if (queryFilter != null && queryFilter.trim().length() > 0) {
						buffer.append("<div class=\"dash-filter-title\">");
						buffer.append("Filter by Search Query");
						buffer.append("</div>");

						buffer.append("<div class=\"dash-filter-query\">");
						buffer.append(queryFilter);
						buffer.append("</div>");
					}
					
					if (uiInputs != null && uiInputs.hasInputs(true)) {
						HashMap<String, WidgetsViewUIInput> inputs = uiInputs.getUiInputs();
						if (inputs != null && !inputs.isEmpty()) {
							List<WidgetsViewUIInput> inputsList = new ArrayList<WidgetsViewUIInput>();
							inputsList.addAll(inputs.values());
							
							// Filter inputs come from a map, so each takes the position of the
							// dashboard's saved input with the same key before sorting; inputs
							// without a saved match keep their own position.
							WidgetsViewUIInputs origInputs = dashboard.getUiInputs();
							
							if(origInputs!=null){
								WidgetsViewUIInput input, origInput;
								
								//we get inputs from uiinputs, that are not ordered
								for (int i = 0; i < inputsList.size(); i++) {
									input = inputsList.get(i);
									origInput = origInputs.getUIInput(input.getKey());
									if(origInput!=null)
										input.setPosition(origInput.getPosition());
								}
							}
							
							//sort inputs according to saved layout
							Collections.sort(inputsList);
							
							buffer.append("<div class=\"dash-inputs-title\">");
							buffer.append("Filter by User Inputs");
							buffer.append("</div>");
							
							buffer.append("<div class=\"dash-inputs-content\">");

							int index = 0;
							WidgetsViewUIInput input;
							for (int i = 0; i < inputsList.size(); i++) {
								input = inputsList.get(i);
								if(input.isVisible()){
									buffer.append("<div class=\"dash-inputs-content-input\" style=\"\">");
									// Only visible inputs are written, and every one after the
									// first is preceded by the ||| separator.
									if(index>0){
										buffer.append("<span class=\"dash-inputs-content-input-separator\">");
										buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;|||&nbsp;&nbsp;&nbsp;&nbsp;");
										buffer.append("</span>");
									}
									buffer.append("<span class=\"dash-inputs-content-input-label\">");
									buffer.append(input.getLabel());
									buffer.append(": ");
									buffer.append("</span>");
									buffer.append("<span class=\"dash-inputs-content-input-value\">");
									buffer.append(input.getValueString());
									buffer.append("</span>");
									buffer.append("</div>");
									
									index++;
								}
							}
							buffer.append("</div>");
						}
					}
					buffer.append("</div>");
				}
				
				buffer.append("</div>");
				
				if(isExportToPdf){
					JSONArray gadgets = new JSONArray();
					
					// PDF order is pinned gadgets first, then column gadgets column by column. A
					// container contributes its sub-gadgets in place of itself, and only gadgets
					// with an entry in widgetDataRequests are kept, so that map must not be null.
					JSONObject pinTopColumnObj = (JSONObject)dashboardObj.get("pinTopColumn");
					if(pinTopColumnObj!=null){
						JSONArray tmp = (JSONArray)pinTopColumnObj.get("gadgets");
						if(tmp!=null && tmp.size()>0){
							JSONObject gadgetObj;
							for (int j = 0; j < tmp.size(); j++) {
								gadgetObj = (JSONObject)tmp.get(j);
								String gadgetId = (String)gadgetObj.get("id");
								Object isContainerObj = gadgetObj.get("isContainerGadget");
								boolean isContainer = (isContainerObj!=null && (isContainerObj.toString().equalsIgnoreCase("true")));
								if(isContainer){
									JSONObject containerContentObj = (JSONObject)gadgetObj.get("content");
									if(containerContentObj!=null){
										JSONArray subGadgets = (JSONArray)containerContentObj.get("gadgets");
										if(subGadgets!=null){
											for(Object obj : subGadgets){
												gadgetObj = (JSONObject)obj;
												gadgetId = (String)gadgetObj.get("id");
												
												WidgetDataRequest widgetDataRequest =  widgetDataRequests.get(gadgetId);
												if(widgetDataRequest!=null)
													gadgets.add(gadgetObj);
											}
										}
									}
								}
								else{
									WidgetDataRequest widgetDataRequest =  widgetDataRequests.get(gadgetId);
									if(widgetDataRequest!=null)
										gadgets.add(gadgetObj);
								}
							}
						}
					}
					
					JSONObject columnObj, gadgetObj;
					JSONArray columns = (JSONArray)dashboardObj.get("columns");
					for (int i = 0; columns!=null && i < columns.size(); i++) {
						columnObj = (JSONObject)columns.get(i);
						
						JSONArray tmp = (JSONArray)columnObj.get("gadgets");
						if(tmp!=null && tmp.size()>0){
							for (int j = 0; j < tmp.size(); j++) {
								gadgetObj = (JSONObject)tmp.get(j);
								String gadgetId = (String)gadgetObj.get("id");
								
								Object isContainerObj = gadgetObj.get("isContainerGadget");
								boolean isContainer = (isContainerObj!=null && (isContainerObj.toString().equalsIgnoreCase("true")));
								if(isContainer){
									JSONObject containerContentObj = (JSONObject)gadgetObj.get("content");
									if(containerContentObj!=null){
										JSONArray subGadgets = (JSONArray)containerContentObj.get("gadgets");
										if(subGadgets!=null){
											for(Object obj : subGadgets){
												gadgetObj = (JSONObject)obj;
												gadgetId = (String)gadgetObj.get("id");
												
												WidgetDataRequest widgetDataRequest =  widgetDataRequests.get(gadgetId);
												if(widgetDataRequest!=null)
													gadgets.add(gadgetObj);
											}
										}
									}
								}
								else{
									WidgetDataRequest widgetDataRequest =  widgetDataRequests.get(gadgetId);
									if(widgetDataRequest!=null)
										gadgets.add(gadgetObj);
								}
								
								
							}
						}
						
					}
					
					buffer.append("<div class=\"dashview-content\">");
					buffer.append("<div>");
					
					// -1 passes no fixed width to the export helpers in the single-flow PDF
					// layout.
					int columnWidth = -1;
					appendGadgetsHTML(buffer, dashboard, gadgets, widgetDataRequests, baseUrl, exportChartsFileNamesMap, dataFilter, false, isExportToPdf, columnWidth, externalParamsObj);
					
					buffer.append("</div>");
					buffer.append("</div>");
				} else {

					buffer.append("<div class=\"dashview-content\">");
					
					JSONObject pinTopColumnObj = (JSONObject)dashboardObj.get("pinTopColumn");
					if(pinTopColumnObj!=null){
						buffer.append("<div>");
						
						JSONArray gadgets = (JSONArray)pinTopColumnObj.get("gadgets");
						appendGadgetsHTML(buffer, dashboard, gadgets, widgetDataRequests, baseUrl, exportChartsFileNamesMap, dataFilter, true, isExportToPdf, -1, externalParamsObj);
						
						buffer.append("</div>");
					}
					
					buffer.append("<div>");
					buffer.append("<table class=\"dashview-columns\">");
					buffer.append("<tr>");

					getDashboardColumnWidths(dashboardObj);
					int columnWidthPercentage;
					String width;
					JSONArray gadgets = null;
					
					JSONObject columnObj;
					JSONArray columns = (JSONArray) dashboardObj.get("columns");
					for (int i = 0; columns != null && i < columns.size(); i++) {
						columnObj = (JSONObject) columns.get(i);
						
						// Columns share the width evenly by integer division, e.g. 3 columns give
						// 33%.
						columnWidthPercentage = 100 / columns.size();
						width = columnWidthPercentage+"%";
						buffer.append("<th class=\"dashview-column\" style=\"width:").append(width).append("\">");
						
						buffer.append("<div class=\"dashview-column-in\">");
						gadgets = (JSONArray) columnObj.get("gadgets");
						
						int columnWidth = -1;
						if(isExportToPdf){
							if(columnWidthPercentage>0){
								// Pixel width is the percentage of the page width minus 80, less
								// 40, e.g. 50% of 720 gives 320.
								int pageWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.pageWidth", 800) - 80;
								if(pageWidth>0)
									columnWidth = (int)((double)columnWidthPercentage /100 * pageWidth) - 40;
							}
						}
						
						
						appendGadgetsHTML(buffer, dashboard, gadgets, widgetDataRequests, baseUrl, exportChartsFileNamesMap, dataFilter, false, isExportToPdf, columnWidth, externalParamsObj);
						
						buffer.append("</div>");
						
						buffer.append("</th>");
					}

					buffer.append("</tr>");
					buffer.append("</table>");
					buffer.append("</div>");
					
					buffer.append("</div>");
				}
				
				buffer.append("</body>");
				
			}
		}
		
		buffer.append("</html>");
		
		return buffer.toString();
	}
	
	
	
	/**
	 * Appends each gadget's export HTML in array order, configuring one
	 * WidgetsViewGadgetExportHTML per gadget with its data request, mapped image file name and
	 * external params. Sub-gadgets of containers are counted in runs. While the count is above 0,
	 * the gadget is told there is one gadget and no page break. The count wraps to 0 on reaching
	 * widgets.pdf.exportToPDF.maxContainerGadgetsPerPage (default 3). With the default, a run's
	 * first and second sub-gadgets get 1 and 2, and the third resets to 0 and uses the normal
	 * settings.
	 */
	private static void appendGadgetsHTML(StringBuffer buffer, WidgetsView dashboard, JSONArray gadgets, HashMap<String, WidgetDataRequest> widgetDataRequests, String baseUrl, HashMap<String, String> exportChartsFileNamesMap, WidgetDataFilter dataFilter, boolean pinToTop, boolean isExportToPdf, int gadgetWidth, JSONObject externalParamsObj){
		WidgetsViewGadgetExportHTML exportHtml;
		if(gadgets!=null){
			
			boolean pageBreakAfterEachGadget = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDF.pageBreakAfterEachGadget", false);
			int maxContainerGadgetsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.exportToPDF.maxContainerGadgetsPerPage", 3);
			int numberOfGadgets = gadgets.size();
			int containerCount = 0;
			PortalGadget gadget = null;
			for (int j = 0; j < numberOfGadgets; j++) {
				JSONObject gadgetObj = (JSONObject)gadgets.get(j);
				
				String gadgetId = (String)gadgetObj.get("id");
				// An id the dashboard does not know gives a null gadget, which still goes to
				// createExportHTML and resets the container count.
				gadget = dashboard.getGadgetById(gadgetId);
				boolean isContainer = false;
				if(gadget!=null){
					String container = gadget.getContainerGadgetId();
					if(container!=null && container.length()>0){
						//limit the number of embedded gadgets counted per page
						if(++containerCount>=maxContainerGadgetsPerPage)
							containerCount = 0;
					}
					else{
						containerCount = 0;
					}
				}
				else{
					containerCount = 0;
				}
				
				WidgetDataRequest widgetDataRequest = widgetDataRequests.get(gadgetId);
				
				// A fresh helper per gadget, so no settings carry over from the previous gadget.
				exportHtml = WidgetsViewGadgetExportHTML.createExportHTML(gadget);
				exportHtml.setCurrentyGadgetNumber(j);
				
				exportHtml.setGadgetObj(gadgetObj);
				exportHtml.setDashboard(dashboard);
				exportHtml.setDataFilter(dataFilter);
				exportHtml.setExportToPdf(isExportToPdf);
				exportHtml.setGadgetWidth(gadgetWidth);
				exportHtml.setBaseUrl(baseUrl);
				
				String imageFileName = null;
				if(exportChartsFileNamesMap!=null)
					imageFileName = exportChartsFileNamesMap.get(gadgetId);
				
				exportHtml.setImageFileName(imageFileName);

				if(containerCount>0){
					exportHtml.setNumberOfGadgets(1);
					exportHtml.setPageBreakAfterEachGadget(false);
				}
				else{
					exportHtml.setNumberOfGadgets(numberOfGadgets);
					exportHtml.setPageBreakAfterEachGadget(pageBreakAfterEachGadget);
				}
				
				exportHtml.setPinToTop(pinToTop);
				
				
				exportHtml.setWidgetDataRequest(widgetDataRequest);
				if(externalParamsObj!=null){
					JSONObject obj = (JSONObject)externalParamsObj.get(gadgetId);
					if(obj!=null)
						exportHtml.setExternalParamsObj(obj);
				}
				
				//should be called after setting required parameters
				exportHtml.update();

				buffer.append(exportHtml.appendGadgetsHTML());
			}
		}
	}
	
	
	/**
	 * Maps each gadget id to a width percentage: pinned gadgets get 100 and column gadgets get
	 * their column's width from getDashboardColumnWidths. Only top-level gadgets are listed, so
	 * lookups for container sub-gadgets find nothing and the callers fall back to the full page
	 * width. Columns are processed last, so their width wins for an id found in both places.
	 */
	public static HashMap<String, Integer> getGadgetToWidth(WidgetsView dashboard){
		
		HashMap<String, Integer> gadgetToWidth = new HashMap<String, Integer>();
		
		JSONObject dashboardObj = dashboard.toJsonObject(null);
		
		JSONObject pinTopColumnObj = (JSONObject)dashboardObj.get("pinTopColumn");
		if(pinTopColumnObj!=null){
			JSONArray gadgets = (JSONArray)pinTopColumnObj.get("gadgets");
			if(gadgets!=null){
				JSONObject gadgetObj;
				for (int j = 0; j < gadgets.size(); j++) {
					gadgetObj = (JSONObject)gadgets.get(j);
					String gadgetId = (String)gadgetObj.get("id");
					gadgetToWidth.put(gadgetId, 100);
				}
			}
		}
		
		
		int[] columnsWidths = getDashboardColumnWidths(dashboardObj);
		
		
		JSONObject columnObj, gadgetObj;
		JSONArray columns = (JSONArray) dashboardObj.get("columns");
		for (int i = 0; columns != null && i < columns.size(); i++) {
			columnObj = (JSONObject) columns.get(i);
			
			int width = (columnsWidths==null) ? (100 / columns.size()) : columnsWidths[i];
			JSONArray gadgets = (JSONArray) columnObj.get("gadgets");
			if(gadgets!=null){
				for (int j = 0; j < gadgets.size(); j++) {
					gadgetObj = (JSONObject)gadgets.get(j);
					String gadgetId = (String)gadgetObj.get("id");
					gadgetToWidth.put(gadgetId, width);
				}
			}
			
		}
		
		return gadgetToWidth;
	}

	/**
	 * Reads each column's ui.width as a number or numeric string truncated to int, e.g. "33.3"
	 * gives 33. A missing, unparsable or -1 width becomes an equal share, 100 / column count, e.g.
	 * 25 for four columns. Returns null when there is no columns array.
	 */
	public static int[] getDashboardColumnWidths(JSONObject dashboardObj){
		int[] widths = null;
		JSONArray columns = (JSONArray) dashboardObj.get("columns");
		if(columns!=null){
			widths = new int[columns.size()];
			JSONObject columnObj;
			for (int i = 0; columns != null && i < columns.size(); i++) {
				columnObj = (JSONObject) columns.get(i);
				
				String widthStr = null;
				int width = -1;
				JSONObject uiObj = (JSONObject)columnObj.get("ui");
				if(uiObj!=null){
					Object obj = uiObj.get("width");
					if(obj instanceof Number){
						try {
							width = ((Number)obj).intValue();
						} catch (Exception e) {
						}
					}
					else if(obj instanceof String){
						widthStr = (String)obj;
						try {
							width = (int)Double.parseDouble(widthStr);
						} catch (Exception e) {
						}
					}
				}
				if(width==-1)
					width = 100 / columns.size();

				widths[i] = width;
			}
		}
		
		return widths;
	}
	
	//Non chart gadgets are HTML based; builds the full HTML page of a single gadget
	public static String getNonChartGadgetFullHTML(WidgetDataHandler widgetDataHandler, WidgetDataHandlerRequest widgetDataHandlerRequest, HashMap<String, Integer> gadgetToWidth, PortalGadget gadget, Object widgetDataObj, String baseUrl, boolean isExportToPdf){
		StringBuffer buffer = new StringBuffer();
		String gadgetId = gadget.getId();

		// Width is the gadget's percentage of widgets.pdf.pageWidth (default 800), or the full
		// page width when the map has no entry; gadgetToWidth must not be null.
		int gadgetWidth = -1;
		Integer gadgetWidthInteger = gadgetToWidth.get(gadgetId);
		if(gadgetWidthInteger!=null)
			gadgetWidth = gadgetWidthInteger;
		
		int pageWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.pageWidth", 800);
		if(gadgetWidth==-1)
			gadgetWidth = pageWidth;
		else
			gadgetWidth = (int)((double)gadgetWidth / 100 * pageWidth);
		
		
		
		buffer.append("<!DOCTYPE html>");
		buffer.append("<html>");
		
		buffer.append("<head>");
        buffer.append("<style>");
        // The standalone page inlines apps.css with an empty base URL, a fixed 250 px body height
        // and a result cap of 10, which keeps the rendered image to one gadget of bounded size.
        String appsCssStr = HTMLUtil.loadCss(null, "apps.css", "");
        buffer.append(appsCssStr);
        buffer.append("</style>");
        buffer.append("</head>");
        
        buffer.append("<body style=\"height:250px;\">");
        
        buffer.append("<div class=\"gadget\" >");
        buffer.append("<div class=\"gadget-init\" >");
        
        buffer.append("<div id=\"").append(gadgetId).append("_content_div\" class=\"gadget-cnt\" style=\"width:").append(gadgetWidth).append("; padding:0;\">");
        
        WidgetsViewGadgetExportHTML exportHtml = WidgetsViewGadgetExportHTML.createExportHTML(gadget);
        exportHtml.setBaseUrl(baseUrl);
        exportHtml.setMaxNumberOfResults(10);
        exportHtml.setWidgetDataObj(widgetDataObj);
        exportHtml.setExportToPdf(isExportToPdf);
        exportHtml.setGadgetWidth(gadgetWidth);
        
        // Width, data object and PDF flag are all set before update(), which the helper needs
        // before producing its HTML.
        exportHtml.update();
        buffer.append(exportHtml.getNonChartGadgetHTML());

		
		buffer.append("</div>");
        buffer.append("</div>");
        buffer.append("</div>");
        
		buffer.append("</body>");
		
		buffer.append("</html>");
		return buffer.toString();
	}
	

	
}
