/*
 * Groups a list of ChartPanelOption entries with a name, a display name, a group id and two flags.
 * The list starts as an empty ArrayList, getOptions returns it directly rather than a copy, and
 * addOption appends to it.
 */
package zalmerio.middleware.bl.search.pojo;

import java.util.ArrayList;
import java.util.List;

public class ChartPanelOptionsWrapper {
    /**
     * Initialized here, so getOptions on a new instance returns an empty list, not null.
     */
    private List<ChartPanelOption> options = new ArrayList<>();
    private String name;
    private String displayName;
    private boolean isAllowMultipleSelection;
    private String groupId;
    private boolean isAugmented;

    public List<ChartPanelOption> getOptions() {
        return options;
    }

    public void setOptions(List<ChartPanelOption> options) {
        this.options = options;
    }

    /**
     * Re-creates the list when setOptions(null) left it null, so adding still works after that;
     * duplicates and null options are appended as given.
     */
    public void addOption(ChartPanelOption option) {
        if(options == null) {
            options = new ArrayList<>();
        }

        options.add(option);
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

    public boolean isAllowMultipleSelection() {
        return isAllowMultipleSelection;
    }

    public void setAllowMultipleSelection(boolean allowMultipleSelection) {
        isAllowMultipleSelection = allowMultipleSelection;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isAugmented() {
        return isAugmented;
    }

    public void setAugmented(boolean augmented) {
        isAugmented = augmented;
    }
}
