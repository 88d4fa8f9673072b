/*
 * Holds serializable UI state for a search view in four sections: chart display flags with a view
 * type string, group display flags with a group type string, a list of options groups with a
 * visible count, and a search-plus flag. Each section has its own need-to-update flag next to its
 * values, and the options section also has a reset flag, so one object can record both which
 * sections changed and what they now hold. Every field is set and read only through plain
 * accessors. No method here derives one field from another or clears a flag, so callers must keep
 * the flags and values in step.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;

public class SearchUIViewState implements Serializable{

    /**
     * Fixed serial version that serialized instances must match; changing it makes streams written
     * with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -918002386564483246L;

    /**
     * Plain counter stored as given; nothing in this class increments or compares it.
     */
    protected int lastUpdate;

    /**
     * The need-to-update flags default to false like the display flags, so a new instance marks no
     * section as changed.
     */
    protected boolean needToUpdateViewTypeViewState;
    protected String viewType;
    protected boolean displayLine;
    protected boolean displayBar;
    protected boolean displayPie;
    protected boolean displayMap;

    protected boolean needToUpdateViewGroupTypeViewState;
    protected String viewGroupType;
    protected boolean displaySummary;
    protected boolean displaySummaryLine;
    protected boolean displaySummaryBar;
    protected boolean displaySplit;
    protected boolean displaySplitLine;
    protected boolean displaySplitBar;
    protected boolean displayStack;

    /**
     * The options section has separate update and reset flags, and nothing here stops both from
     * being true at once.
     */
    protected boolean needToUpdateOptionsGroupsViewState;
    protected boolean needToResetOptionsGroupsViewState;
    protected boolean displayOptionsGroups;
    /**
     * Stored independently of optionsGroups, so it is not kept equal to the list size; after three
     * addOptionsGroup calls on a new instance it still reads 0.
     */
    protected int numberOfVisibleOptionsGroups;
    /**
     * Starts as an empty list so addOptionsGroup works on a new instance. Serializing this object
     * also writes every element, which fails with NotSerializableException unless
     * SearchViewOptionsGroup is serializable.
     */
    protected List<SearchViewOptionsGroup> optionsGroups = new ArrayList<SearchViewOptionsGroup>();

    protected boolean needToUpdateDisplaySearchPlusViewState;
    /**
     * The only field with a non-false default, so isDisplaySearchPlus returns true on a new state
     * until a caller sets it to false.
     */
    protected boolean displaySearchPlus = true;

    public int getLastUpdate() {
        return lastUpdate;
    }
    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    public boolean isNeedToUpdateViewTypeViewState() {
        return needToUpdateViewTypeViewState;
    }
    public void setNeedToUpdateViewTypeViewState(boolean needToUpdateViewTypeViewState) {
        this.needToUpdateViewTypeViewState = needToUpdateViewTypeViewState;
    }
    public String getViewType() {
        return viewType;
    }
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
    public boolean isDisplayLine() {
        return displayLine;
    }
    public void setDisplayLine(boolean displayLine) {
        this.displayLine = displayLine;
    }
    public boolean isDisplayBar() {
        return displayBar;
    }
    public void setDisplayBar(boolean displayBar) {
        this.displayBar = displayBar;
    }
    public boolean isDisplayPie() {
        return displayPie;
    }
    public void setDisplayPie(boolean displayPie) {
        this.displayPie = displayPie;
    }
    public boolean isDisplayMap() {
        return displayMap;
    }
    public void setDisplayMap(boolean displayMap) {
        this.displayMap = displayMap;
    }
    public boolean isNeedToUpdateViewGroupTypeViewState() {
        return needToUpdateViewGroupTypeViewState;
    }
    public void setNeedToUpdateViewGroupTypeViewState(boolean needToUpdateViewGroupTypeViewState) {
        this.needToUpdateViewGroupTypeViewState = needToUpdateViewGroupTypeViewState;
    }
    public String getViewGroupType() {
        return viewGroupType;
    }
    public void setViewGroupType(String viewGroupType) {
        this.viewGroupType = viewGroupType;
    }
    public boolean isDisplaySummary() {
        return displaySummary;
    }
    public void setDisplaySummary(boolean displaySummary) {
        this.displaySummary = displaySummary;
    }
    public boolean isDisplaySummaryLine() {
        return displaySummaryLine;
    }
    public void setDisplaySummaryLine(boolean displaySummaryLine) {
        this.displaySummaryLine = displaySummaryLine;
    }
    public boolean isDisplaySummaryBar() {
        return displaySummaryBar;
    }
    public void setDisplaySummaryBar(boolean displaySummaryBar) {
        this.displaySummaryBar = displaySummaryBar;
    }
    public boolean isDisplaySplit() {
        return displaySplit;
    }
    public void setDisplaySplit(boolean displaySplit) {
        this.displaySplit = displaySplit;
    }
    public boolean isDisplaySplitLine() {
        return displaySplitLine;
    }
    public void setDisplaySplitLine(boolean displaySplitLine) {
        this.displaySplitLine = displaySplitLine;
    }
    public boolean isDisplaySplitBar() {
        return displaySplitBar;
    }
    public void setDisplaySplitBar(boolean displaySplitBar) {
        this.displaySplitBar = displaySplitBar;
    }
    public boolean isDisplayStack() {
        return displayStack;
    }
    public void setDisplayStack(boolean displayStack) {
        this.displayStack = displayStack;
    }
    public boolean isNeedToUpdateOptionsGroupsViewState() {
        return needToUpdateOptionsGroupsViewState;
    }
    public void setNeedToUpdateOptionsGroupsViewState(boolean needToUpdateOptionsGroupsViewState) {
        this.needToUpdateOptionsGroupsViewState = needToUpdateOptionsGroupsViewState;
    }
    public boolean isNeedToResetOptionsGroupsViewState() {
        return needToResetOptionsGroupsViewState;
    }
    public void setNeedToResetOptionsGroupsViewState(boolean needToResetOptionsGroupsViewState) {
        this.needToResetOptionsGroupsViewState = needToResetOptionsGroupsViewState;
    }
    public boolean isDisplayOptionsGroups() {
        return displayOptionsGroups;
    }
    public void setDisplayOptionsGroups(boolean displayOptionsGroups) {
        this.displayOptionsGroups = displayOptionsGroups;
    }
    public int getNumberOfVisibleOptionsGroups() {
        return numberOfVisibleOptionsGroups;
    }
    public void setNumberOfVisibleOptionsGroups(int numberOfVisibleOptionsGroups) {
        this.numberOfVisibleOptionsGroups = numberOfVisibleOptionsGroups;
    }
    /**
     * Returns the stored list itself, not a copy, so changes made through the result change this
     * state.
     */
    public List<SearchViewOptionsGroup> getOptionsGroups() {
        return optionsGroups;
    }
    /**
     * Stores the given reference; passing null makes later addOptionsGroup calls throw
     * NullPointerException, while toString still handles it.
     */
    public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
        this.optionsGroups = optionsGroups;
    }
    /**
     * Appends to whatever list is currently held; with the initial ArrayList, insertion order and
     * duplicates are kept.
     */
    public void addOptionsGroup(SearchViewOptionsGroup optionsGroup) {
        this.optionsGroups.add(optionsGroup);
    }
    public boolean isNeedToUpdateDisplaySearchPlusViewState() {
        return needToUpdateDisplaySearchPlusViewState;
    }
    public void setNeedToUpdateDisplaySearchPlusViewState(boolean needToUpdateDisplaySearchPlusViewState) {
        this.needToUpdateDisplaySearchPlusViewState = needToUpdateDisplaySearchPlusViewState;
    }
    public boolean isDisplaySearchPlus() {
        return displaySearchPlus;
    }
    public void setDisplaySearchPlus(boolean displaySearchPlus) {
        this.displaySearchPlus = displaySearchPlus;
    }

    /**
     * Builds one comma-separated name=value line from the section flags and values, such as
     * "lastUpdate=3, needToUpdateViewTypeViewState=true, viewType=..."; viewType and viewGroupType
     * print as "null" when unset, because StringBuffer.append writes a null string as that text.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("lastUpdate=").append(this.lastUpdate);
        buffer.append(", needToUpdateViewTypeViewState=").append(this.needToUpdateViewTypeViewState);
        buffer.append(", viewType=").append(this.viewType);
        buffer.append(", displayLine=").append(this.displayLine);
        buffer.append(", displayBar=").append(this.displayBar);
        buffer.append(", displayPie=").append(this.displayPie);
        buffer.append(", displayMap=").append(this.displayMap);
        buffer.append(", needToUpdateViewGroupTypeViewState=").append(this.needToUpdateViewGroupTypeViewState);
        buffer.append(", viewGroupType=").append(this.viewGroupType);
        buffer.append(", displaySummary=").append(this.displaySummary);
        buffer.append(", displaySummaryLine=").append(this.displaySummaryLine);
        buffer.append(", displaySummaryBar=").append(this.displaySummaryBar);
        buffer.append(", displaySplit=").append(this.displaySplit);
        buffer.append(", displaySplitLine=").append(this.displaySplitLine);
        buffer.append(", displaySplitBar=").append(this.displaySplitBar);
        buffer.append(", displayStack=").append(this.displayStack);
        buffer.append(", needToUpdateOptionsGroupsViewState=").append(this.needToUpdateOptionsGroupsViewState);
        buffer.append(", displayOptionsGroups=").append(this.displayOptionsGroups);
        // Prints only the size of the options list, not its groups. It prints "0" instead of
        // failing when the list was set to null, and prints 2 after two groups are added to a new
        // instance.
        buffer.append(", optionsGroupssize()=").append(this.optionsGroups == null ? "0" : this.optionsGroups.size());
        buffer.append(", needToUpdateDisplaySearchPlusViewState=").append(this.needToUpdateDisplaySearchPlusViewState);
        buffer.append(", displaySearchPlus=").append(this.displaySearchPlus);

        return buffer.toString();
    }

}
