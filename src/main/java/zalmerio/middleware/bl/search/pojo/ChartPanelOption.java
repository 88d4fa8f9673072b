package zalmerio.middleware.bl.search.pojo;

/**
 * One option of the chart panel's options groups: its type, id, name, the (shortened) name shown
 * and whether it is selected.
 */
public class ChartPanelOption {

    private String type;
    private String id;
    private String name;
    private String displayName;
    private boolean selected;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
