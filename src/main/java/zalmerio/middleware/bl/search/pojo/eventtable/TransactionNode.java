package zalmerio.middleware.bl.search.pojo.eventtable;

import java.io.Serializable;

/**
 * One step of a displayed transaction: its label, its color, and the time of the edge leaving it
 * (null when it has none, -1 when the time is not valid).
 */
public class TransactionNode implements Serializable {
    private static final long serialVersionUID = -2311906315426794508L;

    private String label;
    private String color;
    private Double edgeTime;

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

    public Double getEdgeTime() {
        return edgeTime;
    }

    public void setEdgeTime(Double edgeTime) {
        this.edgeTime = edgeTime;
    }
}
