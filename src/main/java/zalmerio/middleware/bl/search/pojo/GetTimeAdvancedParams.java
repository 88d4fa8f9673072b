package zalmerio.middleware.bl.search.pojo;

/**
 * A time menu entry with the extra state the saved search time menu shows: an icon and tooltip
 * (for example when cached results are available), whether it is the default time and whether it
 * is the one selected for execution. Both flags start false.
 */
public class GetTimeAdvancedParams extends GetTimeParams {

    private static final long serialVersionUID = 6904551718234075932L;

    private String icon;
    private String tooltip;
    private boolean defaultTime;
    private boolean selectedForExecution;

    public GetTimeAdvancedParams() {
    }

    public GetTimeAdvancedParams(String id, String name) {
        super(id, name);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isDefaultTime() {
        return defaultTime;
    }

    public void setDefaultTime(boolean defaultTime) {
        this.defaultTime = defaultTime;
    }

    public boolean isSelectedForExecution() {
        return selectedForExecution;
    }

    public void setSelectedForExecution(boolean selectedForExecution) {
        this.selectedForExecution = selectedForExecution;
    }
}
