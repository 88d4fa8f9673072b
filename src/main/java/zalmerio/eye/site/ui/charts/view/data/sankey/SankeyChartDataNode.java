/*
 * Gives Sankey nodes their own type; the constructor passes every argument straight to
 * SankeyChartData.
 */
package zalmerio.eye.site.ui.charts.view.data.sankey;

public class SankeyChartDataNode extends SankeyChartData
{

    public SankeyChartDataNode(String id, String color, SankeyChartPath path, double scaledWeight) {

        super(id, color, path, scaledWeight);
    }
}
