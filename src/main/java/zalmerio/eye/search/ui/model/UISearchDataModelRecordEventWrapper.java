package zalmerio.eye.search.ui.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.ui.model.result.AnalyticsLink;
import zalmerio.eye.search.ui.model.result.LogViewLink;
import zalmerio.eye.util.text.TextFormatter;

/**
 * Wrapper for event records.
 */
public class UISearchDataModelRecordEventWrapper extends UISearchDataModelEventWrapper implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize,
	 * so keep it fixed unless the serialized form is meant to break.
	 */
	private static final long serialVersionUID = -679945283930092995L;
	protected String logId;
	/**
	 * The name, host and applications strings start empty rather than null, so readers that never
	 * had them set get "" back, while logId starts null.
	 */
	protected String logName = "";
	protected String hostName = "";
	protected String applications = "";
	@SuppressWarnings("rawtypes")
	protected List applicationNames = null;
	/**
	 * The four display HTML variants are independent fields with no link between them, so setting
	 * one never updates the others.
	 */
	protected String recordDisplayHtml;
	protected String recordDisplayHtmlWithoutAnalytics;
	protected String recordDisplayHtmlShort;
	protected String recordDisplayHtmlShortWithoutAnalytics;
	protected String recordDateStr;
	protected String generalClass = "";
	protected String actionsClass = "";
	protected boolean isDashboardValid;
	protected boolean dashboardAnalysisActive;
	protected boolean logDashboardEnabled;
	protected double riskLevel;
	/**
	 * The value -1 is the default until a setter supplies another one; nothing here checks the
	 * range passed in.
	 */
	protected int riskBgSuffix = -1;
	protected String riskText = "";
	protected String riskTextClass = "";
	protected String riskBorderClass = "";
	protected String riskImageClass = "";
	protected String analyticsH;
	protected boolean longRecord = false;
	/**
	 * Records start collapsed; only setCollapsed changes this.
	 */
	protected boolean collapsed = true;
	protected boolean containsDashboardAnalysis = false;
	protected String onMouseOver = "";
	protected String onMouseOut = "";
	protected String onMouseLeave = "";
	protected String zoomIntoLogLink;
	protected String zoomIntoLogMouseActionsString;
	protected String zoomIntoLogMouseActionsStringMessage;
	protected String zoomIntoDashboardLink;
	protected String zoomIntoDashboardMouseActionsString;
	protected String zoomIntoDashboardMouseActionsStringMessage;
	protected boolean allEventsCollapsed;
	protected boolean isShowEventFullText = false;
	protected String sourceStyle;
	protected String sourceName;
	/**
	 * Because the class is Serializable, any non-null formatter, link or collection value is
	 * written along with the record, so those objects must be serializable or writing fails.
	 */
	protected Map<String, TextFormatter> textFormatters = new HashMap<String, TextFormatter>();
	/**
	 * This set and the map below start empty but have no lazy re-creation, so passing null to
	 * their setters leaves them null.
	 */
	protected Set<Integer> indicesToSkip = new HashSet<Integer>();
	protected Map<Integer, Integer> indexToPlace = new HashMap<Integer, Integer>();
	protected LogViewLink logViewLink;
	protected AnalyticsLink analyticsLink;
	/**
	 * Column data is keyed by column name; it starts empty and is re-created by addColumnData if
	 * set to null.
	 */
	protected Map<String, String> allColumnData = new HashMap<String, String>();
	protected boolean isUnparsed = false;

	/**
	 * Returns the log id.
	 * 
	 * @return the log id.
	 */
	public String getLogId()
	{
		return logId;
	}

	/**
	 * Sets the log id.
	 * 
	 * @param logId
	 *            The log id to set.
	 */
	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	/**
	 * Returns the log name.
	 * 
	 * @return the log name.
	 */
	public String getLogName()
	{
		return logName;
	}

	/**
	 * Sets the log name.
	 * 
	 * @param logName
	 *            The log name to set.
	 */
	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	/**
	 * Returns the host name.
	 * 
	 * @return the host name.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Sets the host name.
	 * 
	 * @param hostName
	 *            The host name to set.
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * Returns the applications.
	 * 
	 * @return the applications.
	 */
	public String getApplications()
	{
		return applications;
	}

	/**
	 * Sets the applications.
	 * 
	 * @param applications
	 *            The applications to set.
	 */
	public void setApplications(String applications)
	{
		this.applications = applications;
	}

	/**
	 * Returns the applicationNames.
	 * 
	 * @return the applicationNames.
	 */
	@SuppressWarnings("rawtypes")
	public List getApplicationNames()
	{
		return applicationNames;
	}

	/**
	 * Sets the applicationNames.
	 * 
	 * @param applicationNames
	 *            The applicationNames to set.
	 */
	@SuppressWarnings("rawtypes")
	public void setApplicationNames(List applicationNames)
	{
		this.applicationNames = applicationNames;
	}

	/**
	 * Returns the recordDisplayHtml.
	 * 
	 * @return the recordDisplayHtml.
	 */
	public String getRecordDisplayHtml()
	{
		return recordDisplayHtml;
	}

	/**
	 * Sets the recordDisplayHtml.
	 * 
	 * @param recordDisplayHtml
	 *            The recordDisplayHtml to set.
	 */
	public void setRecordDisplayHtml(String recordDisplayHtml)
	{
		this.recordDisplayHtml = recordDisplayHtml;
	}

	/**
	 * Returns the recordDisplayHtmlWithoutAnalytics.
	 * 
	 * @return the recordDisplayHtmlWithoutAnalytics.
	 */
	public String getRecordDisplayHtmlWithoutAnalytics()
	{
		return recordDisplayHtmlWithoutAnalytics;
	}

	/**
	 * Sets the recordDisplayHtmlWithoutAnalytics.
	 * 
	 * @param recordDisplayHtmlWithoutAnalytics
	 *            The recordDisplayHtmlWithoutAnalytics to set.
	 */
	public void setRecordDisplayHtmlWithoutAnalytics(String recordDisplayHtmlWithoutAnalytics)
	{
		this.recordDisplayHtmlWithoutAnalytics = recordDisplayHtmlWithoutAnalytics;
	}

	/**
	 * Returns the recordDisplayHtmlShort.
	 * 
	 * @return the recordDisplayHtmlShort.
	 */
	public String getRecordDisplayHtmlShort()
	{
		return recordDisplayHtmlShort;
	}

	/**
	 * Sets the recordDisplayHtmlShort.
	 * 
	 * @param recordDisplayHtmlShort
	 *            The recordDisplayHtmlShort to set.
	 */
	public void setRecordDisplayHtmlShort(String recordDisplayHtmlShort)
	{
		this.recordDisplayHtmlShort = recordDisplayHtmlShort;
	}

	/**
	 * Returns the recordDisplayHtmlShortWithoutAnalytics.
	 * 
	 * @return the recordDisplayHtmlShortWithoutAnalytics.
	 */
	public String getRecordDisplayHtmlShortWithoutAnalytics()
	{
		return recordDisplayHtmlShortWithoutAnalytics;
	}

	/**
	 * Sets the recordDisplayHtmlShortWithoutAnalytics.
	 * 
	 * @param recordDisplayHtmlShortWithoutAnalytics
	 *            The recordDisplayHtmlShortWithoutAnalytics to set.
	 */
	public void setRecordDisplayHtmlShortWithoutAnalytics(String recordDisplayHtmlShortWithoutAnalytics)
	{
		this.recordDisplayHtmlShortWithoutAnalytics = recordDisplayHtmlShortWithoutAnalytics;
	}

	/**
	 * Returns the recordDateStr.
	 * 
	 * @return the recordDateStr.
	 */
	public String getRecordDateStr()
	{
		return recordDateStr;
	}

	/**
	 * Sets the recordDateStr.
	 * 
	 * @param recordDateStr
	 *            The recordDateStr to set.
	 */
	public void setRecordDateStr(String recordDateStr)
	{
		this.recordDateStr = recordDateStr;
	}

	/**
	 * Returns the generalClass.
	 * 
	 * @return the generalClass.
	 */
	public String getGeneralClass()
	{
		return generalClass;
	}

	/**
	 * Sets the generalClass.
	 * 
	 * @param generalClass
	 *            The generalClass to set.
	 */
	public void setGeneralClass(String generalClass)
	{
		this.generalClass = generalClass;
	}

	/**
	 * Returns the actionsClass.
	 * 
	 * @return the actionsClass.
	 */
	public String getActionsClass()
	{
		return actionsClass;
	}

	/**
	 * Sets the actionsClass.
	 * 
	 * @param actionsClass
	 *            The actionsClass to set.
	 */
	public void setActionsClass(String actionsClass)
	{
		this.actionsClass = actionsClass;
	}

	/**
	 * Returns the isDashboardValid.
	 * 
	 * @return the isDashboardValid.
	 */
	public boolean isDashboardValid()
	{
		return isDashboardValid;
	}

	/**
	 * Sets the isDashboardValid.
	 * 
	 * @param isDashboardValid
	 *            The isDashboardValid to set.
	 */
	public void setDashboardValid(boolean isDashboardValid)
	{
		this.isDashboardValid = isDashboardValid;
	}

	/**
	 * Returns the dashboardAnalysisActive.
	 * 
	 * @return the dashboardAnalysisActive.
	 */
	public boolean isDashboardAnalysisActive()
	{
		return dashboardAnalysisActive;
	}

	/**
	 * Sets the dashboardAnalysisActive.
	 * 
	 * @param dashboardAnalysisActive
	 *            The dashboardAnalysisActive to set.
	 */
	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive)
	{
		this.dashboardAnalysisActive = dashboardAnalysisActive;
	}

	/**
	 * Returns the logDashboardEnabled.
	 * 
	 * @return the logDashboardEnabled.
	 */
	public boolean isLogDashboardEnabled()
	{
		return logDashboardEnabled;
	}

	/**
	 * Sets the logDashboardEnabled.
	 * 
	 * @param logDashboardEnabled
	 *            The logDashboardEnabled to set.
	 */
	public void setLogDashboardEnabled(boolean logDashboardEnabled)
	{
		this.logDashboardEnabled = logDashboardEnabled;
	}

	/**
	 * Returns the riskLevel.
	 * 
	 * @return the riskLevel.
	 */
	public double getRiskLevel()
	{
		return riskLevel;
	}

	/**
	 * Sets the riskLevel.
	 * 
	 * @param riskLevel
	 *            The riskLevel to set.
	 */
	public void setRiskLevel(double riskLevel)
	{
		this.riskLevel = riskLevel;
	}

	/**
	 * Returns the riskBgSuffix.
	 * 
	 * @return the riskBgSuffix.
	 */
	public int getRiskBgSuffix()
	{
		return riskBgSuffix;
	}

	/**
	 * Sets the riskBgSuffix.
	 * 
	 * @param riskBgSuffix
	 *            The riskBgSuffix to set.
	 */
	public void setRiskBgSuffix(int riskBgSuffix)
	{
		this.riskBgSuffix = riskBgSuffix;
	}

	/**
	 * Returns the riskText.
	 * 
	 * @return the riskText.
	 */
	public String getRiskText()
	{
		return riskText;
	}

	/**
	 * Sets the riskText.
	 * 
	 * @param riskText
	 *            The riskText to set.
	 */
	public void setRiskText(String riskText)
	{
		this.riskText = riskText;
	}

	/**
	 * Returns the riskTextClass.
	 * 
	 * @return the riskTextClass.
	 */
	public String getRiskTextClass()
	{
		return riskTextClass;
	}

	/**
	 * Sets the riskTextClass.
	 * 
	 * @param riskTextClass
	 *            The riskTextClass to set.
	 */
	public void setRiskTextClass(String riskTextClass)
	{
		this.riskTextClass = riskTextClass;
	}

	/**
	 * Returns the riskBorderClass.
	 * 
	 * @return the riskBorderClass.
	 */
	public String getRiskBorderClass()
	{
		return riskBorderClass;
	}

	/**
	 * Sets the riskBorderClass.
	 * 
	 * @param riskBorderClass
	 *            The riskBorderClass to set.
	 */
	public void setRiskBorderClass(String riskBorderClass)
	{
		this.riskBorderClass = riskBorderClass;
	}

	/**
	 * Returns the riskImageClass.
	 * 
	 * @return the riskImageClass.
	 */
	public String getRiskImageClass()
	{
		return riskImageClass;
	}

	/**
	 * Sets the riskImageClass.
	 * 
	 * @param riskImageClass
	 *            The riskImageClass to set.
	 */
	public void setRiskImageClass(String riskImageClass)
	{
		this.riskImageClass = riskImageClass;
	}

	/**
	 * Returns the analyticsH.
	 * 
	 * @return the analyticsH.
	 */
	public String getAnalyticsH()
	{
		return analyticsH;
	}

	/**
	 * Sets the analyticsH.
	 * 
	 * @param analyticsH
	 *            The analyticsH to set.
	 */
	public void setAnalyticsH(String analyticsH)
	{
		this.analyticsH = analyticsH;
	}

	/**
	 * Returns the longRecord.
	 * 
	 * @return the longRecord.
	 */
	public boolean isLongRecord()
	{
		return longRecord;
	}

	/**
	 * Sets the longRecord.
	 * 
	 * @param longRecord
	 *            The longRecord to set.
	 */
	public void setLongRecord(boolean longRecord)
	{
		this.longRecord = longRecord;
	}

	/**
	 * Returns the collapsed.
	 * 
	 * @return the collapsed.
	 */
	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * Sets the collapsed.
	 * 
	 * @param collapsed
	 *            The collapsed to set.
	 */
	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	/**
	 * Returns the containsDashboardAnalysis.
	 * 
	 * @return the containsDashboardAnalysis.
	 */
	public boolean isContainsDashboardAnalysis()
	{
		return containsDashboardAnalysis;
	}

	/**
	 * Sets the containsDashboardAnalysis.
	 * 
	 * @param containsDashboardAnalysis
	 *            The containsDashboardAnalysis to set.
	 */
	public void setContainsDashboardAnalysis(boolean containsDashboardAnalysis)
	{
		this.containsDashboardAnalysis = containsDashboardAnalysis;
	}

	/**
	 * Returns the onMouseOver.
	 * 
	 * @return the onMouseOver.
	 */
	public String getOnMouseOver()
	{
		return onMouseOver;
	}

	/**
	 * Sets the onMouseOver.
	 * 
	 * @param onMouseOver
	 *            The onMouseOver to set.
	 */
	public void setOnMouseOver(String onMouseOver)
	{
		this.onMouseOver = onMouseOver;
	}

	/**
	 * Returns the onMouseOut.
	 * 
	 * @return the onMouseOut.
	 */
	public String getOnMouseOut()
	{
		return onMouseOut;
	}

	/**
	 * Sets the onMouseOut.
	 * 
	 * @param onMouseOut
	 *            The onMouseOut to set.
	 */
	public void setOnMouseOut(String onMouseOut)
	{
		this.onMouseOut = onMouseOut;
	}

	/**
	 * Returns the onMouseLeave.
	 * 
	 * @return the onMouseLeave.
	 */
	public String getOnMouseLeave()
	{
		return onMouseLeave;
	}

	/**
	 * Sets the onMouseLeave.
	 * 
	 * @param onMouseLeave
	 *            The onMouseLeave to set.
	 */
	public void setOnMouseLeave(String onMouseLeave)
	{
		this.onMouseLeave = onMouseLeave;
	}

	/**
	 * Returns the zoomIntoLogLink.
	 * 
	 * @return the zoomIntoLogLink.
	 */
	public String getZoomIntoLogLink()
	{
		return zoomIntoLogLink;
	}

	/**
	 * Sets the zoomIntoLogLink.
	 * 
	 * @param zoomIntoLogLink
	 *            The zoomIntoLogLink to set.
	 */
	public void setZoomIntoLogLink(String zoomIntoLogLink)
	{
		this.zoomIntoLogLink = zoomIntoLogLink;
	}

	/**
	 * Returns the zoomIntoLogMouseActionsString.
	 * 
	 * @return the zoomIntoLogMouseActionsString.
	 */
	public String getZoomIntoLogMouseActionsString()
	{
		return zoomIntoLogMouseActionsString;
	}

	/**
	 * Sets the zoomIntoLogMouseActionsString.
	 * 
	 * @param zoomIntoLogMouseActionsString
	 *            The zoomIntoLogMouseActionsString to set.
	 */
	public void setZoomIntoLogMouseActionsString(String zoomIntoLogMouseActionsString)
	{
		this.zoomIntoLogMouseActionsString = zoomIntoLogMouseActionsString;
	}

	/**
	 * Returns the zoomIntoLogMouseActionsStringMessage.
	 * 
	 * @return the zoomIntoLogMouseActionsStringMessage.
	 */
	public String getZoomIntoLogMouseActionsStringMessage()
	{
		return zoomIntoLogMouseActionsStringMessage;
	}

	/**
	 * Sets the zoomIntoLogMouseActionsStringMessage.
	 * 
	 * @param zoomIntoLogMouseActionsStringMessage
	 *            The zoomIntoLogMouseActionsStringMessage to set.
	 */
	public void setZoomIntoLogMouseActionsStringMessage(String zoomIntoLogMouseActionsStringMessage)
	{
		this.zoomIntoLogMouseActionsStringMessage = zoomIntoLogMouseActionsStringMessage;
	}

	/**
	 * Returns the zoomIntoDashboardLink.
	 * 
	 * @return the zoomIntoDashboardLink.
	 */
	public String getZoomIntoDashboardLink()
	{
		return zoomIntoDashboardLink;
	}

	/**
	 * Sets the zoomIntoDashboardLink.
	 * 
	 * @param zoomIntoDashboardLink
	 *            The zoomIntoDashboardLink to set.
	 */
	public void setZoomIntoDashboardLink(String zoomIntoDashboardLink)
	{
		this.zoomIntoDashboardLink = zoomIntoDashboardLink;
	}

	/**
	 * Returns the zoomIntoDashboardMouseActionsString.
	 * 
	 * @return the zoomIntoDashboardMouseActionsString.
	 */
	public String getZoomIntoDashboardMouseActionsString()
	{
		return zoomIntoDashboardMouseActionsString;
	}

	/**
	 * Sets the zoomIntoDashboardMouseActionsString.
	 * 
	 * @param zoomIntoDashboardMouseActionsString
	 *            The zoomIntoDashboardMouseActionsString to set.
	 */
	public void setZoomIntoDashboardMouseActionsString(String zoomIntoDashboardMouseActionsString)
	{
		this.zoomIntoDashboardMouseActionsString = zoomIntoDashboardMouseActionsString;
	}

	/**
	 * Returns the zoomIntoDashboardMouseActionsStringMessage.
	 * 
	 * @return the zoomIntoDashboardMouseActionsStringMessage.
	 */
	public String getZoomIntoDashboardMouseActionsStringMessage()
	{
		return zoomIntoDashboardMouseActionsStringMessage;
	}

	/**
	 * Sets the zoomIntoDashboardMouseActionsStringMessage.
	 * 
	 * @param zoomIntoDashboardMouseActionsStringMessage
	 *            The zoomIntoDashboardMouseActionsStringMessage to set.
	 */
	public void setZoomIntoDashboardMouseActionsStringMessage(String zoomIntoDashboardMouseActionsStringMessage)
	{
		this.zoomIntoDashboardMouseActionsStringMessage = zoomIntoDashboardMouseActionsStringMessage;
	}

	/**
	 * Returns the allEventsCollapsed.
	 * 
	 * @return the allEventsCollapsed.
	 */
	public boolean isAllEventsCollapsed()
	{
		return allEventsCollapsed;
	}

	/**
	 * Sets the allEventsCollapsed.
	 * 
	 * @param allEventsCollapsed
	 *            The allEventsCollapsed to set.
	 */
	public void setAllEventsCollapsed(boolean allEventsCollapsed)
	{
		this.allEventsCollapsed = allEventsCollapsed;
	}

	/**
	 * Returns the isShowEventFullText.
	 * 
	 * @return the isShowEventFullText.
	 */
	public boolean isShowEventFullText()
	{
		return isShowEventFullText;
	}

	/**
	 * Sets the isShowEventFullText.
	 * 
	 * @param isShowEventFullText
	 *            The isShowEventFullText to set.
	 */
	public void setShowEventFullText(boolean isShowEventFullText)
	{
		this.isShowEventFullText = isShowEventFullText;
	}

	/**
	 * Returns the sourceStyle.
	 * 
	 * @return the sourceStyle.
	 */
	public String getSourceStyle()
	{
		return sourceStyle;
	}

	/**
	 * Sets the sourceStyle.
	 * 
	 * @param sourceStyle
	 *            The sourceStyle to set.
	 */
	public void setSourceStyle(String sourceStyle)
	{
		this.sourceStyle = sourceStyle;
	}

	/**
	 * Returns the sourceName.
	 * 
	 * @return the sourceName.
	 */
	public String getSourceName()
	{
		return sourceName;
	}

	/**
	 * Sets the sourceName.
	 * 
	 * @param sourceName
	 *            The sourceName to set.
	 */
	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	/**
	 * Returns the textFormatters.
	 * 
	 * @return the textFormatters.
	 */
	public Map<String, TextFormatter> getTextFormatters()
	{
		// This returns the live map, not a copy, so changes made by callers affect this record. It
		// may be null after setTextFormatters(null), until addTextFormatter runs.
		return textFormatters;
	}

	/**
	 * Sets the textFormatters.
	 * 
	 * @param textFormatters
	 *            The textFormatters to set.
	 */
	public void setTextFormatters(Map<String, TextFormatter> textFormatters)
	{
		// The map passed in is stored by reference, so later changes by the caller show through
		// here. Null is accepted.
		this.textFormatters = textFormatters;
	}

	/**
	 * Returns the indicesToSkip.
	 * 
	 * @return the indicesToSkip.
	 */
	public Set<Integer> getIndicesToSkip()
	{
		// This returns the live set, so changes made by callers change this record's state.
		return indicesToSkip;
	}

	/**
	 * Sets the indicesToSkip.
	 * 
	 * @param indicesToSkip
	 *            The indicesToSkip to set.
	 */
	public void setIndicesToSkip(Set<Integer> indicesToSkip)
	{
		// The set is stored by reference, and null is kept as is.
		this.indicesToSkip = indicesToSkip;
	}

	/**
	 * Returns the indexToPlace.
	 * 
	 * @return the indexToPlace.
	 */
	public Map<Integer, Integer> getIndexToPlace()
	{
		// This returns the live map, not a copy.
		return indexToPlace;
	}

	/**
	 * Sets the indexToPlace.
	 * 
	 * @param indexToPlace
	 *            The indexToPlace to set.
	 */
	public void setIndexToPlace(Map<Integer, Integer> indexToPlace)
	{
		// The map is stored by reference, and null is kept as is.
		this.indexToPlace = indexToPlace;
	}

	/**
	 * Returns the logViewLink.
	 * 
	 * @return the logViewLink.
	 */
	public LogViewLink getLogViewLink()
	{
		return logViewLink;
	}

	/**
	 * Sets the logViewLink.
	 * 
	 * @param logViewLink
	 *            The logViewLink to set.
	 */
	public void setLogViewLink(LogViewLink logViewLink)
	{
		this.logViewLink = logViewLink;
	}

	/**
	 * Returns the analyticsLink.
	 * 
	 * @return the analyticsLink.
	 */
	public AnalyticsLink getAnalyticsLink()
	{
		return analyticsLink;
	}

	/**
	 * Sets the analyticsLink.
	 * 
	 * @param analyticsLink
	 *            The analyticsLink to set.
	 */
	public void setAnalyticsLink(AnalyticsLink analyticsLink)
	{
		this.analyticsLink = analyticsLink;
	}

	/**
	 * Returns the allColumnData.
	 * 
	 * @return the allColumnData.
	 */
	public Map<String, String> getAllColumnData()
	{
		// This returns the live map; it can be null after setAllColumnData(null) and before the
		// next addColumnData.
		return allColumnData;
	}

	/**
	 * Sets the allColumnData.
	 * 
	 * @param allColumnData
	 *            The allColumnData to set.
	 */
	public void setAllColumnData(Map<String, String> allColumnData)
	{
		// The map is stored by reference, so the caller and this record share it.
		this.allColumnData = allColumnData;
	}

	/**
	 * Adds the column data.
	 * 
	 * @param colName
	 *            The name of the column.
	 * @param colData
	 *            The content of the column.
	 */
	public void addColumnData(String colName, String colData)
	{
		// This re-creates the map if a null was set earlier, so adding never fails on a null map.
		if (allColumnData == null)
			allColumnData = new HashMap<String, String>();

		// A repeated column name replaces the earlier value, and HashMap accepts null names and
		// values.
		allColumnData.put(colName, colData);
	}

	/**
	 * Adds the text formatter.
	 * 
	 * @param columnName
	 *            The name of the column that the text formatter is associated
	 *            with.
	 * @param formatter
	 *            The text formatter to be added.
	 */
	public void addTextFormatter(String columnName, TextFormatter formatter)
	{
		// This re-creates the map if a null was set earlier.
		if (textFormatters == null)
			textFormatters = new HashMap<String, TextFormatter>();

		// A second formatter for the same column replaces the first one.
		textFormatters.put(columnName, formatter);
	}

	/**
	 * Returns the isUnparsed.
	 * 
	 * @return the isUnparsed.
	 */
	public boolean isUnparsed()
	{
		return isUnparsed;
	}

	/**
	 * Sets the isUnparsed.
	 * 
	 * @param isUnparsed
	 *            The isUnparsed to set.
	 */
	public void setUnparsed(boolean isUnparsed)
	{
		this.isUnparsed = isUnparsed;
	}
}
