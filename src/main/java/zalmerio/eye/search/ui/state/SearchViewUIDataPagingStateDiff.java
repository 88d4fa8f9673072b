/*
 * Carries the paging part of a data state diff: a flag saying whether the paging section needs
 * updating, the page range and current page, the previous and next group icon flags, and a paging
 * text and an HTML string for that section. Values are stored as given. Nothing here checks that
 * the current page lies between the min and max.
 */
package zalmerio.eye.search.ui.state;

public class SearchViewUIDataPagingStateDiff {

    private boolean needToUpdatePagingSection;

    private String pagingString;
    private int minRecordsPage;
    private int maxRecordsPage;
    /**
     * Starts at -1 rather than 0, unlike the min and max pages, until a caller sets it.
     */
    private int currentRecordsPage = -1;
    private boolean showPrevGroupIcon;
    private boolean showNextGroupIcon;

    /**
     * Held as a plain string; this class does not build or escape it.
     */
    private String pagingSectionHtml;

    public boolean isNeedToUpdatePagingSection() {
        return needToUpdatePagingSection;
    }
    public void setNeedToUpdatePagingSection(boolean needToUpdatePagingSection) {
        this.needToUpdatePagingSection = needToUpdatePagingSection;
    }
    public String getPagingString() {
        return pagingString;
    }
    public void setPagingString(String pagingString) {
        this.pagingString = pagingString;
    }
    public int getMinRecordsPage() {
        return minRecordsPage;
    }
    public void setMinRecordsPage(int minRecordsPage) {
        this.minRecordsPage = minRecordsPage;
    }
    public int getMaxRecordsPage() {
        return maxRecordsPage;
    }
    public void setMaxRecordsPage(int maxRecordsPage) {
        this.maxRecordsPage = maxRecordsPage;
    }
    public int getCurrentRecordsPage() {
        return currentRecordsPage;
    }
    public void setCurrentRecordsPage(int currentRecordsPage) {
        this.currentRecordsPage = currentRecordsPage;
    }
    public boolean isShowPrevGroupIcon() {
        return showPrevGroupIcon;
    }
    public void setShowPrevGroupIcon(boolean showPrevGroupIcon) {
        this.showPrevGroupIcon = showPrevGroupIcon;
    }
    public boolean isShowNextGroupIcon() {
        return showNextGroupIcon;
    }
    public void setShowNextGroupIcon(boolean showNextGroupIcon) {
        this.showNextGroupIcon = showNextGroupIcon;
    }
    public String getPagingSectionHtml() {
        return pagingSectionHtml;
    }
    public void setPagingSectionHtml(String pagingSectionHtml) {
        this.pagingSectionHtml = pagingSectionHtml;
    }

    /**
     * Prints the update flag, the three page numbers and the two icon flags, but neither string. A
     * new diff prints "needToUpdatePagingSection=false, minRecordsPage=0, maxRecordsPage=0,
     * currentRecordsPage=-1, showPrevGroupIcon=false, showNextGroupIcon=false".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("needToUpdatePagingSection=");buffer.append(this.needToUpdatePagingSection);
        buffer.append(", minRecordsPage=");buffer.append(this.minRecordsPage);
        buffer.append(", maxRecordsPage=");buffer.append(this.maxRecordsPage);
        buffer.append(", currentRecordsPage=");buffer.append(this.currentRecordsPage);
        buffer.append(", showPrevGroupIcon=");buffer.append(this.showPrevGroupIcon);
        buffer.append(", showNextGroupIcon=");buffer.append(this.showNextGroupIcon);

        return buffer.toString();
    }

}
