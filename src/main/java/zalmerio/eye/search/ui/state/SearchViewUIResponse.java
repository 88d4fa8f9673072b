package zalmerio.eye.search.ui.state;

/**
 * Answer of the search view to an update of the search model: the state of the search (running,
 * paused, empty, query error with its title, message and query text), the action that was
 * applied and the count of actions seen, the view settings sent by the page (base directory,
 * window size, export to pdf) and the UI state the answer was built from. Window sizes are -1
 * when unknown.
 */
public class SearchViewUIResponse {

    private boolean ongoingAction;
    private boolean running;
    private boolean paused;
    private String actionsCount;
    private String responseId;
    private boolean emptySearch;
    private boolean errorQuery;
    private String errorTitle;
    private String errorMessage;
    private String errorQueryStr;
    private String action;
    private String baseDirectory;
    private int windowWidth = -1;
    private int windowHeight = -1;
    private String exportToPdf;
    private boolean needToStartSearchInProgressIndicator;
    private boolean updateOnlyTimeMenu;
    private SearchUIState uiState;
    private String savedSearchQuery;

    public boolean isOngoingAction() {
        return ongoingAction;
    }

    public void setOngoingAction(boolean ongoingAction) {
        this.ongoingAction = ongoingAction;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getActionsCount() {
        return actionsCount;
    }

    public void setActionsCount(String actionsCount) {
        this.actionsCount = actionsCount;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public boolean isEmptySearch() {
        return emptySearch;
    }

    public void setEmptySearch(boolean emptySearch) {
        this.emptySearch = emptySearch;
    }

    public boolean isErrorQuery() {
        return errorQuery;
    }

    public void setErrorQuery(boolean errorQuery) {
        this.errorQuery = errorQuery;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorQueryStr() {
        return errorQueryStr;
    }

    public void setErrorQueryStr(String errorQueryStr) {
        this.errorQueryStr = errorQueryStr;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public String getExportToPdf() {
        return exportToPdf;
    }

    public void setExportToPdf(String exportToPdf) {
        this.exportToPdf = exportToPdf;
    }

    public boolean isNeedToStartSearchInProgressIndicator() {
        return needToStartSearchInProgressIndicator;
    }

    public void setNeedToStartSearchInProgressIndicator(boolean needToStartSearchInProgressIndicator) {
        this.needToStartSearchInProgressIndicator = needToStartSearchInProgressIndicator;
    }

    public boolean isUpdateOnlyTimeMenu() {
        return updateOnlyTimeMenu;
    }

    public void setUpdateOnlyTimeMenu(boolean updateOnlyTimeMenu) {
        this.updateOnlyTimeMenu = updateOnlyTimeMenu;
    }

    public SearchUIState getUiState() {
        return uiState;
    }

    public void setUiState(SearchUIState uiState) {
        this.uiState = uiState;
    }

    public String getSavedSearchQuery() {
        return savedSearchQuery;
    }

    public void setSavedSearchQuery(String savedSearchQuery) {
        this.savedSearchQuery = savedSearchQuery;
    }

}
