/*
 * Turns an export request into a PDF file in two stages. The createHTMLRequestQuery and
 * createHTMLRequest pair gather servlet parameters, session state and dashboard gadget data. They
 * then choose by the pdfType parameter (search, dashboard, report or systemHealth) either a page
 * URL to render or HTML written to a temp file, plus file-name, orientation and header and footer
 * settings. The createPDFRequestQuery and createPDFRequest pair copy those settings, from a
 * GenerateHtmlResponse or straight from servlet parameters, into a typed PDFRequest. generatePDF
 * renders the URL or HTML with PD4ML into a folder under the site root, can zip it, and returns a
 * relative path; temp HTML passes between the stages only as a file: name that generatePDF reads
 * back from the same folder.
 */
package zalmerio.eye.util.pdf;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ML;
import org.zefer.pd4ml.PD4PageMark;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.DashboardRuntime;
import zalmerio.eye.apps.runtime.GadgetRuntime;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIResponse;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.system.health.ui.SystemHealthViewModel;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequestFilter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlParams;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlResponse;

public class PDFUtil {

	
	private static final Logger log = Logger.getLogger(PDFUtil.class);
	
	/**
	 * Relative to the site root when the folder is built, and also the start of the relative path
	 * that generatePDF returns, so the trailing slash is needed in both places.
	 */
	public static final String PDF_FILES_DIR = "temp/pdf/";
	
	/**
	 * Values of the mode parameter. In client mode the search and report URLs are prefixed with
	 * the caller's baseDirectory; server mode is used when mode is missing or not a number.
	 */
	public static final int MODE_CLIENT = 0;
	public static final int MODE_SERVER = 1;
	public static final String EXPORT_FORMAT_PDF = "pdf";
	public static final String EXPORT_FORMAT_ZIP = "zip";
	
	/**
	 * Marks an html value that holds a temp file name instead of markup; generatePDF strips it and
	 * reads the file back. The default logo template also uses it to build a local image source.
	 */
	public static final String HTML_FILE_PREFIX = "file:";
	
	/**
	 * Attribute keys set by createHTMLRequestQuery; updateDashboardHTMLRequest reads them back
	 * under the same literal names to hand the servlet request to search-result gadgets.
	 */
	public static final String HTTP_REQUEST = "httpRequest";
	public static final String IS_EXPORT = "isExport";

	
	/**
	 * Builds the query from the servlet request alone, copying all of its parameters.
	 */
	public static HTMLRequestQuery createHTMLRequestQuery(HttpServletRequest request) {
		return createHTMLRequestQuery(request, null);
	}
	
	
	/**
	 * Every query carries the servlet request and the export flag as attributes. When
	 * generateHtmlParams is null the parameters are copied from the request; otherwise only the
	 * listed fields are copied and null fields are skipped, while mode and windowWidth are always
	 * added as text. The base URL is added next, and systemHealth or dashboard exports get the
	 * state they need attached as attributes.
	 */
	public static HTMLRequestQuery createHTMLRequestQuery(HttpServletRequest request, GenerateHtmlParams generateHtmlParams) {
		UserContext userContext = UserEnvironment.getUserContext(request);
		
		HTMLRequestQuery query = new HTMLRequestQuery();
		query.addAttribute(HTTP_REQUEST, request);
		query.addAttribute(IS_EXPORT, "true");
		
		
		if (generateHtmlParams == null) {
			String key = null;
			String value = null;
			
			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = request.getParameter(key);
				query.addParameter(key, value);
			}
		} else {
			if (generateHtmlParams.getPdfType() != null) {
				query.addParameter("pdfType", generateHtmlParams.getPdfType());
			}
			// Each name is followed by the XPLG_COMMA token, so names a and b give
			// aXPLG_COMMAbXPLG_COMMA, with the token also at the end; an empty list gives an empty
			// string.
			if (generateHtmlParams.getExportChartsFileNames() != null) {
				StringBuilder sb = new StringBuilder();
				for (String fileName : generateHtmlParams.getExportChartsFileNames()) {
					sb.append(fileName).append("XPLG_COMMA");
				}
				query.addParameter("exportChartsFileNames", sb.toString());
			}
			query.addParameter("mode", String.valueOf(generateHtmlParams.getMode()));
			query.addParameter("windowWidth", String.valueOf(generateHtmlParams.getWindowWidth()));
			
			if (generateHtmlParams.getAppId() != null) {
				query.addParameter("appId", generateHtmlParams.getAppId());
			}
			if (generateHtmlParams.getDashboardId() != null) {
				query.addParameter("dashboardId", generateHtmlParams.getDashboardId());
			}
			if (generateHtmlParams.getGadgetId() != null) {
				query.addParameter("gadgetId", generateHtmlParams.getGadgetId());
			}
			if (generateHtmlParams.getExternalParams() != null) {
				query.addParameter("externalParams", generateHtmlParams.getExternalParams());
			}
			if (generateHtmlParams.getOnGeneratePdfComplete() != null) {
				query.addParameter("onGeneratePdfComplete", generateHtmlParams.getOnGeneratePdfComplete());
			}
			if (generateHtmlParams.getResultFormat() != null) {
				query.addParameter("resultFormat", generateHtmlParams.getResultFormat());
			}
			if (generateHtmlParams.getRuntimeKey() != null) {
				query.addParameter("runtimeKey", generateHtmlParams.getRuntimeKey());
			}
		}
		
		// Added after the copy step; a null base URL leaves the parameters as copied.
		String baseUrl = WebUtil.getBaseURL(true);
		if (baseUrl != null) {
			query.addParameter("baseUrl", baseUrl);
		}
		
		// pdfType is read back from the query, so this works whether it came from the servlet
		// parameters or from generateHtmlParams.
		String pdfType = query.getParameter("pdfType");
		if (pdfType != null) {
			if ("systemHealth".equals(pdfType)) {
				// The system health view model lives in the HTTP session; if it is absent no
				// attribute is set, and updateSystemHealthHTMLRequest passes a null model on.
				SystemHealthViewModel model = (SystemHealthViewModel)request.getSession().getAttribute("SystemHealthViewModel");
				if (model != null) {
					query.addAttribute("SystemHealthViewModel", model);
				}
			} else if ("dashboard".equals(pdfType)) {
				// The dashboard branch needs the dashboard, the id of its deployed app and the
				// deployment itself; if any lookup returns null, no widgetDataRequests attribute
				// is added at all.
				String dashboardId = query.getParameter("dashboardId");
				if (dashboardId != null && dashboardId.length() > 0) {
					AppsManager appsManager = AppsManager.getInstance();
					WidgetsView dashboard = appsManager.getDashboard(dashboardId);
					if (dashboard != null) {
						String appDeployId = appsManager.getAppIdForDashboard(dashboardId);
						if (appDeployId != null) {
							AppDeploy appDeploy = appsManager.getAppDeploy(appDeployId);
							if (appDeploy != null) {
								
								UserEnvironment env = UserEnvironment.getUserEnvironment(request);
								
								// Stored so that updateDashboardHTMLRequest can apply the user's
								// saved view and data filter in client mode.
								UserAppsManager userAppsManager = env.getUserAppsManager();
								if (userAppsManager != null) {
									query.addAttribute("userAppsManager", userAppsManager);
								}
								
								
								// Keyed by gadget id; a later gadget with the same id replaces the
								// earlier entry.
								HashMap<String, WidgetDataRequest> widgetDataRequests = new HashMap<String, WidgetDataRequest>();
								
								String gadgetId = query.getParameter("gadgetId");
								
								PortalGadget[] allGadgets = dashboard.getAllGadgets(true, false, false, true);
								if (allGadgets != null) {
									for (int i = 0; i < allGadgets.length; i++) {
										PortalGadget gadget = allGadgets[i];
										
										// Read from configuration on every loop pass and defaults
										// to true; when false, gadgets without log data are
										// skipped.
										boolean displayEmptyGadgets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.gadgets.displayEmptyGadgets", true);
										
										if (displayEmptyGadgets || gadget.hasLogsData()) {
											// With no gadgetId every gadget is exported; otherwise
											// only the gadget with that id and gadgets whose
											// container gadget has that id. For example gadgetId
											// g1 keeps g1 and any gadget inside container g1.
											if (gadgetId == null || gadgetId.length() == 0 || gadgetId.equals(gadget.getId()) || (gadget.getContainerGadgetId() != null && gadgetId.equals(gadget.getContainerGadgetId()))) {
												WidgetDataRequest widgetDataRequest = null;
												
												if (userAppsManager != null) {
													// An existing runtime is reused only when a
													// runtimeKey was given and the user's manager finds
													// a runtime for this app, dashboard and gadget, so
													// the export keeps the data request the user was
													// viewing.
													String runtimeKey = query.getParameter("runtimeKey");
													
													GadgetRuntime gadgetRuntime = null;
													if (runtimeKey != null) {
														gadgetRuntime = userAppsManager.getGadgetRuntime(runtimeKey, appDeployId, dashboardId, gadget.getId());
													}
													if (gadgetRuntime != null) {
														widgetDataRequest = gadgetRuntime.getWidgetDataRequest();
													}
												}
												
												// Fallback: build a fresh data request from the
												// servlet request's data input and the app
												// configuration.
												if (widgetDataRequest == null) {
													GetDataGenericInput input = GetDataGenericInput.buildGenericGetDataInputFromRequest(request);
													widgetDataRequest = WidgetsDataHelper.createWidgetDataRequest(appDeploy.getConfig(), dashboard, gadget, userContext, input);
												}
												
												if (widgetDataRequest != null) {
													// Marked as a UI request before it is stored; null
													// results are left out of the map.
													widgetDataRequest.setUi(true);
													widgetDataRequests.put(gadget.getId(), widgetDataRequest);
												}
											}
										}
									}
								}
								
								// Stored even when empty, so the dashboard step gets a map
								// whenever the app deployment was found.
								query.addAttribute("widgetDataRequests", widgetDataRequests);
							}
						}
					}
				}
			}
			
		}
		
		return query;
	}
	
	
	
	
	/**
	 * Returns null when pdfType is missing, empty or not one of search, dashboard, report and
	 * systemHealth. Otherwise it sets the user context (only when a servlet request is given), the
	 * mode, base URL and base directory, then lets the matching update method fill in the URL or
	 * HTML and the output settings.
	 */
	public static HTMLRequest createHTMLRequest(HttpServletRequest request, HTMLRequestQuery query) {
		
		String pdfType = query.getParameter("pdfType");
		if (pdfType == null || pdfType.length() == 0) {
			return null;
		}
		
		HTMLRequest htmlRequest = new HTMLRequest();

		
		if (request != null) {
			UserContext userContext = UserEnvironment.getUserContext(request);
			htmlRequest.setUserContext(userContext);
		}
		
		
		String modeStr = query.getParameter("mode");
		// A missing mode means server mode; a value that does not parse is logged and also leaves
		// server mode, so mode=abc behaves like mode=1.
		int mode = MODE_SERVER;
		if (modeStr != null && modeStr.length() > 0) {
			try {
				mode = Integer.parseInt(modeStr);
			} catch (Exception ex) {
				log.error("Failed to parse html request mode " + modeStr);
			}
		}
		
		htmlRequest.setMode(mode);
		
		
		
		String baseDirectory = null;
		// Falls back to the server's base URL when the query has none.
		String baseUrl = query.getParameter("baseUrl");
		if (baseUrl == null || baseUrl.length() == 0) {
			baseUrl = WebUtil.getBaseURL(true);
		}
		
		// Only client mode uses a base directory; in server mode it stays null.
		if (mode == MODE_CLIENT) {
			baseDirectory = query.getParameter("baseDirectory");
		}
		
		htmlRequest.setBaseDirectory(baseDirectory);
		htmlRequest.setBaseUrl(baseUrl);
				
		if (pdfType.equals("search")) {
			updateSearchHTMLRequest(query, htmlRequest);
		} else if (pdfType.equals("dashboard")) {
			updateDashboardHTMLRequest(query, htmlRequest);
		} else if (pdfType.equals("report")) {
			updateReportHTMLRequest(query, htmlRequest);
		} else if (pdfType.equals("systemHealth")) {
			updateSystemHealthHTMLRequest(query, htmlRequest);
		} else {
			return null;
		}		
		
		return htmlRequest;
		
	}
	
	
	/**
	 * Builds a relative URL to the search export page and puts window width, orientation and
	 * output name both in the URL and in the request parameters. Client mode prefixes the base
	 * directory; server mode appends the search criteria, each URL-encoded as UTF-8, so spaces or
	 * ampersands in a search query stay inside one parameter.
	 */
	private static void updateSearchHTMLRequest(HTMLRequestQuery query, HTMLRequest htmlRequest) {
		String url = "search/view/searchExportToPdf.jsp?";
		url += "&mode=" + htmlRequest.getMode();		
		url += "&actionsString=actionXPLG_EQloadData";
		url += "&isExportToPdf=true";
		
		if (htmlRequest.getBaseUrl() != null) {
			url += "&baseUrl=" + htmlRequest.getBaseUrl();
		}
		// The current time makes each export URL distinct.
		url += "&exportTimestamp=" + System.currentTimeMillis();
 
		String exportChartsFileNames = query.getParameter("exportChartsFileNames");
		if (exportChartsFileNames != null && exportChartsFileNames.length() > 0) {
			url += "&exportChartsFileNames=" + exportChartsFileNames;
		}

		
		String windowWidth = query.getParameter("windowWidth");
		if (windowWidth != null && windowWidth.length() > 0) {
			url += "&windowWidth=" + windowWidth;
			htmlRequest.addParameter("windowWidth", windowWidth);
		}
		
		String landscapeValue = query.getParameter("landscapeValue");
		if (landscapeValue != null && landscapeValue.length() > 0) {
			url += "&landscapeValue=" + landscapeValue;
			htmlRequest.addParameter("landscapeValue", landscapeValue);
		}

		
		// The file name is a fixed prefix plus a seconds-precision stamp in the pattern
		// yyyyMMddHHmmss; includeTimestampInFileName is false because the stamp is already in the
		// prefix.
		String outputFilePrefix = "ZalmeRio_Center_Search_Engine";
		outputFilePrefix += "-" + DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");; 
		htmlRequest.addParameter("outputFilePrefix", outputFilePrefix);
		htmlRequest.addParameter("includeTimestampInFileName", "false");
		

		if (htmlRequest.getMode() == MODE_CLIENT) {
			if (htmlRequest.getBaseDirectory() != null) {
				url = htmlRequest.getBaseDirectory() + url;
			}
		} else if (htmlRequest.getMode() == MODE_SERVER) {
			String searchQuery = query.getParameter("searchQuery");
			if (searchQuery != null) {
				url += "&searchQuery=" + URLEncoder.encode(searchQuery, StandardCharsets.UTF_8);
			}
			String fixedInterval = query.getParameter("fixedInterval");
			if (fixedInterval != null) {
				url += "&fixedInterval=" + URLEncoder.encode(fixedInterval, StandardCharsets.UTF_8);
			}
			String startTime = query.getParameter("startTime");
			String endTime = query.getParameter("endTime");
			// Start and end times are sent only as a pair; if either is missing, neither is sent.
			// The same holds for the full-string pair, and dateFormat is only sent along with that
			// pair.
			if (startTime != null && endTime != null) {
				url += "&startTime=" + URLEncoder.encode(startTime, StandardCharsets.UTF_8);
				url += "&endTime=" + URLEncoder.encode(endTime, StandardCharsets.UTF_8);
			}
			String startTimeFullStr = query.getParameter("startTimeFullStr");
			String endTimeFullStr = query.getParameter("endTimeFullStr");
			if (startTimeFullStr != null && endTimeFullStr != null) {
				url += "&startTimeFullStr=" + URLEncoder.encode(startTimeFullStr, StandardCharsets.UTF_8);
				url += "&endTimeFullStr=" + URLEncoder.encode(endTimeFullStr, StandardCharsets.UTF_8);
				String dateFormat = query.getParameter("dateFormat");
				if (dateFormat != null) {
					url += "&dateFormat=" + URLEncoder.encode(dateFormat, StandardCharsets.UTF_8);
				}
			}
			String isSavedSearchActivation = query.getParameter("isSavedSearchActivation");
			if (isSavedSearchActivation != null) {
				url += "&isSavedSearchActivation=" + URLEncoder.encode(isSavedSearchActivation, StandardCharsets.UTF_8);
			}
			String roundCustomDates = query.getParameter("roundCustomDates");
			if (roundCustomDates != null) {
				url += "&roundCustomDates=" + URLEncoder.encode(roundCustomDates, StandardCharsets.UTF_8);
			}			
		}	
		
		htmlRequest.setUrl(url);
	}
	
	
	/**
	 * Renders the dashboard into HTML, stores it in a temp file and sets the output name,
	 * orientation and the header and footer HTML for every page. The header, footer and file-name
	 * steps run even when the dashboard or app cannot be found; then names are blank, no header or
	 * footer is built and no html is set.
	 */
	private static void updateDashboardHTMLRequest(HTMLRequestQuery query, HTMLRequest htmlRequest) {
		AppDeploy appDeploy = null;
		String appDeployId = null;
		WidgetsView dashboard = null;
		
		
		// The index attribute keeps several exports of the same dashboard apart in temp and output
		// file names. A missing attribute, or one that is not an Integer, throws inside the try
		// and leaves 0.
		int index = 0;
		try {
			Integer indexInt = (Integer)query.getAttribute("index");
			index = indexInt;
		} catch (Exception ex) {
		}
		
		String dashboardId = query.getParameter("dashboardId");
		boolean landscape = false;
		if (dashboardId != null && dashboardId.length() > 0) {
			AppsManager appsManager = AppsManager.getInstance();
			dashboard = appsManager.getDashboard(dashboardId);
			if (dashboard != null) {
				appDeployId = appsManager.getAppIdForDashboard(dashboardId);
				if (appDeployId != null) {
					appDeploy = appsManager.getAppDeploy(appDeployId);
					if (appDeploy != null) {
						
						
						String baseUrl = WebUtil.getBaseURL(true);
						
						WidgetDataFilter dataFilter = null;
						String exportDescription = null;						
						
						// In client mode the base URL comes from the query and may be null; the
						// user's saved view is applied to the dashboard and the user's dashboard
						// runtime supplies the data filter. Server mode takes the filter from a
						// query attribute and also reads an export description.
						if (htmlRequest.getMode() == MODE_CLIENT) {
							baseUrl = query.getParameter("baseUrl");
						
							UserAppsManager userAppsManager = (UserAppsManager)query.getAttribute("userAppsManager");
							if (userAppsManager != null) {
								
								DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, false);
								if (dashViewMetaData != null) {
									dashboard = UserAppsManagerHelper.updateDashboardWithMetaView(dashboard, dashViewMetaData);
								}
								
								DashboardRuntime dashboardRuntime = userAppsManager.getDashboardRuntime(appDeployId, dashboardId);
								if (dashboardRuntime != null) {
									dataFilter = dashboardRuntime.getDataFilter();
								}
							}
						} else if (htmlRequest.getMode() == MODE_SERVER) {							
							dataFilter = (WidgetDataFilter)query.getAttribute("dataFilter");
							exportDescription = query.getParameter("exportDescription");
						}
						
						
						// Built by createHTMLRequestQuery; null when the query came without that
						// step.
						HashMap<String, WidgetDataRequest> widgetDataRequests = (HashMap<String, WidgetDataRequest>)query.getAttribute("widgetDataRequests");
						
						
						String exportChartsFileNames = query.getParameter("exportChartsFileNames");
						
						String externalParams = query.getParameter("externalParams");
						
						
						// Orientation comes from the dashboard's export settings; without them it
						// stays portrait (false).
						if (dashboard != null && dashboard.getWidgetsInfo().getExportInfo() != null) {
							landscape = dashboard.getWidgetsInfo().getExportInfo().isLandscapeExport();
						}
						
						
						// search result gadgets need the originating request to export their data
						Object httpRequestObj = query.getAttribute("httpRequest");
						// The servlet request is attached only for export queries that carry both
						// it and a non-empty request map, and only to gadgets of type
						// searchResultWrapper, which also get an isExport parameter.
						boolean isExport = "true".equals(query.getAttribute("isExport"));
						
						if ((isExport) && (httpRequestObj instanceof HttpServletRequest) && (MapUtils.isNotEmpty(widgetDataRequests))) {
							HttpServletRequest httpRequest = (HttpServletRequest) httpRequestObj; 
							for (WidgetDataRequest widgetDataRequest : widgetDataRequests.values()) {
								if ("searchResultWrapper".equals(widgetDataRequest.getGadgetType())) {
									widgetDataRequest.setExtDataObj(httpRequest);
									widgetDataRequest.addParam("isExport", "true");
								}		
							}
						}
						
						
						// Blank html writes no temp file, so the HTML request's html stays unset.
						String html = WidgetsViewHelper.getDashboardFullHTML(baseUrl, appDeploy, dashboard, exportDescription, widgetDataRequests, exportChartsFileNames, dataFilter, true, externalParams);
						
						if (html != null && html.trim().length() > 0) {
							// The temp file name starts with the dashboard id and index, for
							// example exportDashboard_d1_0_ followed by the current milliseconds.
							writeHTMLForPDF(html, "exportDashboard_" + dashboardId + "_" + index + "_", htmlRequest);
						}
					}
				}
			}
		}

		
		long exportTimestamp = System.currentTimeMillis();
		// Header and footer text come from configurable templates whose bracketed tokens are
		// replaced from this map. Clauses are expanded first and stored as finished text, so a
		// footer template using [EXPORT_TIME_CLAUSE] gets Exported on plus the formatted time.
		String exportTimestampStr = DateUtil.sdfMinutes.format(new Date(exportTimestamp));
		
		String cssPath = System.getProperty("zalmerio.root.path") +  "conf/ui/css/dashboardpdf.css";
		
		HashMap<String, String> placeholders = new HashMap<String, String>();
		
		placeholders.put("[EXPORT_TIME]", exportTimestampStr);
		// A missing app or dashboard gives empty names instead of null.
		placeholders.put("[APP_NAME]", appDeploy != null ? appDeploy.getName() : "");		
		placeholders.put("[DASHBOARD_NAME]", dashboard != null ? dashboard.getName() : "");
		
		String exportName = query.getParameter("exportName");
		// [EXPORT_NAME] is only defined when the query has exportName; otherwise that token is not
		// replaced.
		if (exportName != null) {
			placeholders.put("[EXPORT_NAME]", exportName);			
		}
		
		String exportTimeClause = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.exportTimeClause", "Exported on [EXPORT_TIME]");
		exportTimeClause = upadtePlaceholdersValue(exportTimeClause, placeholders);
		placeholders.put("[EXPORT_TIME_CLAUSE]", exportTimeClause);

		
		String offlineClause = "";
		// The offline clause stays empty unless the dashboard is in offline mode.
		if (dashboard != null && dashboard.isOffline()) {
			offlineClause = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.offlineClause", "Offline Mode");
			offlineClause = upadtePlaceholdersValue(offlineClause, placeholders);
		}
		placeholders.put("[OFFLINE_CLAUSE]", offlineClause);
		


		// The $[page] and $[total] tokens are not keys in the placeholder map.
		String pageNumberClause = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.pageNumberClause", "Page $[page] of $[total]");
		pageNumberClause = upadtePlaceholdersValue(pageNumberClause, placeholders);
		placeholders.put("[PAGE_NUMBER_CLAUSE]", pageNumberClause);
		
		
		
		String logoClause = "";

		
		// The logo clause is only filled when the configured image exists under conf/ui/images;
		// the default template points an img tag at it through the file: prefix, with the path
		// supplied by [LOGO_FILE_PATH].
		String logoFileName = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.logoFileName", "xplgLogo.gif");
		if (logoFileName != null && logoFileName.trim().length() > 0) {
			String logoFilePath =  System.getProperty("zalmerio.root.path") +  "conf/ui/images/" + logoFileName;
			if ((new File(logoFilePath)).exists()) {
				placeholders.put("[LOGO_FILE_PATH]", logoFilePath);
				logoClause = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.logoClause", "<img src=\"" + HTML_FILE_PREFIX + "[LOGO_FILE_PATH]\" border=\"0\" style=\"width:80px; height:31px;\">");
				logoClause = upadtePlaceholdersValue(logoClause, placeholders);
			}
		}
		placeholders.put("[LOGO_CLAUSE]", logoClause);
		

		
		StringBuffer pageHeaderString = null;
		boolean includePageHeader = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDFIncludePageHeader", true);
		// Built only when enabled (default true) and both app and dashboard were found. The left
		// and right templates are wrapped in a small HTML page that links the dashboard PDF
		// stylesheet by file path.
		if (includePageHeader && appDeploy != null && dashboard != null) {
		
			String pageHeaderTemplateLeft = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.header.templateLeft", "");
			pageHeaderTemplateLeft = upadtePlaceholdersValue(pageHeaderTemplateLeft, placeholders);
			
			String pageHeaderTemplateRight = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.header.templateRight",
							"<span style=\"font-size:11px; color:#666666;\">App: [APP_NAME] / </span><span style=\"font-size:11px; color:#333333;\">[DASHBOARD_NAME]</span> [OFFLINE_CLAUSE]");
			pageHeaderTemplateRight = upadtePlaceholdersValue(pageHeaderTemplateRight, placeholders);
			
			pageHeaderString = new StringBuffer();
			pageHeaderString.append("<html>");
			pageHeaderString.append("<head>");
			pageHeaderString.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:").append(cssPath).append("\" />");
			pageHeaderString.append("</head>");
			pageHeaderString.append("<body>");
			pageHeaderString.append("<div class=\"header-wrapper\">");
			pageHeaderString.append("<div class=\"header-left\">");
			pageHeaderString.append(pageHeaderTemplateLeft);
			pageHeaderString.append("</div>");
			pageHeaderString.append("<div class=\"header-right\">");
			pageHeaderString.append(pageHeaderTemplateRight);
			pageHeaderString.append("</div>");
			pageHeaderString.append("</div>");		
			pageHeaderString.append("</body>");
			pageHeaderString.append("</html>");
		}
		

		StringBuffer pageFooterString = null;
		boolean includePageFooter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDFIncludePageFooter", true);
		// Same rules as the header. When no footer string is set, initPD4ML falls back to its own
		// page-number footer.
		if (includePageFooter && appDeploy != null && dashboard != null) {			
			String pageFooterTemplateLeft = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.footer.templateLeft", "<div style=\"float:left;\">[LOGO_CLAUSE]</div> <div style=\"float:left; padding-left:20px; color:#666666\">[EXPORT_TIME_CLAUSE]</div>");
			pageFooterTemplateLeft = upadtePlaceholdersValue(pageFooterTemplateLeft, placeholders);

			String pageFooterTemplateRight = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDF.footer.templateRight", "<span style=\"color:#333333\">[PAGE_NUMBER_CLAUSE]</span>");
			pageFooterTemplateRight = upadtePlaceholdersValue(pageFooterTemplateRight, placeholders);

			pageFooterString = new StringBuffer();
			pageFooterString.append("<html>");
			pageFooterString.append("<head>");
			pageFooterString.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:").append(cssPath).append("\" />");
			pageFooterString.append("</head>");
			pageFooterString.append("<body>");
			pageFooterString.append("<div class=\"footer-wrapper\">");
			pageFooterString.append("<div class=\"footer-left\">");
			pageFooterString.append(pageFooterTemplateLeft);
			pageFooterString.append("</div>");
			pageFooterString.append("<div class=\"footer-right\">");
			pageFooterString.append(pageFooterTemplateRight);
			pageFooterString.append("</div>");
			pageFooterString.append("</div>");		
			pageFooterString.append("</body>");
			pageFooterString.append("</html>");
		}
		
		
		String outputFilePrefix = "ZalmeRio_Center_Dashboard";
		// The name format defaults to [WIDGETS_VIEW_NAME]_[EXPORTED_TIME]. For a dashboard whose
		// cleaned name is Sales and index 0 the result is Sales_0_ followed by the time in
		// yyyyMMdd_HHmmss. With no dashboard the view-name token stays in the name; an empty
		// format falls back to ZalmeRio_Center_Dashboard- plus the default time pattern.
		String exportToPDFFileNameFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFFileNameFormat", "[WIDGETS_VIEW_NAME]_[EXPORTED_TIME]");
		String defaultExportToPDFFileNameDateFormat = "yyyyMMdd_HHmmss";
		
		if (exportToPDFFileNameFormat != null && exportToPDFFileNameFormat.length() > 0) {
			String viewName = null;
			if (dashboard != null) {
				viewName = dashboard.getName();
				viewName = ZalmerioUtil.replaceSpecialCharectersFromId(viewName);
				if (index >= 0) {
					viewName = viewName + "_" + index;
				}
				exportToPDFFileNameFormat = ZalmerioUtil.replaceAll(exportToPDFFileNameFormat, "[WIDGETS_VIEW_NAME]", viewName);
			}
			// An empty configured date pattern uses the default, and a pattern that makes
			// formatting throw is retried with the default.
			String exportToPDFFileNameDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFFileNameDateFormat", defaultExportToPDFFileNameDateFormat);
			if (exportToPDFFileNameDateFormat == null || exportToPDFFileNameDateFormat.length() == 0) {
				exportToPDFFileNameDateFormat = defaultExportToPDFFileNameDateFormat;
			}
			try {
				exportToPDFFileNameFormat = ZalmerioUtil.replaceAll(exportToPDFFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(System.currentTimeMillis(), exportToPDFFileNameDateFormat));
			} catch (Exception ex) {
				exportToPDFFileNameFormat = ZalmerioUtil.replaceAll(exportToPDFFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(System.currentTimeMillis(), defaultExportToPDFFileNameDateFormat));
			}
			outputFilePrefix = exportToPDFFileNameFormat;			
		} else {
			outputFilePrefix += "-" + DateUtil.formatDate(System.currentTimeMillis(), defaultExportToPDFFileNameDateFormat);
		}			
		
		
		// The stamp is already in the prefix, so generatePDF must not add its own. Heights and
		// skipped pages default to 32 and 0 and are only sent along with a header or footer.
		htmlRequest.addParameter("landscapeValue", String.valueOf(landscape));
		htmlRequest.addParameter("outputFilePrefix", outputFilePrefix);
		htmlRequest.addParameter("includeTimestampInFileName", "false");
		if (pageHeaderString != null) {
			htmlRequest.addParameter("pageHeaderString", pageHeaderString.toString());
			htmlRequest.addParameter("pageHeaderHeight", Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFPageHeaderHeight", "32"));
			htmlRequest.addParameter("pageHeaderPagesToSkip", Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFPageHeaderPagesToSkip", "0"));
		}		
		if (pageFooterString != null) {
			htmlRequest.addParameter("pageFooterString", pageFooterString.toString());
			htmlRequest.addParameter("pageFooterHeight", Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFPageFooterHeight", "32"));
			htmlRequest.addParameter("pageFooterPagesToSkip", Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFPageFooterPagesToSkip", "0"));
		}		
		
	}
	
	
	
	/**
	 * Replaces each map key in str with its value, then expands environment variables; null or
	 * blank input is returned unchanged. The map is a HashMap, so keys are replaced in no fixed
	 * order.
	 */
	private static String upadtePlaceholdersValue(String str, HashMap<String, String> placeholders) {
		if (str == null || str.trim().length() == 0) {
			return str;
		}
		
		Iterator<Map.Entry<String, String>> it = placeholders.entrySet().iterator();
		Map.Entry<String, String> entry = null;
		
		while (it.hasNext()) {
			entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			str = ZalmerioUtil.replaceAll(str, key, value);
		}
		
		str = ZalmerioUtil.replaceWithEnvVariables(str);
		return str;
	}
	
	
	
	
	/**
	 * Builds the aggregate report page URL with the report id, runtime id and fixed print, mail
	 * and pdf flags; no html is set, so generatePDF renders the URL.
	 */
	private static void updateReportHTMLRequest(HTMLRequestQuery query, HTMLRequest htmlRequest) {
		String url = "aggReport.jsp?";
		url += "&mode=" + htmlRequest.getMode();
	
		if (htmlRequest.getBaseUrl() != null) {
			url += "&baseUrl=" + htmlRequest.getBaseUrl();
		}
		url += "&exportTimestamp=" + System.currentTimeMillis();
 
		String reportId = query.getParameter("reportId");
		if (reportId != null && reportId.length() > 0) {
			url += "&reportId=" + reportId;
		}
		
		String reportRuntimeId = query.getParameter("reportRuntimeId");
		if (reportRuntimeId != null && reportRuntimeId.length() > 0) {
			url += "&reportRuntimeId=" + reportRuntimeId;
		}
		
		
		url += "&print=true";
		url += "&mail=true";
		url += "&pdf=true";
		
		
		
		// Named after the report when its id resolves to a report, else ZalmeRio_Center_Report,
		// followed by a yyyyMMddHHmmss stamp.
		String outputFilePrefix = "ZalmeRio_Center_Report";
		if (reportId != null && reportId.length() > 0) {
			Report report = ReportsManager.getInstance().getReportById(reportId);
			if (report != null) {
				String reportName = report.getReportName();
				reportName = ZalmerioUtil.replaceSpecialCharectersFromId(reportName);
				outputFilePrefix = reportName;
			}
		}
		outputFilePrefix += "-" + DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");; 
		htmlRequest.addParameter("outputFilePrefix", outputFilePrefix);
		htmlRequest.addParameter("includeTimestampInFileName", "false");
		
		
		
		if (htmlRequest.getMode() == MODE_CLIENT) {
			if (htmlRequest.getBaseDirectory() != null) {
				url = htmlRequest.getBaseDirectory() + url;
			}			
		} else if (htmlRequest.getMode() == MODE_SERVER) {
			// Server mode makes the URL absolute: the path is prefixed with reports/agg/ and then
			// the base URL, giving <baseUrl>reports/agg/aggReport.jsp?&mode=1&... with server=true
			// at the end. Client mode only prefixes the base directory.
			url = "reports/agg/" + url;
			url += "&server=true";
			if (htmlRequest.getBaseUrl() != null) {
				url = htmlRequest.getBaseUrl() + url;
			}
		}
		
		
		
		
		htmlRequest.setUrl(url);
	}
	
	
	
	

	/**
	 * Does nothing when the key is missing or empty. Otherwise it renders the system health
	 * section named by the key into HTML for export, with charts as images, writes it to a temp
	 * file and sets the output name.
	 */
	private static void updateSystemHealthHTMLRequest(HTMLRequestQuery query, HTMLRequest htmlRequest) {
		String key = query.getParameter("key");		
		if (key != null && key.length() > 0) {
			
			SystemHealthUIRequest uiRequest = new SystemHealthUIRequest();
			// The monitor_collection key needs the collection request subclass, which can carry a
			// collection data filter.
			if (key.equals("monitor_collection")) {
				uiRequest = new SystemHealthCollectionDataUIRequest();
			}
			
			uiRequest.setExportToPDF(true);
			uiRequest.setUserContext(htmlRequest.getUserContext());
			uiRequest.setBaseUrl(htmlRequest.getBaseUrl());
			
			SystemHealthViewModel model = (SystemHealthViewModel)query.getAttribute("SystemHealthViewModel");
			uiRequest.setModel(model);
			
			uiRequest.setKey(key);
			uiRequest.setXml(false);
			// For the SYSTEM_ALERTS key the alerts title and description are hidden; every other
			// key shows them.
			uiRequest.setDisplaySystemAlertsTitle(!key.equals("SYSTEM_ALERTS"));
			uiRequest.setDisplaySystemAlertsTitleDescription(!key.equals("SYSTEM_ALERTS"));
			
			uiRequest.setChartViewType("image");
			
			
			// The filter is looked up in the model's map for this key under collectionDataFilter
			// and applied only when present.
			if (model != null) {
				HashMap<String, Object> keyModel = model.getKeyModel(key);
				if (keyModel != null) {
					SystemHealthCollectionDataUIRequestFilter collectionDataFilter = (SystemHealthCollectionDataUIRequestFilter)keyModel.get("collectionDataFilter");
					if (collectionDataFilter != null) {
						((SystemHealthCollectionDataUIRequest)uiRequest).setCollectionDataFilter(collectionDataFilter);
					}
				}
			}
			
			
			SystemHealthUIResponse uiResponse = SystemHealthViewHelper.getSystemHealthExportToPDFUIResponse(uiRequest);
			if (uiResponse != null) {
				String html = uiResponse.getResponseText().toString();
				if (html != null && html.trim().length() > 0) {
					writeHTMLForPDF(html, "exportSystemHealth_", htmlRequest);
				}
			}
			
			String outputFilePrefix = "ZalmeRio_Center_System_Health";
			String suffix = null;;
			// OVERVIEW and SYSTEM_ALERTS have fixed suffixes; other keys use the unit's display
			// name with spaces turned to underscores, so Disk Space gives
			// ZalmeRio_Center_System_Health_Disk_Space plus a dash and the stamp. An unknown unit
			// adds no suffix.
			if (key.equals("OVERVIEW")) {
				suffix = "_Overview";
			} else if (key.equals("SYSTEM_ALERTS")) {
				suffix = "_System_Alerts";
			} else {
				ZalmeRioSystemHealth systemHealth = ZalmeRioSystemHealth.getInstance();
				SystemHealthUnitConfiguration unitConfig = systemHealth.getUnitConfig(key);
				if (unitConfig != null) {
					suffix = unitConfig.getDisplayName();
					suffix = "_" + ZalmerioUtil.replaceAll(suffix, " ", "_");
				}
			}
			
			if (suffix != null) {
				outputFilePrefix += suffix;
			}
			outputFilePrefix += "-" + DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");; 
			
			// Set even when no HTML was written.
			htmlRequest.addParameter("outputFilePrefix", outputFilePrefix);
			htmlRequest.addParameter("includeTimestampInFileName", "false");
		}
	}
	
	
	
	
	
	/**
	 * Copies the generated HTML response field by field; if a getter throws, the error is logged
	 * and the fields copied so far are kept. The base URL comes from the application root of the
	 * servlet request.
	 */
	public static PDFRequestQuery createPDFRequestQuery(HttpServletRequest request, GenerateHtmlResponse htmlResponse) {
		PDFRequestQuery query = new PDFRequestQuery();
		try {
			query.addParameter("url", htmlResponse.getUrl());
			query.addParameter("html", htmlResponse.getHtml());
			query.addParameter("outputFilePrefix", htmlResponse.getOutputFilePrefix());
			query.addParameter("includeTimestampInFileName", htmlResponse.getIncludeTimestampInFileName());
			
			query.addParameter("pageHeaderString", htmlResponse.getPageHeaderString());
			query.addParameter("pageHeaderHeight", htmlResponse.getPageHeaderHeight());
			query.addParameter("pageHeaderPagesToSkip", htmlResponse.getPageHeaderPagesToSkip()); 
			query.addParameter("pageFooterString", htmlResponse.getPageFooterString());
			query.addParameter("pageFooterHeight", htmlResponse.getPageFooterHeight());
			query.addParameter("pageFooterPagesToSkip", htmlResponse.getPageFooterPagesToSkip());
			
			query.addParameter("windowWidth", htmlResponse.getWindowWidth());
			query.addParameter("landscapeValue", htmlResponse.getLandscapeValue());
		
		} catch (Exception ex) {
			log.error("query was not built properly", ex);
		}
		
		String baseUrl = SiteUtil.getApplicationRoot(request);
		if (baseUrl != null) {
			query.addParameter("baseUrl", baseUrl);
		}
			
	
		return query;
	}	
	
	
	/**
	 * Copies every servlet parameter as given, then adds the application root as baseUrl.
	 */
	public static PDFRequestQuery createPDFRequestQuery(HttpServletRequest request) {
		PDFRequestQuery query = new PDFRequestQuery();
		
		String key = null;
		String value = null;
		
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			value = request.getParameter(key);
			query.addParameter(key, value);
		}
		
		String baseUrl = SiteUtil.getApplicationRoot(request);
		if (baseUrl != null) {
			query.addParameter("baseUrl", baseUrl);
		}
		
		return query;
	}
	
	
	
	
	/**
	 * Only non-empty values are copied, so anything missing keeps the PDFRequest default. The
	 * timestamp flag is read only together with a prefix and is true only for the exact text true.
	 * Heights and skip counts that do not parse as integers are ignored.
	 */
	public static PDFRequest createPDFRequest(PDFRequestQuery query) {
		PDFRequest pdfRequest = new PDFRequest();
		
		String url = query.getParameter("url");
		if (url != null && url.length() > 0) {
			pdfRequest.setUrl(url);
		}
			
		String html = query.getParameter("html");
		if (html != null && html.length() > 0) {
			pdfRequest.setHtml(html);
		}
		
		String outputFilePrefix = query.getParameter("outputFilePrefix");
		if (outputFilePrefix != null && outputFilePrefix.length() > 0) {
			pdfRequest.setOutputFilePrefix(outputFilePrefix);
			
			String includeTimestampInFileNameStr = query.getParameter("includeTimestampInFileName");
			boolean includeTimestampInFileName = (includeTimestampInFileNameStr != null && includeTimestampInFileNameStr.equals("true"));
			pdfRequest.setIncludeTimestampInFileName(includeTimestampInFileName);
		}
		


		String pageHeaderString = query.getParameter("pageHeaderString");
		if (pageHeaderString != null && pageHeaderString.length() > 0) {
			pdfRequest.setPageHeaderString(pageHeaderString);
		}
		
		String pageHeaderHeight = query.getParameter("pageHeaderHeight");
		if (pageHeaderHeight != null && pageHeaderHeight.length() > 0) {
			try {
				pdfRequest.setPageHeaderHeight(Integer.parseInt(pageHeaderHeight));
			} catch (Exception ex) {}
		}
		
		String pageHeaderPagesToSkip = query.getParameter("pageHeaderPagesToSkip");
		if (pageHeaderPagesToSkip != null && pageHeaderPagesToSkip.length() > 0) {
			try {
				pdfRequest.setPageHeaderPagesToSkip(Integer.parseInt(pageHeaderPagesToSkip));
			} catch (Exception ex) {}
		}
		

		String pageFooterString = query.getParameter("pageFooterString");
		if (pageFooterString != null && pageFooterString.length() > 0) {
			pdfRequest.setPageFooterString(pageFooterString);
		}
		
		String pageFooterHeight = query.getParameter("pageFooterHeight");
		if (pageFooterHeight != null && pageFooterHeight.length() > 0) {
			try {
				pdfRequest.setPageFooterHeight(Integer.parseInt(pageFooterHeight));
			} catch (Exception ex) {}
		}

		String pageFooterPagesToSkip = query.getParameter("pageFooterPagesToSkip");
		if (pageFooterPagesToSkip != null && pageFooterPagesToSkip.length() > 0) {
			try {
				pdfRequest.setPageFooterPagesToSkip(Integer.parseInt(pageFooterPagesToSkip));
			} catch (Exception ex) {}
		}
		
		
		
		String windowWidthStr = query.getParameter("windowWidth");
		if (windowWidthStr != null) {
			// -1 marks a width that did not parse, so such input, like an explicit -1, leaves the
			// default user space width.
			int windowWidth = -1;
			try {
				windowWidth = Integer.parseInt(windowWidthStr);
			} catch (Exception ex) {				
			}
			if (windowWidth != -1) {
				pdfRequest.setUserSpaceWidth(windowWidth);
			}
		}
		
		
		String landscapeValueStr = query.getParameter("landscapeValue");
		if (landscapeValueStr != null) {
			// Boolean.parseBoolean does not throw, so any value other than true, ignoring case,
			// gives portrait.
			boolean landscapeValue = true;
			try {
				landscapeValue =  Boolean.parseBoolean(landscapeValueStr);
			} catch (Exception ex) {				
			}
			pdfRequest.setLandscapeValue(landscapeValue);
		}
		
		return pdfRequest;		
	}
	
	
	/**
	 * Sets status 1 on every failure path: no output folder, a URL outside the base URL, neither
	 * URL nor HTML, or an exception while rendering or zipping. A URL takes priority over HTML. On
	 * success the path is relative to the site root, for example temp/pdf/Sales_0_x.pdf, or the
	 * zip name when zip export is chosen.
	 */
	public static PDFResponse generatePDF(PDFRequest request) {
		PDFResponse response = new PDFResponse();
		File output = getPDFFile(request);
		
		if (output == null) {
			response.setStatus(1);
			return response;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(output);
		
			PD4ML pd4ml = new PD4ML();
			initPD4ML(pd4ml, request);
	
			String url = request.getUrl();
			String html = request.getHtml();
		
			if ((url != null) && (url.length() > 0)) {				
				if (!url.startsWith("http://") && !url.startsWith("https://")) {					
					url = "http://" + url;					
				}
				// only the application's own pages are rendered
				if (!url.startsWith(WebUtil.getBaseURL(true))) {
					log.error("Cannot generate PDF from " + url + ", it is not under the application's base url");
					response.setStatus(1);
					return response;
				}
				pd4ml.render(url, fos);
			} else if ((html != null) && (html.trim().length() > 0)) {
				
				html = html.trim();				
				// the html may refer to a temp file written by writeHTMLForPDF
				if (html.startsWith(HTML_FILE_PREFIX)) {
					// A file reference that cannot be read gives null html; StringReader then
					// throws and the catch reports status 1.
					String fileName = html.substring(HTML_FILE_PREFIX.length());
					html = readHTMLForPDF(fileName);
				}
				
				StringReader sr = new StringReader(html);
				
				pd4ml.render(sr, fos);
			} else {
				log.error("Both url and html are NULL, cannot generate PDF");
				response.setStatus(1);
				return response;
			}
		
			
			String path = PDF_FILES_DIR + output.getName();
			
			// The request's own format wins; otherwise the exportToPdfFormat property, default
			// pdf, decides.
			String exportFormat = request.getExportFormat();
			if (exportFormat == null || exportFormat.length() == 0) {
				exportFormat = Configuration.getInstance().getPropertiesManager().getProperty("exportToPdfFormat", EXPORT_FORMAT_PDF);
			}
			if (exportFormat != null && exportFormat.equals(EXPORT_FORMAT_ZIP)) {				
				// getPDFFile always ends names with .pdf, so dropping four characters gives the
				// base name, for example report.pdf becomes report.
				String archiveName = output.getName().substring(0, output.getName().length() - 4);				
				ArchiveService archive = new ArchiveService(getPDFFilesDir().getPath(), archiveName);
				archive.createArchive();
				archive.addFileToArchive(output, output.getName(), "");
				archive.closeArchive();
				path = PDF_FILES_DIR + archive.getArchiveFile().getName();
			}
			
			
			response.setPath(path);
	
		} catch (Exception ex) {
			log.error("Failed to generate pdf from " + request.getUrl(), ex);
			response.setStatus(1);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					
				}
			}
		}
	
		return response;
		
	}
	
	/**
	 * Applies the request's page size, orientation, margins, width, fonts and page marks to the
	 * renderer before rendering.
	 */
	private static void initPD4ML(PD4ML pd4ml, PDFRequest request) {
		
		// Proxy settings go into JVM system properties, so they are shared by the whole process
		// and stay set after this export.
		if ((request.getProxyHost() != null) && (request.getProxyHost().length() != 0) && (request.getProxyPort() != 0)) {
			System.getProperties().setProperty("proxySet", "true");
			System.getProperties().setProperty("proxyHost", request.getProxyHost());
			System.getProperties().setProperty("proxyPort", "" + request.getProxyPort());
		}
		
		pd4ml.setPageSize(request.isLandscapeValue() ? pd4ml.changePageOrientation(request.getFormat()) : request.getFormat());		
		// Margins are taken as millimetres when the unit is mm, else in the renderer's default
		// unit; Insets takes top, left, bottom, right.
		if (request.getUnitsValue().equals("mm"))
			pd4ml.setPageInsetsMM(new Insets(request.getTopValue(),request.getLeftValue(),request.getBottomValue(),request.getRightValue()));
		else
			pd4ml.setPageInsets(new Insets (request.getTopValue(),request.getLeftValue(),request.getBottomValue(),request.getRightValue()));
		pd4ml.setHtmlWidth(request.getUserSpaceWidth());
		pd4ml.enableImgSplit(false);
		pd4ml.protectPhysicalUnitDimensions();
		
		
		// An embedded font source is used only when enabled; a font location that cannot be found
		// is ignored and rendering goes on.
		boolean useFontsJar = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("exportToPdfFormat.useFontsJar", false);
		if (useFontsJar) {
			String fontsJarPath = Configuration.getInstance().getPropertiesManager().getProperty("exportToPdfFormat.fontsJarPath", "java:fonts");
			if (fontsJarPath != null && fontsJarPath.trim().length() > 0) {
				try {
					pd4ml.useTTF(fontsJarPath.trim(), true);
				} catch (FileNotFoundException fe) {
					
				}
			}
		}

		// A header is only set when the request has header HTML; there is no default header.
		if (request.getPageHeaderString() != null) {

			PD4PageMark header = new PD4PageMark( );
			header.setHtmlTemplate(request.getPageHeaderString());
			header.setAreaHeight(-1); //set the height according to the html content 
			header.setPagesToSkip(request.getPageHeaderPagesToSkip());
			pd4ml.setPageHeader(header);
			
		}
		

		// A footer is always set: the request's HTML when present, otherwise a page-number footer
		// with area height 32 in 9 point Arial.
		PD4PageMark footer = new PD4PageMark( );
		if (request.getPageFooterString() != null) {
			footer.setHtmlTemplate(request.getPageFooterString());
			footer.setAreaHeight(-1); //set the height according to the html content 
			footer.setPagesToSkip(request.getPageFooterPagesToSkip());
		} else {
			footer.setAreaHeight(32);
			footer.setFontSize(9);
			footer.setColor(new Color(51, 51, 51));
			footer.setFont(new Font("Arial", Font.PLAIN, 9));
			footer.setInitialPageNumber(1);
		
			// Alignment text is matched ignoring case: left gives 0, right gives 2, anything else
			// 1.
			String pageNumberAlignment = Configuration.getInstance().getPropertiesManager().getProperty("exportToPdfFormat.pageNumberAlignment", "right");
			if (pageNumberAlignment.toLowerCase().equals("left")) {
				footer.setPageNumberAlignment(0);
			} else if (pageNumberAlignment.toLowerCase().equals("right")) {
				footer.setPageNumberAlignment(2);
			} else {
				footer.setPageNumberAlignment(1);
			}
			
			String pageNumberTemplate = Configuration.getInstance().getPropertiesManager().getProperty("exportToPdfFormat.pageNumberTemplate", "Page $[page] of $[total]");
			footer.setPageNumberTemplate(pageNumberTemplate);
		}
		
		pd4ml.setPageFooter(footer);
		
	}
	
	
	
	
	/**
	 * With a prefix the name is the prefix plus, when asked, an underscore and the current
	 * milliseconds; without one it is the milliseconds alone. For example prefix Sales_0 with the
	 * flag gives Sales_0_<millis>.pdf. Returns null when the folder cannot be created.
	 */
	private static File getPDFFile(PDFRequest request) {
		
		String fileName = "";
		String timestamp = String.valueOf(System.currentTimeMillis());
		
		String prefix = request.getOutputFilePrefix();
		if (prefix != null) {
			fileName = prefix;
			if (request.isIncludeTimestampInFileName()) {
				fileName += "_" + timestamp;
			}
		} else {
			fileName = timestamp;
		}
		
		fileName += ".pdf";
		
		// the pdf is always written directly into the pdf files folder, so drop any path parts
		fileName = new File(fileName).getName();
		
		File pdfFilesDir = getPDFFilesDir();
		if (pdfFilesDir == null) {
			return null;
		}
		return new File(pdfFilesDir, fileName);
	}
	
	
	
	/**
	 * Creates the folder under the site root on first use; logs and returns null when it cannot be
	 * created.
	 */
	public static File getPDFFilesDir() {
		
		File pdfFilesDir = new File(Configuration.ZALMERIO_SITE_ROOT + PDF_FILES_DIR);	       
		
        if (!pdfFilesDir.exists()) {
        	if (!pdfFilesDir.mkdirs()) {
        		log.error("Failed to create pdf files folder " + pdfFilesDir.getAbsolutePath());
        		return null;
        	}
        }
        return pdfFilesDir;
	}
	
	
	// writes the html to a temp file and points the request's html at that file
	private static void writeHTMLForPDF(String html, String filePrefix, HTMLRequest htmlRequest) {
		
		// Files go to htmlForPDF under the temp path, named by the prefix plus current
		// milliseconds. Only the bare name goes into the request, and readHTMLForPDF resolves it
		// against the same folder. On any failure the error is logged and html is left unset.
		File htmlFileFolder = new File(Configuration.ZALMERIO_TEMP_PATH + "htmlForPDF/");
		try {
			if (!htmlFileFolder.exists() && !htmlFileFolder.mkdirs()) {
				log.error("Failed to create directories for pdf html output file: " + htmlFileFolder.getAbsolutePath());
			} else {
				File htmlFile = new File(htmlFileFolder, filePrefix + System.currentTimeMillis() + ".html");
				
				FileUtil.writeMessageToFile(htmlFile, html);
				
				htmlRequest.setHtml(HTML_FILE_PREFIX + htmlFile.getName());
			}
		} catch (Exception ex) {
			log.error("Failed to create directories for pdf html output file: " + htmlFileFolder.getAbsolutePath(), ex);
		}
		
	}
	
	
	/**
	 * Returns null when the file does not exist.
	 */
	private static String readHTMLForPDF(String fileName) {
		String html = null;
		
		// only plain file names are written, so drop any path parts
		File htmlFile = new File(Configuration.ZALMERIO_TEMP_PATH + "htmlForPDF/" + new File(fileName).getName());
		if (htmlFile.exists()) {
			html = FileUtil.getStringFormFile(htmlFile);
		}
		
		return html;
	}
	
	
	
}
