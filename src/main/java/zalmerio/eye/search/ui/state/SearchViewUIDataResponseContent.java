/*
 * Holds the data and paging numbers of one response: the events to show as wrappers, the record
 * count and page size, the current page group and page, the page range, the first and last record
 * indexes, and the paging and group icon flags. Every value is stored as given, with no
 * calculation or range check. SearchViewUIDataStateDiffRequest keeps a previous and a current
 * instance of this class, and the paging fields here match those of
 * SearchViewUIDataPagingStateDiff.
 */
package zalmerio.eye.search.ui.state;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

public class SearchViewUIDataResponseContent {

    private String responseId;
    /**
     * Starts at -1 rather than 0 until set, so an unset type can be told from type 0.
     */
    private int dataType = -1;

    /**
     * Null until set or until the first addDataEventWrapper call, so getDataEventsWrappers can
     * return null on a new instance.
     */
    private List<UISearchDataModelEventWrapper> dataEventsWrappers;
    private int numberOfRecords;
    private int recordsPerPage;

    private int currentRecordsPageGroup;
    private int currentRecordsPage;
    private int minRecordsPage;
    private int maxRecordsPage;

    /**
     * Stored separately from the page fields; nothing here derives them from recordsPerPage and
     * the current page.
     */
    private int minRecordIndex;
    private int maxRecordIndex;

    private boolean hasPaging;
    private boolean showPrevGroupIcon;
    private boolean showNextGroupIcon;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the held list itself, so callers that change it change this content.
     */
    public List<UISearchDataModelEventWrapper> getDataEventsWrappers() {
        return dataEventsWrappers;
    }

    public void setDataEventsWrappers(List<UISearchDataModelEventWrapper> dataEventsWrappers) {
        this.dataEventsWrappers = dataEventsWrappers;
    }

    /**
     * Creates the list on first use, so adding to a new instance works. For example, two calls on
     * a fresh object leave a list of two wrappers in call order; after setDataEventsWrappers it
     * appends to the given list instead.
     */
    public void addDataEventWrapper(UISearchDataModelEventWrapper dataEventWrapper) {
        if (this.dataEventsWrappers == null) {
            this.dataEventsWrappers = new ArrayList<UISearchDataModelEventWrapper>();
        }
        this.dataEventsWrappers.add(dataEventWrapper);
    }

    public int getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords(int numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public int getRecordsPerPage() {
        return recordsPerPage;
    }

    public void setRecordsPerPage(int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    public int getCurrentRecordsPage() {
        return currentRecordsPage;
    }

    public void setCurrentRecordsPage(int currentRecordsPage) {
        this.currentRecordsPage = currentRecordsPage;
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

    public int getCurrentRecordsPageGroup() {
        return currentRecordsPageGroup;
    }

    public void setCurrentRecordsPageGroup(int currentRecordsPageGroup) {
        this.currentRecordsPageGroup = currentRecordsPageGroup;
    }

    public int getMinRecordIndex() {
        return minRecordIndex;
    }

    public void setMinRecordIndex(int minRecordIndex) {
        this.minRecordIndex = minRecordIndex;
    }

    public int getMaxRecordIndex() {
        return maxRecordIndex;
    }

    public void setMaxRecordIndex(int maxRecordIndex) {
        this.maxRecordIndex = maxRecordIndex;
    }

    public boolean isHasPaging() {
        return hasPaging;
    }

    public void setHasPaging(boolean hasPaging) {
        this.hasPaging = hasPaging;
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

}
