/*
 * Pairs a view type with a view group type. The no-argument constructor leaves both null, the
 * two-argument one sets both, and the setters can change either later.
 */
package zalmerio.middleware.bl.search.pojo;

public class ChartIconInfo {
    private String viewType;
    private String viewGroupType;

    public ChartIconInfo() {
    }

    public ChartIconInfo(String viewType, String viewGroupType) {
        this.viewType = viewType;
        this.viewGroupType = viewGroupType;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getViewGroupType() {
        return viewGroupType;
    }

    public void setViewGroupType(String viewGroupType) {
        this.viewGroupType = viewGroupType;
    }
}
