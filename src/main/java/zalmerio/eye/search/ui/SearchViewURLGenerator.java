/*
 * Builds, for each point of a JFreeChart time-series chart, a string that can start with a
 * JavaScript call used as the point's link and always ends, after a '|' separator, with
 * onMouseOver and onMouseOut handler attributes. generateURL passes a fixed function prefix to
 * generateRiskOrTotalURL. That method reads the point's time from the dataset, derives the end of
 * its time bucket from step and resolves a display name through the seriesToIds lookups. It then
 * picks a graph type from seriesToTypes. The setters configure these values before rendering, and
 * every point the generator handles shares them.
 */
package zalmerio.eye.search.ui;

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

public class SearchViewURLGenerator extends TimeSeriesURLGenerator {
 
  public final static int SIMPLE_GRAPH_TYPE = 0;
  
  private static final long serialVersionUID = 2069144066216367558L;
  
  protected DateFormat df;
  /**
   * Width of one time bucket, added to millisecond times taken from the dataset X values; only the
   * five-argument constructor sets it, so the no-argument constructor leaves it 0.
   */
  protected long step;
  protected boolean displayTotals = false;
  protected boolean createUrl = true;
  /**
   * Passed unchanged as the fourth argument of the mouse-over call; it stays -1 until
   * setModelTimestamp is called.
   */
  protected long modelTimestamp = -1;
  /**
   * Keys are either a String "series_item" for one point or an Integer series index for a whole
   * series, and values are String names; the lookups below also accept a null map.
   */
  protected HashMap seriesToIds = new HashMap();
  /**
   * Maps an Integer series index to an Integer graph type; a series without an entry uses
   * graphType.
   */
  protected HashMap seriesToTypes = new HashMap();
  /**
   * Upper limit for a point's end time; any value of 0 or below turns the limit off.
   */
  protected long resultEndTime = -1;
  /**
   * Integer series indexes whose final item gets no link and no handlers.
   */
  protected HashSet ignoreLastValuesSet = new HashSet();
  
  protected int graphType = SIMPLE_GRAPH_TYPE;
  
  public SearchViewURLGenerator() {
    super();
  }

  public SearchViewURLGenerator(SimpleDateFormat sdf,
                                    String prefix,
                                    String seriesParameterName,
                                    String itemParameterName,
                                    long step) {
    super(sdf, prefix, seriesParameterName, itemParameterName);
    this.df = sdf;
    this.step = step;
  }
    
  public String generateURL(XYDataset dataset, int series, int item) {
    return generateRiskOrTotalURL(dataset, series, item, "javascript:genericChartCall(");
  }
  
  public String generateRiskOrTotalURL(XYDataset dataset, int series, int item, String linkName) {
    String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    StringBuffer result = new StringBuffer(); 
    // Returning null for the last item of an ignored series leaves that point without any text; a
    // series with 10 items skips only item 9.
    if (isIgnoreLast(series) && item == dataset.getItemCount(series) - 1) {
      return null;
    }
    long startTime = dataset.getX(series, item).longValue();
    String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
    // The bucket end is the value DateUtil.getStartTimeByStep gives for startTime, plus one step,
    // before the clamp below.
    long endTime = DateUtil.getStartTimeByStep(startTime, step) + step;
    // Clamping keeps the last bucket inside the result, e.g. a computed end of 120000 with
    // resultEndTime 100000 becomes 100000.
    if (resultEndTime > 0 && endTime > resultEndTime) {
      endTime = resultEndTime; 
    }
    String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime)); 
    // Lookup order: the per-point key first (series 2, item 5 gives "2_5"), then the Integer
    // series key, then the dataset's series key as text.
    String seriesName = seriesToIds != null ? (String) seriesToIds.get(series + "_" + item) : null;
    seriesName = seriesName == null && seriesToIds != null ? (String) seriesToIds.get(new Integer(series)) : seriesName;
    seriesName = seriesName == null ? dataset.getSeriesKey(series).toString() : seriesName;
    if (seriesName != null) {
      // Double quotes are removed outright, so they never reach escapeJsString.
      seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
    }

    Integer typeInt = (Integer) seriesToTypes.get(new Integer(series));
    int type = typeInt == null ? graphType : typeInt.intValue();
    
    // With createUrl false only the handler attributes are written, so the result then begins with
    // the '|' separator.
    if (createUrl) {
      result.append(linkName);
      result.append("'" + escapeJsString(seriesName) + "',");
      result.append("'" + startTime + "',");
      result.append("'" + endTime + "',");
      // Y is truncated to a long here, and the end time is passed twice, as the second and the
      // fifth argument.
      result.append("'" + dataset.getY(series, item).longValue() + "',");
      result.append("'" + endTime + "')");
    }
    
    int ind = -1;
    boolean totalEvents = false;
    if (seriesName != null) {
      if (seriesName.startsWith("[Total Events]")) {
        totalEvents = true;
      }
      // Drops everything up to and including the first '-', so "host-cpu" becomes "cpu"; a name
      // whose only '-' is its last character stays whole.
      ind = seriesName.indexOf("-");
      if (ind != -1 && ind < seriesName.length() - 1) {
        seriesName = seriesName.substring(ind + 1);
      }
      // A leading "[Total Events]" that remains after the dash step is cut off, so "[Total
      // Events]cpu" becomes "cpu".
      if (seriesName.startsWith("[Total Events]")) {
        seriesName = seriesName.substring("[Total Events]".length());
      }
    }
    
    String toolTip = String.valueOf(dataset.getY(series, item).intValue());
    
    // Example: start 1000, end 61000, name cpu, no model timestamp set and type 0 give
    // '1000','61000','cpu','-1','0'.
    String text = "'" + startTime + "','" + endTime + "','" + escapeJsString(seriesName) + "','" + modelTimestamp + "','" + type + "'";
    result.append("|onMouseOver=\"javascript:onMouseOverSearchGraphNode(this,event," + text + ")\" onMouseOut=\"javascript:onMouseOutSearchGraphNode()\"");
    return result.toString();
  }
  
  /**
   * Keeps letters, digits and the listed punctuation, and writes every other char as a backslash,
   * u and four hex digits, so a single quote becomes backslash u0027 and cannot close the quoted
   * argument. A null value yields null, which the callers' concatenation writes as the text null.
   */
  private static String escapeJsString(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetterOrDigit(c) || " -_.,:[]()/".indexOf(c) >= 0) {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        // Left-pads with zeros; a char is 16 bits, so it never needs more than four hex digits.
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
   * Checks the series as an Integer; a null set means no series is ignored.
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
