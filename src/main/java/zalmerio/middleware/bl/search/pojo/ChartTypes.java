/*
 * Eleven independent display flags for chart kinds: line, bar, pie, map, summary, summary line,
 * summary bar, split, split line, split bar and stack. All start false, and each setter changes
 * only its own flag.
 */
package zalmerio.middleware.bl.search.pojo;

public class ChartTypes {
    /**
     * The fields carry an is prefix but the accessors drop it, so isDisplayLine/setDisplayLine map
     * to a bean property named displayLine; renaming an accessor renames that property for
     * bean-style serializers.
     */
    private boolean isDisplayLine;
    private boolean isDisplayBar;
    private boolean isDisplayPie;
    private boolean isDisplayMap;
    private boolean isDisplaySummary;
    /**
     * Turning on summary line or summary bar does not turn on the summary flag; callers set each
     * flag they need.
     */
    private boolean isDisplaySummaryLine;
    private boolean isDisplaySummaryBar;
    private boolean isDisplaySplit;
    /**
     * The split flags work the same way: split line and split bar are stored apart from split
     * itself.
     */
    private boolean isDisplaySplitLine;
    private boolean isDisplaySplitBar;
    /**
     * Stack is stored apart from line and bar, and nothing here stops it from being set alongside
     * pie or map.
     */
    private boolean isDisplayStack;

    public boolean isDisplayLine() {
        return isDisplayLine;
    }

    public void setDisplayLine(boolean displayLine) {
        isDisplayLine = displayLine;
    }

    public boolean isDisplayBar() {
        return isDisplayBar;
    }

    public void setDisplayBar(boolean displayBar) {
        isDisplayBar = displayBar;
    }

    public boolean isDisplayPie() {
        return isDisplayPie;
    }

    public void setDisplayPie(boolean displayPie) {
        isDisplayPie = displayPie;
    }

    public boolean isDisplayMap() {
        return isDisplayMap;
    }

    public void setDisplayMap(boolean displayMap) {
        isDisplayMap = displayMap;
    }

    public boolean isDisplaySummary() {
        return isDisplaySummary;
    }

    public void setDisplaySummary(boolean displaySummary) {
        isDisplaySummary = displaySummary;
    }

    public boolean isDisplaySummaryLine() {
        return isDisplaySummaryLine;
    }

    public void setDisplaySummaryLine(boolean displaySummaryLine) {
        isDisplaySummaryLine = displaySummaryLine;
    }

    public boolean isDisplaySummaryBar() {
        return isDisplaySummaryBar;
    }

    public void setDisplaySummaryBar(boolean displaySummaryBar) {
        isDisplaySummaryBar = displaySummaryBar;
    }

    public boolean isDisplaySplit() {
        return isDisplaySplit;
    }

    public void setDisplaySplit(boolean displaySplit) {
        isDisplaySplit = displaySplit;
    }

    public boolean isDisplaySplitLine() {
        return isDisplaySplitLine;
    }

    public void setDisplaySplitLine(boolean displaySplitLine) {
        isDisplaySplitLine = displaySplitLine;
    }

    public boolean isDisplaySplitBar() {
        return isDisplaySplitBar;
    }

    public void setDisplaySplitBar(boolean displaySplitBar) {
        isDisplaySplitBar = displaySplitBar;
    }

    public boolean isDisplayStack() {
        return isDisplayStack;
    }

    public void setDisplayStack(boolean displayStack) {
        isDisplayStack = displayStack;
    }
}
