package zalmerio.eye.site.ui.charts.view.data.sankey;

/**
 * A label shown on a Sankey edge and the color it is drawn in.
 */
public class ColorLabelWrapper {

    private String label ;
    private String color ;

    public ColorLabelWrapper(String label, String color) {
        this.label = label;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
