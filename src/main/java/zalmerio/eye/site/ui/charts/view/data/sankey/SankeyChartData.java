package zalmerio.eye.site.ui.charts.view.data.sankey;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartData;

/**
 * One Sankey entry, node or edge: its id, color, the paths through it and its weight after
 * scaling.
 */
public class SankeyChartData extends ZalmeRioChartData
{
    protected String id ;
    protected String color ;
    protected SankeyChartPath path ;
    protected double scaledWeight ;

    public SankeyChartData(String id, String color, SankeyChartPath path, double scaledWeight) {
        this.id = id;
        this.color = color;
        this.path = path;
        this.scaledWeight = scaledWeight;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public SankeyChartPath getPath() {
        return path;
    }

    public void setPath(SankeyChartPath path) {
        this.path = path;
    }

    public double getScaledWeight() {
        return scaledWeight;
    }

    public void setScaledWeight(double scaledWeight) {
        this.scaledWeight = scaledWeight;
    }
}
