package zalmerio.eye.reports.health.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.jfree.chart.urls.TimeSeriesURLGenerator;
import org.jfree.data.xy.XYDataset;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Builds chart node links and mouse-over handlers for health views. The link and the handler are
 * joined by "|" in one returned string.
 */
public class HealthViewURLGenerator extends TimeSeriesURLGenerator {
    
    public static final int SIMPLE_GRAPH_TYPE = 0;
    public static final int MEASURMENTS_CPU_GRAPH_TYPE = 1;
    public static final int MEASURMENTS_MEMORY_GRAPH_TYPE = 2;
    private static final long serialVersionUID = 2069144066216367558L;
    protected DateFormat df;
    protected long step;
    protected boolean displayTotals = false;
    protected boolean createUrl = true;
    protected boolean anomaliesMode = false;
    protected long modelTimestamp = -1;
    protected HashMap seriesToIds = new HashMap();
    protected HashMap seriesToTypes = new HashMap();
    protected long resultEndTime = -1;
    protected HashSet ignoreLastValuesSet = new HashSet();
    protected int graphType = SIMPLE_GRAPH_TYPE;
    
    public HealthViewURLGenerator() {
        super();
    }
    
    /**
     * Creates a new generator based with the specified URL prefix
     *
     * @param sdf  a simple date format for converting the x-value to a string.
     * @param prefix  the URL prefix.
     * @param seriesParameterName  the series parameter name.
     * @param itemParameterName  the item parameter name.
     */    
    public HealthViewURLGenerator(SimpleDateFormat sdf, String prefix,
            String seriesParameterName, String itemParameterName, long step) {
        this( sdf,  prefix, seriesParameterName, itemParameterName, step, false);
    }

    /**
     * Creates a new generator based with the specified URL prefix
     *
     * @param sdf  a simple date format for converting the x-value to a string.
     * @param prefix  the URL prefix.
     * @param seriesParameterName  the series parameter name.
     * @param itemParameterName  the item parameter name.
     */    
    public HealthViewURLGenerator(SimpleDateFormat sdf, String prefix,
            String seriesParameterName, String itemParameterName, long step, boolean anomaliesMode) {
        super(sdf, prefix, seriesParameterName, itemParameterName );
        this.df = sdf;
        this.step = step;
        this.anomaliesMode = anomaliesMode;
    }

    /**
     * Generates a URL.
     *
     * @param dataset  the dataset.
     * @param series  the series index (zero-based).
     * @param item  the item index (zero-based).
     *
     * @return The URL.
     */
    public String generateURL(XYDataset dataset, int series, int item) {
    	// Anomalies mode gives no link prefix; the other mode starts the link with a
    	// genericChartCall invocation.
    	if (anomaliesMode) {
    		return generateAnomaliesURL(dataset, series, item, "");
    	} else {
    		return generateRiskOrTotalURL(dataset, series, item, "javascript:genericChartCall(");
    	}
    }
    
	/**
	 * Returns null for the last item of a series in the ignore set, so no link is made for that
	 * node.
	 */
	public String generateRiskOrTotalURL(XYDataset dataset, int series,
			int item, String linkName) {
        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    	StringBuffer result = new StringBuffer();
        if (isIgnoreLast(series) && item == dataset.getItemCount(series)-1) {
            return null;
        }
        long startTime = dataset.getX(series, item).longValue();
        String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        // The end aligns to the step bucket, e.g. step 60000 and start 125000 give end 180000; it
        // is capped at resultEndTime when that is positive.
        long endTime = DateUtil.getStartTimeByStep(startTime, step) + step;
        if (resultEndTime > 0 && endTime > resultEndTime) {
            endTime = resultEndTime;
        }
        String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
        // The series name is looked up by "series_item" first, then by the series index, then
        // taken from the dataset key.
        String seriesName = seriesToIds!= null? (String)seriesToIds.get(series+"_"+item): null; 
        seriesName = seriesName == null && seriesToIds != null ? (String)seriesToIds.get(series): seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString(): seriesName;      
    	
        if (seriesName != null) {
            // Double quotes are removed because the name is placed inside a double-quoted HTML
            // attribute.
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", ""); 
        }
        // A per-series type overrides graphType.
        Integer typeInt = (Integer) seriesToTypes.get(series);
        int type = typeInt == null ? graphType : typeInt.intValue();

        if (createUrl) {
             result.append(linkName);
             result.append("'"+escapeJsString(seriesName)+"',");
             result.append("'"+startTime+"',");
             result.append("'"+endTime+"',");
             result.append("'"+dataset.getY(series, item).longValue()+"',");
             result.append("'"+endTime+"')");
        }
        int ind = -1;
        boolean totalEvents = false;
        if (seriesName != null) {
            // The total flag is set before the text up to the first "-" is removed, so it reflects
            // the full name. For "a-[Total Events]x" the name becomes "x".
            if (seriesName.startsWith("[Total Events]")) {
                totalEvents = true;
            }
            ind = seriesName.indexOf("-");
            // The text is cut only when the "-" is neither the first nor the last character.
            if (ind > 0 && ind < seriesName.length()-1) {
                seriesName = seriesName.substring(ind+1);
            }
            if (seriesName.startsWith("[Total Events]")) {
                seriesName = seriesName.substring("[Total Events]".length());
            }
        }
        String value = String.valueOf(dataset.getY(series, item).intValue());
        // The handler gets epoch milliseconds, not formatted dates.
        String text = "'"+startTime+"','"+endTime+"','"+escapeJsString(seriesName)+"','"+modelTimestamp+"','"+type+"'"; 
            result.append("|onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,"+text+")\"" + " onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"");
        return result.toString();
    }

    
    public String generateAnomaliesURL(XYDataset dataset, int series, int item, String linkName) {
        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
        StringBuffer result = new StringBuffer();
        long startTime = dataset.getX(series, item).longValue();
        String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        // Unlike the risk view, the end is not aligned to the step and not capped, so it is always
        // start + step.
        long endTime = startTime + step;
        String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
        String seriesName = seriesToIds!= null? (String)seriesToIds.get(series+"_"+item): null; 
        seriesName = seriesName == null && seriesToIds != null ? (String)seriesToIds.get(series): seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString(): seriesName;      
        if (seriesName != null) {
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", ""); 
        }

        // Without a link, "javascript:void(0)" fills the link part so the "|" separator still
        // follows a non-empty value.
        if (createUrl) {
            result.append(linkName);
            result.append("'"+escapeJsString(seriesName)+"',");
            result.append("'"+startTimeStr+"',");
            result.append("'"+endTimeStr+"',");
            result.append("'"+dataset.getY(series, item).longValue()+"')");
        } else {
            result.append("javascript:void(0)");
        }
        String value;
        double val = dataset.getY(series, item).doubleValue();
        // Levels above 100 are shown as "100+"; other values are cut to an int, e.g. 42.9 shows
        // "42".
        if (val > 100) {
            value = "100+";
        } else {
            value = String.valueOf((int)val);
        }
        String text = "'"+escapeJsString(seriesName)+"','"+startTimeStr+"','"+endTimeStr+"','Anomaly level (in %)','"+value+"'";
        result.append("|onmouseover=\"javascript:showtip(this,event,"+text+")\"" + " onmouseout=\"javascript:hidetip()\"");

        return result.toString();
    }

    /**
     * Returns displayTotals
     * @return the displayTotals
     */
    public boolean isDisplayTotals() {
        return displayTotals;
    }

    /**
     * Sets displayTotals
     * @param displayTotals specify if displayTotals
     */
    public void setDisplayTotals(boolean displayTotals) {
        this.displayTotals = displayTotals;
    }

    /**
     * Returns createUrl
     * @return the createUrl
     */
    public boolean isCreateUrl() {
        return createUrl;
    }

    /**
     * Sets createUrl
     * @param createUrl specify if createUrl
     */
    public void setCreateUrl(boolean createUrl) {
        this.createUrl = createUrl;
    }

    /**
     * Returns anomaliesMode
     *
     * @return the anomaliesMode
     * 
     */
    public boolean isAnomaliesMode() {
        return anomaliesMode;
    }

    /**
     * Sets anomaliesMode
     *
     * @param anomaliesMode specify if anomaliesMode
     */
    public void setAnomaliesMode(boolean anomaliesMode) {
        this.anomaliesMode = anomaliesMode;
    }

    /**
     * Returns modelTimestamp
     * @return the modelTimestamp
     */
    public long getModelTimestamp() {
        return modelTimestamp;
    }

    /**
     * Sets modelTimestamp
     * @param modelTimestamp specify if modelTimestamp
     */
    public void setModelTimestamp(long modelTimestamp) {
        this.modelTimestamp = modelTimestamp;
    }

    /**
     * Returns seriesToIds
     * @return the seriesToIds
     */
    public HashMap getSeriesToIds() {
        return seriesToIds;
    }

    /**
     * Sets seriesToIds
     * @param seriesToIds specify if seriesToIds
     */
    public void setSeriesToIds(HashMap seriesToIds) {
        this.seriesToIds = seriesToIds;
    }

    /**
     * Returns resultEndTime
     * @return the resultEndTime
     */
    public long getResultEndTime() {
        return resultEndTime;
    }

    /**
     * Sets resultEndTime
     * @param resultEndTime specify if resultEndTime
     */
    public void setResultEndTime(long resultEndTime) {
        this.resultEndTime = resultEndTime;
    }

    /**
     * Returns ignoreLastValuesSet
     * @return the ignoreLastValuesSet
     */
    public HashSet getIgnoreLastValuesSet() {
        return ignoreLastValuesSet;
    }

    /**
     * Sets ignoreLastValuesSet
     * @param ignoreLastValuesSet specify if ignoreLastValuesSet
     */
    public void setIgnoreLastValuesSet(HashSet ignoreLastValuesSet) {
        this.ignoreLastValuesSet = ignoreLastValuesSet;
    }

    /**
     * A null set means no series skips its last value.
     */
    public boolean isIgnoreLast(int series) {
        return ignoreLastValuesSet != null && ignoreLastValuesSet.contains(series);
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\\' || c == '"' || c == '&' || c == '<' || c == '>' || c == '%'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns graphType
     *
     * @return the graphType
     * 
     */
    public int getGraphType() {
        return graphType;
    }

    /**
     * Sets graphType
     *
     * @param graphType specify if graphType
     */
    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    /**
     * Returns seriesToTypes
     * @return the seriesToTypes
     */
    public HashMap getSeriesToTypes() {
        return seriesToTypes;
    }

    /**
     * Sets seriesToTypes
     * @param seriesToTypes specify if seriesToTypes
     */
    public void setSeriesToTypes(HashMap seriesToTypes) {
        this.seriesToTypes = seriesToTypes;
    }

}
