package zalmerio.eye.site.widgets.gadgets.pojo;

/**
 * One filter band of a gadget: the filter query that selects events, and the label, color and
 * color index they are shown with.
 */
public class FilterBand {
    protected String filter;
    protected String label;
    protected String color;
    protected String colorIndex;

    public FilterBand(String filter, String label, String color, String colorIndex) {
        this.filter = filter;
        this.label = label;
        this.color = color;
        this.colorIndex = colorIndex;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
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

    public String getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(String colorIndex) {
        this.colorIndex = colorIndex;
    }
}
