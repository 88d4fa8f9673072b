package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.enums.SeverityColor;

/**
 * An analytic as listed in the analytics panel: its id, type, the name shown and the color of its
 * risk.
 */
public class SearchAnalytic {

    private String id;
    private String type;
    private String displayName;
    private SeverityColor severityColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SeverityColor getSeverityColor() {
        return severityColor;
    }

    public void setSeverityColor(SeverityColor severityColor) {
        this.severityColor = severityColor;
    }
}
