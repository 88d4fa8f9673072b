/*
 * Carries the inputs for working out a view data diff: the search model, the previous and current
 * response content to compare, display settings such as window width and full-text mode, source
 * selection and paging values. It holds no logic; callers fill it field by field through setters
 * before passing it on.
 */
package zalmerio.eye.search.ui.state;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.search.SearchModel;

public class SearchViewUIDataStateDiffRequest {

  private SearchModel model;
  private String baseDirectory;
  /**
   * Window width is kept as the raw string; nothing here parses it, so any conversion to a number
   * and its failure handling belong to the reader.
   */
  private String windowWidthStr;
  private boolean isExport;
  private int dataType;
  /**
   * Previous and current response content are stored independently; this class neither checks that
   * both are set nor that they differ.
   */
  private SearchViewUIDataResponseContent previousDataResponseContent;
  private SearchViewUIDataResponseContent currentDataResponseContent;
  private boolean embeded;
  private String sourceRowId;
  /**
   * sourceIndex and currentRecordsPage both default to -1 until their setters are called, and the
   * setters accept any int.
   */
  private int sourceIndex = -1;
  /**
   * Raw HashSet, so element types are unchecked and readers must cast.
   */
  private HashSet sourceNames;
  private int currentRecordsPage = -1;
  /**
   * Raw HashMap; key and value types are unchecked, so readers cast entries themselves.
   */
  private HashMap sourcesColorsMap;
  private boolean isShowEventFullText = false;
  /**
   * Protected, unlike the other fields, so subclasses and classes in this package can read
   * recordsPerPage and applyFilters directly; recordsPerPage starts at -1 and applyFilters at
   * false.
   */
  protected int recordsPerPage = -1;
  protected boolean applyFilters;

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

  public boolean isApplyFilters() {
    return applyFilters;
  }

  public void setApplyFilters(boolean applyFilters) {
    this.applyFilters = applyFilters;
  }

}
