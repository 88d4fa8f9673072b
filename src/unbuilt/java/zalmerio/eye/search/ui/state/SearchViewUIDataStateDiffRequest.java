/*
 * Groups in one object a search model, a base directory, the window width as a string, a previous
 * and a current SearchViewUIDataResponseContent, and the export, embedded, full-text and source
 * settings, with the page and page size to use. Several fields share names with fields of
 * SearchViewUIDataStateDiff, such as sourceIndex, sourceNames, sourcesColorsMap and
 * isShowEventFullText. Nothing in this class copies them across, and every value is stored and
 * returned as given.
 */
package zalmerio.eye.search.ui.state;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.search.SearchModel;

public class SearchViewUIDataStateDiffRequest {

    private SearchModel model;
    private String baseDirectory;
    /**
     * Kept as the string it was given; nothing here parses it to a number.
     */
    private String windowWidthStr;
    private boolean isExport;
    private int dataType;
    /**
     * Either of the two contents may be left null; nothing here checks them or compares them.
     */
    private SearchViewUIDataResponseContent previousDataResponseContent;
    private SearchViewUIDataResponseContent currentDataResponseContent;
    private boolean embeded;
    private String sourceRowId;
    private int sourceIndex = -1;
    /**
     * Raw HashSet and HashMap with no element types, matching the same-named fields of
     * SearchViewUIDataStateDiff.
     */
    private HashSet sourceNames;
    /**
     * This field and recordsPerPage start at -1 rather than 0 until set, so an unset page or page
     * size can be told from a set one as long as callers store non-negative values.
     */
    private int currentRecordsPage = -1;
    private HashMap sourcesColorsMap;
    private boolean isShowEventFullText = false;
    /**
     * Protected rather than private like the other fields, so subclasses and classes in this
     * package can assign it without the setter.
     */
    protected int recordsPerPage = -1;

    public SearchModel getModel() {
        return model;
    }

    public void setModel(SearchModel model) {
        this.model = model;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public String getWindowWidthStr() {
        return windowWidthStr;
    }

    public void setWindowWidthStr(String windowWidthStr) {
        this.windowWidthStr = windowWidthStr;
    }

    public boolean isExport() {
        return isExport;
    }

    public void setExport(boolean isExport) {
        this.isExport = isExport;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public SearchViewUIDataResponseContent getPreviousDataResponseContent() {
        return previousDataResponseContent;
    }

    public void setPreviousDataResponseContent(SearchViewUIDataResponseContent previousDataResponseContent) {
        this.previousDataResponseContent = previousDataResponseContent;
    }

    public SearchViewUIDataResponseContent getCurrentDataResponseContent() {
        return currentDataResponseContent;
    }

    public void setCurrentDataResponseContent(SearchViewUIDataResponseContent currentDataResponseContent) {
        this.currentDataResponseContent = currentDataResponseContent;
    }

    public boolean isEmbeded() {
        return embeded;
    }

    public void setEmbeded(boolean embeded) {
        this.embeded = embeded;
    }

    public String getSourceRowId() {
        return sourceRowId;
    }

    public void setSourceRowId(String sourceRowId) {
        this.sourceRowId = sourceRowId;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public HashSet getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(HashSet sourceNames) {
        this.sourceNames = sourceNames;
    }

    public int getCurrentRecordsPage() {
        return currentRecordsPage;
    }

    public void setCurrentRecordsPage(int currentRecordsPage) {
        this.currentRecordsPage = currentRecordsPage;
    }

    public HashMap getSourcesColorsMap() {
        return sourcesColorsMap;
    }

    public void setSourcesColorsMap(HashMap sourcesColorsMap) {
        this.sourcesColorsMap = sourcesColorsMap;
    }

    public boolean isShowEventFullText() {
        return isShowEventFullText;
    }

    public void setShowEventFullText(boolean isShowEventFullText) {
        this.isShowEventFullText = isShowEventFullText;
    }

    public int getRecordsPerPage() {
        return recordsPerPage;
    }

    public void setRecordsPerPage(int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

}
