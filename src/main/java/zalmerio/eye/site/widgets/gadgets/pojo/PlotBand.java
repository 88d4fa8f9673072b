package zalmerio.eye.site.widgets.gadgets.pojo;

/**
 * One plot band of a gadget: a value range (from/to, -1 for an open side) or a text to match, and
 * the color and label that values in the band are shown with.
 */
public class PlotBand {
    protected double from = -1;
    protected double to = -1;
    protected String match;
    protected String color;
    protected String label;

    public double getFrom() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    public double getTo() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
