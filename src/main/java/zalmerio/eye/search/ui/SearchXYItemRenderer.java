/*
 * Renders search chart items: each constructor runs init() after its superclass constructor, and
 * each plotted item gets its image path from the item's plot type.
 */
package zalmerio.eye.search.ui;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.urls.XYURLGenerator;

import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;

public class SearchXYItemRenderer extends CustomXYItemRenderer {

  private static final long serialVersionUID = -2627888981525093158L;

  public SearchXYItemRenderer() {
    super();
    init();
  }

  public SearchXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator) {
    super(type, toolTipGenerator, urlGenerator);
    init();
  }

  public SearchXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator) {
    super(type, toolTipGenerator);
    init();
  }

  public SearchXYItemRenderer(int type) {
    super(type);
    init();
  }
  
  /**
   * A type of -1 from getPlotItemType yields no image; every other type gets the single shared
   * search graph image.
   */
  protected String getImagePath(int series, int item) {
    long type = getPlotItemType(series, item);
    if (type == -1) {
      return null;
    } else {
      return SearchViewHelper.SEARCH_GRAPH_IAMGE_PATH;
    }
  }
  
}
