/*
 * Abstract base for viewers that turn an aggregate case result into named tables and graphs.
 * Subclasses implement initBasic, init and getTableViewer, and override the empty init hooks. Each
 * create*TableModel method builds a fresh AggCaseTableModel and calls initColumns, then
 * initFilters, then one data hook. createCompareResultViewerTable uses the new, old and shared
 * variants and keeps only the non-empty ones. Source cells built by initSourceGrid share state
 * across rows: sourceImgesMap and currentColorIndex give each source one color. The hasDate flag
 * they set decides whether tables carry the dateless note.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

abstract public class AggCaseResultViewer {
	
	
	/**
	 * Default graph palette; the constructor replaces it with the parsed
	 * "reports.view.graphColors" list whenever that string is non-empty.
	 */
	public Color[] colors = new Color[] {
			Color.decode("#A7FF9B"), Color.decode("#AABBFF"), Color.decode("#FEFE9E"),
			Color.decode("#FC9EB9"), Color.decode("#E5F3FE"), Color.decode("#FAD996"),
			Color.decode("#808080"), Color.decode("#FE0000"), Color.decode("#FEFE00"),
			Color.decode("#EC7A70")
			};
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	/**
	 * Appends the configured separator and "SSS" to the date format, so the defaults give
	 * "MM/dd/yyyy HH:mm:ss.SSS".
	 */
	protected String formatMilliseconds = format +
			Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".")+"SSS";
	protected int lineGraphWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("report.ui.lineChartWidth", 1000);
	protected int lineGraphHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("report.ui.lineChartHeight", 200);
	protected boolean showPieChart = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("report.ui.showPieChart", true);
	
	public Color[] pieColors = new Color[] {
			Color.decode("#A7FF9B"), Color.decode("#AABBFF"), Color.decode("#FEFE9E"),
			Color.decode("#FC9EB9"), Color.decode("#E5F3FE"), 
			Color.decode("#EC7A70")
			};
	public static final String DATELESS_LOG_MESSAGE = "* marks a log whose records don't have a date column";
	protected String baseDirectory = "";
	protected UserContext userContext = null;
	protected Report report = null;

	protected AggReportRuntime reportRuntime = null;
	protected AggSubReportRuntime subReportRuntime = null;
	protected int totalOfResults = -1;
	protected int topResults = -1;
	protected String name = "";
	protected String desc = "";
	protected String id ="";
	protected List graphsList = new ArrayList();
	protected boolean isPrint = false;
	protected boolean isPdf = false;
	protected String applicationRoot = null;
	protected boolean mail = false;
	protected int index = -1;
	protected String type = "";
	/**
	 * Maps a source key (report id, or report name plus host for "Log" sources) to the first cell
	 * built for it, so later rows of the same source reuse its color.
	 */
	protected HashMap sourceImgesMap = new HashMap();
	/**
	 * Hex color names, used both as a directory name in getNextColorPath and as a bgcolor in
	 * getColoredCell; cycled through by currentColorIndex.
	 */
	protected String[] sourceColors = {"7acb93","92b2d2","9bc27d","9cc2b5","a792d3","ca9dd2","cdc780","d4d2b7","d5948d","fcd736","ffb636"};
	protected int currentColorIndex = 0;
	/**
	 * Written by initSourceGrid from the last new source's info; when false,
	 * shouldDisplayDatelessMessage makes the tables carry DATELESS_LOG_MESSAGE.
	 */
	protected boolean hasDate = true;
	protected boolean includeLinksInTableModel = true;
	protected boolean saveImage = true;
	
	public AggCaseResultViewer() {
		
		String graphColorsStr = Configuration.getInstance().getPropertiesManager().getProperty("reports.view.graphColors", "#82BA58,#4D9FCB,#DC713F,#F2EC5B,#C8E5FC,#9DE392,#72D2E5,#EFA876,#FEF08D,#A6F5D2");
		String pieColorsStr = Configuration.getInstance().getPropertiesManager().getProperty("reports.view.pieColors", "#82BA58,#4D9FCB,#DC713F,#F2EC5B,#C8E5FC,#9DE392,#72D2E5,#EFA876,#FEF08D,#A6F5D2");
		// The array length equals the number of comma-separated entries; an entry that
		// Color.decode rejects leaves a null at its index.
		if (graphColorsStr != null && graphColorsStr.length() > 0) {
			String[] colorsArr = graphColorsStr.split(",");
			colors = new Color[colorsArr.length];
			for (int i = 0; i < colorsArr.length; i++) {
				try {
					colors[i] = Color.decode(colorsArr[i]);
				} catch (Exception e) {
				}
			}
		}
		
		if (pieColorsStr != null && pieColorsStr.length() > 0) {
			String[] colorsArr = pieColorsStr.split(",");
			pieColors = new Color[colorsArr.length];
			for (int i = 0; i < colorsArr.length; i++) {
				try {
					pieColors[i] = Color.decode(colorsArr[i]);
				} catch (Exception e) {
				}
			}
		}
		
	}
	
	/**
	 * Copies the result's name, description and id into this viewer's fields.
	 */
	protected void initAggCaseResult(AggCaseResult result) {
		
		this.setName(result.getName());
		this.setDesc(result.getDesc());
		this.setId(result.getId());
		
	}
	
	public abstract void initBasic();
	
	public abstract void init();
	
	public abstract AggResultViewerTable[] getTableViewer();


	public int getTotalOfResults() {
		return totalOfResults;
	}

	public void setTotalOfResults(int totalOfResults) {
		this.totalOfResults = totalOfResults;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List getGraphsList() {
		return graphsList;
	}

	public void setGraphsList(List graphsList) {
		this.graphsList = graphsList;
	}

	public void addGraphView(AggResultViewerGraph graphResult) {
		graphsList.add(graphResult);
	}
	
	public AggResultViewerGraph[] getGraphsResults() {
		return (AggResultViewerGraph[])graphsList.toArray(new AggResultViewerGraph[graphsList.size()]);
	}

	public int getTopResults() {
		return topResults;
	}

	public void setTopResults(int topResults) {
		this.topResults = topResults;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public AggReportRuntime getReportRuntime() {
		return reportRuntime;
	}


	public void setReportRuntime(AggReportRuntime reportRuntime) {
		this.reportRuntime = reportRuntime;
	}
	
	public AggSubReportRuntime getSubReportRuntime() {
		return subReportRuntime;
	}


	public void setSubReportRuntime(AggSubReportRuntime subReportRuntime) {
		this.subReportRuntime = subReportRuntime;
	}


	/**
	 * The dateless check runs after createTableModel, so it sees any hasDate change made while the
	 * data hook filled rows.
	 */
	public AggResultViewerTable[] createSimpleResultViewerTable(String name) {
		AggResultViewerTable result = new AggResultViewerTable();
		result.setName(name);
		result.setTableModel(createTableModel());
		if (shouldDisplayDatelessMessage())
			result.setMessage(DATELESS_LOG_MESSAGE);
		return new AggResultViewerTable[] {result};
		
	}
	/**
	 * Tables are added in the order new, old, shared, and each is skipped when its model is null
	 * or has no rows, so the array can be empty. In print or PDF mode the row count is appended,
	 * e.g. "X New Results (exist only in newest result), 12 results".
	 */
	public AggResultViewerTable[] createCompareResultViewerTable(String name) {
		List list = new ArrayList();
		
		AggCaseTableModel model = createNewTableModel();
		if (model != null && model.getRowsCount() > 0) {
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName= name + " New Results (exist only in newest result)";
			if (this.isPrint() || this.isPdf())
				currentName += ", " + model.getRowsCount()+ " results";
			result.setName(currentName);
			result.setTableModel(model);
			if (shouldDisplayDatelessMessage())
				result.setMessage(DATELESS_LOG_MESSAGE);
			list.add(result);
		}
		
		model = createOldTableModel();
		if (model != null && model.getRowsCount() > 0) {
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName = name + " Old Results (exist only in old results)";
			if (this.isPrint() || this.isPdf())
				currentName += ", " + model.getRowsCount()+ " results";
			result.setName(currentName);
			result.setTableModel(model);
			if (shouldDisplayDatelessMessage())
				result.setMessage(DATELESS_LOG_MESSAGE);
			list.add(result);
		}
		
		model = createBothTableModel();
		if (model != null && model.getRowsCount() > 0) {
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName = name + " Shared Results (exist in all results)";
			if (this.isPrint() || this.isPdf())
				currentName += ", " + model.getRowsCount()+ " results";
			result.setName(currentName);
			result.setTableModel(model);
			if (shouldDisplayDatelessMessage())
				result.setMessage(DATELESS_LOG_MESSAGE);
			list.add(result);
		}
		
		
		return (AggResultViewerTable[])list.toArray(new AggResultViewerTable[list.size()]);
	}
	
	/**
	 * Columns, then filters, then data are always initialised in this order on a model that
	 * already has baseDirectory and userContext set.
	 */
	public AggCaseTableModel createTableModel() {
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = this.showSource();
		info.showPath = this.showPath();
		initColumns(model, info);
		initFilters(model, info);
		initData(model, info);
		return model;
		
	}
	
	public AggCaseTableModel createNewTableModel() {
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = this.showSource();
		info.showPath = this.showPath();
		initColumns(model, info);
		initFilters(model, info);
		initNewData(model, info);
		return model;
		
	}
	
	public AggCaseTableModel createOldTableModel() {
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = this.showSource();
		info.showPath = this.showPath();
		initColumns(model, info);
		initFilters(model, info);
		initOldData(model, info);
		return model;
		
	}
	public AggCaseTableModel createBothTableModel() {
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = this.showSource();
		info.showPath = this.showPath();
		// Only the shared-results model sets showCompareColumn, so only initBothCompareData's
		// columns can include the compare column.
		info.showCompareColumn = true;
		initColumns(model, info);
		initFilters(model, info);
		initBothCompareData(model, info);
		return model;
		
	}
	
	/**
	 * All six hooks are empty here, so without overrides every created model comes back with no
	 * columns, filters or rows.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo) {
		
	}

	protected void initFilters(AggCaseTableModel model, InitInfo initInfo) {
		
	}

	protected void initData(AggCaseTableModel model, InitInfo initInfo) {
		
	}
	
	
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo) {
		
	}
	
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo) {
		
	}
	
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo) {
		
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	public boolean isPrint() {
		return isPrint;
	}

	public void setPrint(boolean isPrint) {
		this.isPrint = isPrint;
	}

	public boolean isPdf() {
		return isPdf;
	}

	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * A positive time on reportRuntime wins; otherwise the subreport's time is used. For example,
	 * runtime start 0 and subreport start 500 give start 500, so the result is true. With
	 * reportRuntime null the result is false even if a subreport runtime is set.
	 */
	protected boolean isOverTime() {
		if (reportRuntime != null) {
			long startTime = reportRuntime.getStartTime() <= 0 ? (subReportRuntime != null ? subReportRuntime.getStartTime() : -1) : reportRuntime.getStartTime();
			long endTime = reportRuntime.getEndTime() <= 0 ? (subReportRuntime != null ? subReportRuntime.getEndTime() : -1) : reportRuntime.getEndTime();
			return startTime > 0 || endTime > 0;
		}
		return false;
	}
	
	protected boolean isShowPie() {
		return showPieChart;
	}
	
	protected boolean isGroup() {
		return report != null && report instanceof ReportGroup;
	}
	protected boolean isCompare() {
		return report != null && report instanceof AggReportCompare;
	}
	
	
	/**
	 * Gives the same result as isGroup; the value is copied into InitInfo.showSource by every
	 * create*TableModel call.
	 */
	protected boolean showSource() {
		return report != null && report instanceof ReportGroup;
	}
	
	/**
	 * Gives the same result as isGroup; the value drives whether initSourceGrid writes the extra
	 * source cell.
	 */
	protected boolean showPath() {
		return report != null && report instanceof ReportGroup;
	}
	
	/**
	 * Falls back to "Report" when no runtime has been set.
	 */
	protected String getSourceDispayName() {
		if (reportRuntime != null)
			return reportRuntime.getSourceDisplayName();
		return "Report";
	}
	
	/**
	 * Uses up one color, giving baseDirectory + "images/dashboard/colors/<hex>/app.gif".
	 */
	protected String getNextColorPath() {
		String color = getNextColor();
		return baseDirectory+"images/dashboard/colors/"+color+"/app.gif"; 
		
	}
	
	/**
	 * The index grows by one on every call and wraps with modulo; with the default 11 entries, the
	 * 12th call returns the first color again.
	 */
	protected String getNextColor() {
		String color = sourceColors[this.currentColorIndex % sourceColors.length];
		this.currentColorIndex++;
		return color;
		
	}
	
	/**
	 * Builds a small HTML table whose single cell is filled with the given color; print and PDF
	 * output use it in place of the color image path.
	 */
	protected String getColoredCell(String color) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table width=\"14\" height=\"10\">");
		buffer.append("<tr>");
		buffer.append("<td width=\"10\" height=\"12\" style=\"font-size:2pt\" bgcolor=\"").append(color).append("\">");
		buffer.append("&nbsp;");
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		return buffer.toString();
		
	}
	
	/**
	 * Writes into row i starting at column col: two cells (source, then name) when showPath is
	 * set, otherwise one. col is a local copy, so the caller must advance its own column index.
	 * When the unit or its report is null, it writes an empty source cell (if showPath) and an
	 * empty GridValue.
	 */
	protected void initSourceGrid(ReportRuntimeUnit sourceUnit, GridValue[][] data, int i, int col, InitInfo initInfo, List reportSourceInfos) {
		Report rep = sourceUnit == null ? null : sourceUnit.getReport();
		if (rep != null) {
			String prefix = null;
			if (initInfo.showPath) {
				String id = rep.getId();
				// For "Log" sources the cache key becomes the report name, with " (host)" appended
				// when a host name is present.
				if (this.getReportRuntime() != null && this.getReportRuntime().getSourceDisplayName().equals("Log")) {
					id = rep.getReportName();
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							id = id+" ("+host+")";
					}
					
				}
				ReportSourceInfo sourceInfo = null;
				ReportSourceInfo tmp = null;
				// With no extra infos, the unit's own source info is copied. Otherwise the first
				// list entry becomes the base and every later entry is merged into it with
				// addExtenralReportSourceInfo.
				if (reportSourceInfos == null || reportSourceInfos.size() == 0)
					sourceInfo = new ReportSourceInfo(sourceUnit.getSourceInfo());
				else {
					for (int j=0; j<reportSourceInfos.size(); j++) {
						tmp = (ReportSourceInfo) reportSourceInfos.get(j);
						if (j == 0) {
							tmp = (ReportSourceInfo) reportSourceInfos.get(j);
							sourceInfo = new ReportSourceInfo(tmp);
						} else {
							sourceInfo.addExtenralReportSourceInfo(tmp);
						}
					}
				}
				
				
				// On a cache hit with no extra infos, the cached cell is reused unchanged. With
				// extra infos, the text after "^" is cut off and the merged info is appended, so
				// "img.gif^a" becomes "img.gif^<merged>" (just "img.gif" in print or PDF).
				GridValue imgValue = (GridValue)sourceImgesMap.get(id);
				if (imgValue != null) {
					if (reportSourceInfos == null || reportSourceInfos.size() == 0) {
						if (this.isPrint() || this.isPdf()) {
							data[i][col++] = imgValue;
						} else {
							data[i][col++] = imgValue;
						}
					} else {
						Object value = imgValue.getValue();
						if (value instanceof String) {
							String valueStr = (String)value;
							int index = valueStr.indexOf("^");
							if (index > -1)
								valueStr = valueStr.substring(0, index);
							value = valueStr;
						}
						if (sourceInfo != null && sourceInfo.getAsString().length() > 0) {
							if (this.isPrint() || this.isPdf()) {
								data[i][col++] = new GridValue(value);
							} else {
								data[i][col++] = new GridValue(value+"^"+sourceInfo.getAsString());
							}
						} else {
							data[i][col++] = new GridValue("");
						}
						
					}
					
				} else {
					// On a cache miss, the next color is used: an HTML swatch in print or PDF
					// mode, otherwise the image path plus "^" plus the info text. The resulting
					// cell is cached under the key even when it is empty.
					if (sourceInfo != null && sourceInfo.getAsString().length() > 0) {
						if (this.isPrint() || this.isPdf()) {
							String color = getNextColor();
							data[i][col++] = new GridValue(getColoredCell(color));
						} else {
							String img = getNextColorPath();
							data[i][col++] = new GridValue(img+"^"+sourceInfo.getAsString());
						}
						this.setHasDate(sourceInfo.isHasDate());
					} else {
						data[i][col++] = new GridValue("");
					}
					sourceImgesMap.put(id, data[i][col-1]);
				}
				// The "* " prefix marks a source without a date column, which is what
				// DATELESS_LOG_MESSAGE refers to.
				if (sourceInfo != null && !sourceInfo.isHasDate())
					prefix = "* ";
			}
			String name = rep.getReportName();
			if (prefix != null)
				name = prefix+name;
			
			// The host is appended after any prefix, e.g. "* Access (web1)".
			if (sourceUnit != null && sourceUnit.getSourceInfo() != null) {
				String host = sourceUnit.getSourceInfo().getHostName();
				if (host != null && host.length() > 0)
					name = name+" ("+host+")";
			}
			
			data[i][col++] = new GridValue(name);
		} else {
			
			if (initInfo.showPath)
				data[i][col++] = new GridValue("");
			data[i][col++] = new GridValue();
		}
	}
	
	
	/**
	 * Flags handed from the create*TableModel methods to the init hooks and initSourceGrid, so all
	 * of them see the same layout choices.
	 */
	static class InitInfo {
		boolean showCompareColumn = false;
		boolean showSource = false;
		boolean showPath = false;
		
	}
	
	public boolean isHasDate() {
		return hasDate;
	}
	public void setHasDate(boolean hasDate) {
		this.hasDate = hasDate;
	}
	public boolean isIncludeLinksInTableModel() {
		return includeLinksInTableModel;
	}
	public void setIncludeLinksInTableModel(boolean includeLinksInTableModel) {
		this.includeLinksInTableModel = includeLinksInTableModel;
	}
	
	/**
	 * Reflects the hasDate value at the time of the call, which the last initSourceGrid call may
	 * have changed.
	 */
	public boolean shouldDisplayDatelessMessage() {
		return !this.isHasDate();
	}
	
	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}
	public String getApplicationRoot() {
		return applicationRoot;
	}

	public void setApplicationRoot(String applicationRoot) {
		this.applicationRoot = applicationRoot;
	}
	public String getDrillDownLink(String link) {
		
		// Defaults the component id to "ZalmeRio".
		return this.getDrillDownLink(link, "ZalmeRio");
	}
	
	/**
	 * Replacements run in this order, so "&" becomes "%26" and then its "%" becomes "%25". For
	 * example, "a b&c" ends as "a%252520b%2526c". The result is prefixed with applicationRoot and
	 * the componentAction.jsp forward path. A null or empty link is returned unchanged.
	 */
	public String getDrillDownLink(String link, String compId) {
		if (link != null && link.length() > 0) {
			
			link = ZalmerioUtil.replaceAll(link, "&", "%26");
			link = ZalmerioUtil.replaceAll(link, "%", "%25");
			link = ZalmerioUtil.replaceAll(link, " ", "%252520");
			link = ZalmerioUtil.replaceAll(link, "?", "%3F");
			link = this.getApplicationRoot() + "componentAction.jsp?selectedCompId="+compId+"&forward=root.jsp?mainPage=reports/agg/"+link;
		}
		return link;
	}
	
	/**
	 * Dereferences report, so report must be set first; true only when the report type equals
	 * "transaction".
	 */
	protected boolean isTxExpo() {
		String reportType = this.report.getReportType();
		return reportType != null && reportType.equals("transaction");
	}
	
	public int getLineGraphWidth() {
		return lineGraphWidth;
	}
	public void setLineGraphWidth(int lineGraphWidth) {
		this.lineGraphWidth = lineGraphWidth;
	}
	public int getLineGraphHeight() {
		return lineGraphHeight;
	}
	public void setLineGraphHeight(int lineGraphHeight) {
		this.lineGraphHeight = lineGraphHeight;
	}

	public boolean isSaveImage() {
		return saveImage;
	}

	public void setSaveImage(boolean isSaveImage) {
		this.saveImage = isSaveImage;
	}

}
