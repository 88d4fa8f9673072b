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
 * Class to generate the url when hovering over the graph series. When an URL is generated for a series that can onMouseOver event and onMouseOut event is attached to it.
 * The method onMouseOverDashboardGraphNode is called when user is over the graph datapoint
 * The method onMouseOutDashboardGraphNode is called when user moves from the graph datapoint
 */

public class HealthViewURLGenerator extends TimeSeriesURLGenerator {

    /**
     * The graph type is used when seriesToTypes has no entry for a series. It is passed to the
     * client-side hover handler.
     */
    public final static int SIMPLE_GRAPH_TYPE = 0;
    public final static int MEASURMENTS_CPU_GRAPH_TYPE = 1;
    public final static int MEASURMENTS_MEMORY_GRAPH_TYPE = 2;

    private static final long serialVersionUID = 2069144066216367558L;

    protected DateFormat df;

    protected long step;

    //whether to display totals popups
    protected boolean displayTotals = false;


    //should generate html link?
    protected boolean createUrl = true;

    //anomalies histogram mode
    protected boolean anomaliesMode = false;
    //model timestamp
    protected long modelTimestamp = -1;

    /**
     * Keys are either "series_item" strings for one point or Integer series indexes, and the point
     * key takes precedence.
     */
    protected HashMap seriesToIds = new HashMap();
    
    protected HashMap seriesToTypes = new HashMap();
    
    /**
     * When positive, this caps each point's end time so the last bucket does not go past the end
     * of the result.
     */
    protected long resultEndTime = -1;

    protected HashSet ignoreLastValuesSet = new HashSet();

    protected int graphType = SIMPLE_GRAPH_TYPE;

    /**
     * Default constructor.
     */
    public HealthViewURLGenerator() {

    }

    /**
     * Default constructor.  You can specify the URL that gets
     * called and the names of the query parameters that supply data
     * values for the series number (index) and item number (index).
     *
     * @param df                  the formatter for the series / item.
     * @param prefix              the URL that gets called when the user
     *                            clicks on an item in the chart,
     *                            before the parameters are appended.
     * @param seriesParameterName the name of the parameter that passes
     *                            the series index.
     * @param itemParameterName   the name of the parameter that passes
     *                            the item index.
     * @param step                time step used to compute data based on the start point
     */
    public HealthViewURLGenerator(SimpleDateFormat df, String prefix, String seriesParameterName,
                                  String itemParameterName, long step) {
        this(df, prefix, seriesParameterName, itemParameterName, step, false);
    }

    /**
     * Default constructor.  You can specify the URL that gets
     * called and the names of the query parameters that supply data
     * values for the series number (index) and item number (index).
     *
     * @param df                  the formatter for the series / item.
     * @param prefix              the URL that gets called when the user
     *                            clicks on an item in the chart,
     *                            before the parameters are appended.
     * @param seriesParameterName the name of the parameter that passes
     *                            the series index.
     * @param itemParameterName   the name of the parameter that passes
     *                            the item index.
     * @param step                time step used to compute data based on the start point
     * @param anomaliesMode       true if this is for anomalies histogram
     */
    public HealthViewURLGenerator(SimpleDateFormat df, String prefix, String seriesParameterName,
                                  String itemParameterName, long step, boolean anomaliesMode) {
        super(df, prefix, seriesParameterName, itemParameterName);
        this.df = df;
        this.step = step;
        this.anomaliesMode = anomaliesMode;
    }


    /**
     * Generates a URL for the specified item in the dataset.
     *
     * @param dataset the dataset.
     * @param series  the series number (zero-based index).
     * @param item    the item number (zero-based index).
     * @return The generated URL.
     */
    public String generateURL(XYDataset dataset, int series, int item) {
        // Output is "link|mouse handlers". HealthViewURLTagFragmentGenerator splits it back apart
        // at the first '|'.
        if (anomaliesMode) {
            return generateAnomaliesURL(dataset, series, item, "");
        } else {
            return generateRiskOrTotalURL(dataset, series, item, "javascript:genericChartCall(");
        }
    }

    public String generateRiskOrTotalURL(XYDataset dataset, int series, int item, String linkName) {


        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
        StringBuffer result = new StringBuffer();

        //return null for the ignored last item
        if (isIgnoreLast(series) && item == dataset.getItemCount(series) - 1) {
            return null;
        }

        long startTime = dataset.getX(series, item).longValue();
        String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        // The end is the start of the step bucket containing the point, plus one step. For
        // example, a step of 60000 and x=125000 give an end of 180000, assuming the bucket starts
        // at 120000.
        long endTime = DateUtil.getStartTimeByStep(startTime, step) + step;

        if (resultEndTime > 0 && endTime > resultEndTime) {
            endTime = resultEndTime;
        }
        String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));

        // The series name resolves in this order: the per-point id, then the per-series id, then
        // the dataset series key. Double quotes are removed so they cannot end the HTML attribute.
        String seriesName = seriesToIds != null ? (String) seriesToIds.get(series + "_" + item) : null;
        seriesName = (seriesName == null && seriesToIds != null) ? (String) seriesToIds.get(new Integer(series)) : seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString() : seriesName;

        if (seriesName != null) {
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
        }

        Integer typeInt = (Integer) seriesToTypes.get(new Integer(series));
        int type = typeInt == null ? graphType : typeInt.intValue();

        //first build url anchor
        if (createUrl) {

            //chart call anchor link
            result.append(linkName);
            // The end time is passed twice, which matches the five arguments this call sends to
            // genericChartCall.
            result.append("'" + escapeJavaScriptString(seriesName) + "',");
            result.append("'" + startTime + "',");
            result.append("'" + endTime + "',");
            result.append("'" + dataset.getY(series, item).longValue() + "',");
            result.append("'" + endTime + "')");
        }

        int ind = -1;
        boolean totalEvents = false;
        if (seriesName != null) {
            if (seriesName.startsWith("[Total Events]")) {
                totalEvents = true;
            }

            // The tooltip uses the text after the first '-', unless the '-' is the first or last
            // character. A leading "[Total Events]" marker is also removed.
            ind = seriesName.indexOf("-");
            if (ind > 0 && ind < seriesName.length() - 1) {
                seriesName = seriesName.substring(ind + 1);
            }

            if (seriesName.startsWith("[Total Events]")) {
                seriesName = seriesName.substring("[Total Events]".length());
            }
        }

        String val = String.valueOf(dataset.getY(series, item).intValue());

        String showFootnoteStr = "'" + startTime + "','" + endTime + "','" + escapeJavaScriptString(seriesName) + "','" + modelTimestamp + "','" + type + "'";
        result.append("|onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,"
                + showFootnoteStr + ")\" onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"");

        return result.toString();
    }

    public String generateAnomaliesURL(XYDataset dataset, int series, int item, String linkName) {

        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

        StringBuffer result = new StringBuffer();
        long startTime = dataset.getX(series, item).longValue();

        String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        // Here the end is simply start + step, with no bucket alignment and no resultEndTime cap.
        long endTime = startTime + step;
        String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));

        //series name
        String seriesName = seriesToIds != null ? (String) seriesToIds.get(series + "_" + item) : null;
        seriesName = (seriesName == null && seriesToIds != null) ? (String) seriesToIds.get(new Integer(series)) : seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString() : seriesName;


        if (seriesName != null) {
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
        }

        //first build url anchor
        if (createUrl) {

            //chart call anchor link
            result.append(linkName);
            result.append("'" + escapeJavaScriptString(seriesName) + "',");
            result.append("'" + startTimeStr + "',");
            result.append("'" + endTimeStr + "',");
            result.append("'" + dataset.getY(series, item).longValue() + "')");
        } else {
            result.append("javascript:void(0)");
        }

        double value = dataset.getY(series, item).doubleValue();
        String y = "";
        // The anomaly level is capped for display, so 250 shows as "100+" and 42.7 shows as "42".
        if (value > 100) {
            y = "100+";
        } else {
            y = String.valueOf((int) value);
        }

        String showFootnoteStr = "'" + escapeJavaScriptString(seriesName) + "','" + startTimeStr + "','" + endTimeStr + "','Anomaly level (in %)','" + y + "'";

        result.append("|onmouseover=\"javascript:showtip(this,event," + showFootnoteStr + ")\"");
        result.append(" onmouseout=\"javascript:hidetip()\"");

        return result.toString();
    }



    /**
     * Encodes a value for use inside a single-quoted JavaScript string literal
     * that is placed in an HTML attribute.
     */
    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public boolean isDisplayTotals() {
        return displayTotals;
    }

    public void setDisplayTotals(boolean displayTotals) {
        this.displayTotals = displayTotals;
    }

    public boolean isCreateUrl() {
        return createUrl;
    }

    public void setCreateUrl(boolean createUrl) {
        this.createUrl = createUrl;
    }

    public boolean isAnomaliesMode() {
        return anomaliesMode;
    }

    public void setAnomaliesMode(boolean anomaliesMode) {
        this.anomaliesMode = anomaliesMode;
    }

    public long getModelTimestamp() {
        return modelTimestamp;
    }

    public void setModelTimestamp(long modelTimestamp) {
        this.modelTimestamp = modelTimestamp;
    }

    public HashMap getSeriesToIds() {
        return seriesToIds;
    }

    public void setSeriesToIds(HashMap seriesToIds) {
        this.seriesToIds = seriesToIds;
    }


    public long getResultEndTime() {
        return resultEndTime;
    }

    public void setResultEndTime(long resultEndTime) {
        this.resultEndTime = resultEndTime;
    }

    public HashSet getIgnoreLastValuesSet() {
        return ignoreLastValuesSet;
    }

    public void setIgnoreLastValuesSet(HashSet ignoreLastValuesSet) {
        this.ignoreLastValuesSet = ignoreLastValuesSet;
    }

    /**
     * Series indexes are stored as Integer, so the set must be filled with Integer values.
     */
    public boolean isIgnoreLast(int series) {
        return ignoreLastValuesSet != null && ignoreLastValuesSet.contains(new Integer(series));
    }

    public int getGraphType() {
        return graphType;
    }

    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

	public HashMap getSeriesToTypes() {
		return seriesToTypes;
	}

	public void setSeriesToTypes(HashMap seriesToTypes) {
		this.seriesToTypes = seriesToTypes;
	}
	
	
    
}
