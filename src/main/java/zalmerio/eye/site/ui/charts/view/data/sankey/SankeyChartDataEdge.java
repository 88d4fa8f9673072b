package zalmerio.eye.site.ui.charts.view.data.sankey;

import java.util.ArrayList;
import java.util.List;

/**
 * Sankey edge: the ids of its source and target nodes, its raw weight beside the scaled one, its
 * opacity, and the colored labels it shows; the label list is empty until set.
 */
public class SankeyChartDataEdge extends SankeyChartData
{
    private String from ;
    private String to ;
    private double weight ;
    private float opacity ;
    private List<ColorLabelWrapper> colorLabelWrappers = new ArrayList<>();

    public SankeyChartDataEdge(String id, String color, SankeyChartPath path, String from, String to,
                               double weight, double scaledWeight, float opacity) {

        super(id, color, path, scaledWeight);
        this.from = from;
        this.to = to;
        this.weight = weight;
        this.opacity = opacity;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public List<ColorLabelWrapper> getColorLabelWrappers() {
        return colorLabelWrappers;
    }

    public void setColorLabelWrappers(List<ColorLabelWrapper> colorLabelWrappers) {
        this.colorLabelWrappers = colorLabelWrappers;
    }
}
