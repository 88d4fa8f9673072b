package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.state.DefaultSearchUIState;
import zalmerio.eye.search.ui.state.SearchUIAbstractState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.pojo.UIResponse;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

/**
 * SearchPanel BE Executer takes care of the search panel logic -
 * standalone execution and search UI execution
 * <p>
 * This class uses the search model, fetches the relevant parts, and sends it to the client
 * <p>
 * the response also tells the client whether the search is still running.
 */
public abstract class SearchPanelBEExecuter extends SearchBEExecuter {

    /**
     * The associated key in the model state
     */
    protected String stateKey = null;
    /**
     * The associated key to the model data
     */
    protected String modelKey = null;

    protected UIResponse response = null;

    protected State preStatus = null;

    protected ObjectNode inputParams;

    public SearchPanelBEExecuter(HttpServletRequest request, SearchConfigWrapper searchConfigWrapper) {
        super(request, searchConfigWrapper);
    }

    public SearchPanelBEExecuter(HttpServletRequest request, CommonSearchParams commonSearchParams,
            String stateKey, String modelKey) {
        super(request, (commonSearchParams == null) ? null : commonSearchParams.getConfig());
        this.stateKey = stateKey;
        this.modelKey = modelKey;

    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        return executeUpdatePanel();
    }

    public SearchPanelResult executeUpdatePanel() throws Exception {
        SearchPanelResult result = new SearchPanelResult();

        updateUISearchModel(result);

        return result;
    }

    /**
     * When the panel has no state for its key yet, a new one is created and added only after the
     * update, so the update sees it before it is stored.
     */
    protected void updateUISearchModel(SearchPanelResult res) throws Exception {
        if (this.handler == null) {
            return;
        }
        SearchModel model = this.handler.getModel();
        SearchUIState currentUIState = model.getCurrentUIState();

        SearchUIAbstractState state = null;
        String stateKey = getStateKey();
        boolean addState = false;
        // With no state key or no current ui state, the update runs with a null state and nothing
        // is stored.
        if (stateKey != null && currentUIState != null) {
            state = currentUIState.getState(stateKey);
            if (state == null) {
                // no state stored yet for this key
                state = createSearchUIState();
                if (state != null) {
                    addState = true;
                }
            }
        }

        updateUISearchModel(res, currentUIState, state);

        if (addState) {
            addState(stateKey, currentUIState, state);
        }

    }

    protected void addState(String stateKey, SearchUIState currentUIState, SearchUIAbstractState state) {
        currentUIState.addState(stateKey, state);
    }

    protected SearchUIAbstractState createSearchUIState() {
        return new DefaultSearchUIState();
    }

    /**
     * Subclasses can override and update the search model
     *
     * @param res the search panel result
     * @param currentUIState the current ui search state
     * @param state the ui search state of this panel, may be null
     * @throws Exception the exception
     */
    protected void updateUISearchModel(SearchPanelResult res, SearchUIState currentUIState,
                                       SearchUIAbstractState state) throws Exception {
        SearchModel model = this.handler.getModel();
        SearchResult currentResult = model.getCurrentResult();
        // A missing result or table model leaves the panel result empty and the state timestamp
        // unchanged.
        if (currentResult == null || currentResult.getTableDataModel() == null) {
            return;
        }

        UIDataModel uiDataModel = getUIDataModel();
        uiDataModel = updateUIDataModel(uiDataModel);

        var view = createView(uiDataModel);

        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(view);
        res.setResult(panel);
        updateCurrentState(uiDataModel, state);

    }

    /**
     * Check if there is an update for the ui data model
     *
     * @param uiDataModel the ui data model
     * @param uiState the ui search state
     * @return true if there is an update
     */
    protected boolean hasNewUpdate(UIDataModel uiDataModel, SearchUIAbstractState uiState) {
        // A missing state or data model counts as an update, so the panel is recomputed rather
        // than skipped.
        if (uiState == null) {
            return true;
        }
        if (uiDataModel == null) {
            return true;
        }
        // Strictly newer only; equal timestamps mean the client already has this data.
        return uiDataModel.getLastUpdated() > uiState.getLastUpdated();
    }

    /**
     * Updates the current ui search state with the associated data model last update time
     *
     * @param uiDataModel the ui data model
     * @param uiState the current state
     */
    protected void updateCurrentState(UIDataModel uiDataModel, SearchUIAbstractState uiState) {
        if (uiDataModel == null || uiState == null) {
            return;
        }
        uiState.setLastUpdated(uiDataModel.getLastUpdated());
        uiState.increaseUpdateNum();
    }

    /**
     * Recomputes the panel only for an EXECUTE action or when the data model is newer than the
     * stored state; otherwise the response carries only status and last update time.
     */
    public UIResponse<?> retrieveStandaloneResponse(ObjectNode params) {
        this.inputParams = params;
        response = new UIResponse<>();

        boolean shouldExecute = false;
        if (inputParams != null) {
            JsonNode action = inputParams.get("action");
            if (action != null && Actions.EXECUTE.name().equals(action.asText())) {
                shouldExecute = true;
            }
        }
        SearchUIAbstractState uiState = null;
        boolean hasNewUpdate = false;
        // Must run before the update so the pre-update status is captured; SearchMetaBEExecuter
        // returns it in place of the running check.
        preStandaloneExecute();

        UIDataModel uiDataModel = getUIDataModel();
        if (!shouldExecute) {
            uiState = getUIState(this.handler.getModel());
            hasNewUpdate = hasNewUpdate(uiDataModel, uiState);
        }

        if (hasNewUpdate || shouldExecute) {
            // ok we have to update the model
            try {
                SearchPanelResult searchPanelResult = executeUpdatePanel();
                response.setData(searchPanelResult);
            } catch (Exception e) {
                String message = "failed to run execute update panel ";
                response.setError(message);
                log.error(message, e);
            }
        }
        // Read again because the update may have created and stored the state.
        uiState = getUIState(this.handler.getModel());
        updateUiResponse(response, uiState, uiDataModel);
        return response;
    }

    /* this method is a hook for the subclass to do something before the standalone logic */
    protected void preStandaloneExecute() {
        preModelStatus();
    }

    /**
     * Run as the first thing in the pre standalone execute
     * to remember the model status from before the panel update
     */
    protected void preModelStatus() {
        this.preStatus = getModelStatus();
    }

    private void updateUiResponse(UIResponse<?> response, SearchUIAbstractState uiState,
            UIDataModel uiDataModel) {
        // The stored state's timestamp takes precedence over the data model's.
        response.setState(getModelStatus());
        if (uiState != null) {
            response.setLastUpdate(uiState.getLastUpdated());
        } else if (uiDataModel != null) {
            response.setLastUpdate(uiDataModel.getLastUpdated());
        }
    }

    /**
     * Creates the view result
     *
     * @param uiDataModel the ui data model
     * @return the zalmerio view object
     * @throws Exception the exception
     */
    protected ZalmerioView createView(UIDataModel uiDataModel) throws Exception {
        return new DataView<>(uiDataModel);
    }

    /**
     * Subclasses can override and update and do stuff to the ui data model
     *
     * @param uiDataModel the ui data model
     * @return the ui data model
     */
    protected UIDataModel updateUIDataModel(UIDataModel uiDataModel) {
        return uiDataModel;
    }

    /* returns the ui data model */
    protected UIDataModel getUIDataModel() {
        if (getModelKey() == null) {
            return null;
        }
        UIDataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager == null) {
            return null;
        }
        return dataModelManager.getUIDataModel(getModelKey());
    }

    /* returns the data model manager from the model */
    protected UIDataModelManager getDataModelManager() {
        SearchModel model = this.handler.getModel();
        if (model != null) {
            SearchPlusModel searchPlusModel = model.getSearchPlusModel();
            if (searchPlusModel != null) {
                return searchPlusModel.getDataModelsManager();
            }
        }
        return null;
    }

    /* returns the ui state associated with this run */
    protected SearchUIAbstractState getUIState(SearchModel model) {
        if (model == null || getStateKey() == null) {
            return null;
        }
        SearchUIState currentUIState = model.getCurrentUIState();
        if (currentUIState != null) {
            return currentUIState.getState(getStateKey());
        }
        return null;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    /* returns the key to the state */
    protected String getStateKey() {
        return stateKey;
    }

    /**
     * Subclasses must implement this
     *
     * @return the model status
     */
    public abstract State getModelStatus();

    /**
     * The Actions of the search UI panels
     */
    public enum Actions {
        /**
         * Action EXECUTE forces the panel to be updated
         */
        EXECUTE,
        STOP,
        RECALCULATE
    }

    /**
     * Executes the panel and sets it in the response object
     *
     * @return the ui response object
     * @throws Exception the exception
     */
    protected Object executeSearchProcessWithState() throws Exception {

        // Status is read before the update, so data produced during the update may come with an
        // earlier RUNNING status.
        State modelStatus = getModelStatus();
        SearchPanelResult searchPanelResult = executeUpdatePanel();

        UIResponse<Object> uiResponse = new UIResponse<>();
        uiResponse.setData(searchPanelResult);
        uiResponse.setState(modelStatus);

        return uiResponse;
    }

    public State getPreStatus() {
        return preStatus;
    }

    public void setPreStatus(State preStatus) {
        this.preStatus = preStatus;
    }
}
