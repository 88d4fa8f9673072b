/*
 * Renders the log view's top legend as a one-row HTML table with one cell per value, optionally
 * coloured from the matching colors entry. The HTML is built once, in the full constructor, and
 * getHtml returns that stored string.
 */
package zalmerio.eye.logview;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;
import org.apache.log4j.Logger;

/**
 * Represent top legend info in log view page
 */

public class LogViewLegend implements Cloneable {

  /**
   * Default HTML for a legend made with the no-argument constructor, which never calls buildHtml.
   */
  static String empty = "";

  static String style = "padding-left:3;padding-right:3;font-size:8pt;color:#FFFFFF";

  String html = empty;

  String[] values;

  String[] colors;

  String[] ids;

  protected boolean useColors = false;

  protected static final Logger log = Logger.getLogger(LogViewLegend.class);

  public LogViewLegend() {

  }

  public LogViewLegend(String[] _values, String[] _ids, String[] _colors) {
    this(_values, _ids, _colors, false);
  }

  public LogViewLegend(String[] _values, String[] _ids, String[] _colors, boolean _useColors) {
    values = _values;
    colors = _colors;
    ids = _ids;
    useColors = _useColors;
    buildHtml();
  }

  public String[] getValues() {
    return values;
  }

  public String[] getIds() {
    return ids;
  }

  public String[] getColors() {
    return colors;
  }

  /**
   * When the truncated names add up to 100 characters or more, the row is left empty. Example: six
   * names of 20 or more characters count 120, so no cells are added. Each cell is followed by a
   * literal "</nobr>" element.
   */
  private void buildHtml() {

    Table tab = new Table();
    tab.setHeight(10);
    TR tr = new TR();
    int totalNamesLength = getLegendNamesLength();
    if (totalNamesLength < 100)
      for (int i = 0; i < values.length; i++) {
        tr.addElement(buildHtmlForCell(i));
        tr.addElement("</nobr>");
      }
    tab.addElement(tr);
    tab.setCellSpacing(4);
    tab.setCellPadding(0);

    html = tab.toString();
  }

  /**
   * Names longer than 20 characters are cut to 20 and "..." is appended. The first cell gets its
   * own CSS class. A colour is applied only when useColors is set and colors has a non-null entry
   * at this index.
   */
  private TD buildHtmlForCell(int index) {
    String tempName = null;
    tempName = values[index];

    TD td = new TD();

    if (values[index] != null && values[index].length() > 20)
      tempName = values[index].substring(0, 20) + "...";

    td.setTagText(tempName);

    td.setNoWrap(true);
    td.setClass((index == 0) ? "TOP_LEGEND_FIRST_TD" : "TOP_LEGEND_TD");

    if (isUseColors()) {
      String color = (colors != null && index < colors.length) ? colors[index] : null;
      if (color != null) {
        String style = "background-color:" + color;
        td.setStyle(style);
      }
    }
    return td;
  }

  /**
   * Each name counts at most 20 characters, matching the truncation in cells. Every entry of
   * values must be non-null here.
   */
  private int getLegendNamesLength() {
    int result = 0;
    for (int i = 0; i < values.length; i++) {
      result+=values[i].length()>20 ? 20 : values[i].length();
    }
    return result;
  }

  public String getHtml() {
    return html;
  }

  public boolean isUseColors() {
    return useColors;
  }

  /**
   * The HTML was already built in the constructor, so changing this later does not alter getHtml.
   */
  public void setUseColors(boolean useColors) {
    this.useColors = useColors;
  }

  /**
   * super.clone is shallow, so the copy shares the values, ids and colors arrays with the
   * original. The result is null if cloning fails.
   */
  public Object clone() {
    LogViewLegend result = null;
    try {
      result = (LogViewLegend) super.clone();
    } catch (CloneNotSupportedException e) {
      log.error("Failed to clone LogViewLegend", e);
    }
    return result;
  }
}
