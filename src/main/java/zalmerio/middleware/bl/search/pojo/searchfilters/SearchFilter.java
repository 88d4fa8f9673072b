package zalmerio.middleware.bl.search.pojo.searchfilters;

/**
 * Base of the active search filters shown in the filters panel: the filter name and the name
 * shown for it (shortened for display).
 */
public class SearchFilter {

    /**
     * Filter name
     */
    private String name;

    /**
     * Name shown in the panel
     */
    private String displayName;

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
}
