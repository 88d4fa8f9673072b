/*
 * Base for executers that serve one panel of the search UI. Each instance is tied to a data model
 * key and a state key inside the handler's SearchModel. executeUpdatePanel fills a
 * SearchPanelResult from the UIDataModel stored under modelKey, wraps it in a view, and stamps the
 * panel's UI state, found or created under stateKey, with the model's last update time. getUiState
 * is the polling entry point: it reruns the panel only on an EXECUTE action or when the data model
 * is newer than the stored state. It then reports status and the last update time. Subclasses plug
 * in through getModelStatus, createView, updateUIDataModel and createSearchUIState.
 */
package zalmerio.middleware.bl.search.executers;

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
import zalmerio.middleware.bl.search.executers.trix.enums.State;
import zalmerio.middleware.bl.search.executers.trix.pojo.UIResponse;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

public abstract class SearchPanelBEExecuter extends SearchBEExecuter {

    /**
     * A null key turns off the matching lookup: no per-panel state is read or created, and no data
     * model is found.
     */
    protected String stateKey = null;
    protected String modelKey = null;
    /**
     * This field is overwritten with a new UIResponse on every getUiState call.
     */
    protected UIResponse response = null;

    /**
     * Reported as the response state in updateUiResponse.
     */
    public abstract State getModelStatus();

    public SearchPanelBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    public SearchPanelBEExecuter(HttpServletRequest request, CommonSearchParams params, String stateKey, String modelKey) {
        // A null params gives the parent a null config instead of failing.
        super(request, params == null ? null : params.getConfig());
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
     * With no handler, the result stays empty. A missing per-panel state is created only when a
     * key and a current UI state exist. It is registered after the update, so updateCurrentState
     * stamps it first.
     */
    protected void updateUISearchModel(SearchPanelResult res) throws Exception {
        if (handler == null) {
            return;
        }
        SearchModel model = handler.getModel();
        SearchUIState currentUIState = model.getCurrentUIState();
        
      SearchUIAbstractState state = null;
      // This local reads through getStateKey, so a subclass override of the key is used here.
      String stateKey = getStateKey();
      boolean addState = false;
        if (stateKey != null && currentUIState != null) {
            state = currentUIState.getState(stateKey);
            if (state == null) {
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
     * The panel is filled only when the current result has a table data model. Otherwise res keeps
     * no result and the state is not stamped.
     */
    protected void updateUISearchModel(SearchPanelResult res, SearchUIState currentUIState, SearchUIAbstractState uiState) throws Exception {
        SearchModel model = handler.getModel();
        SearchResult currentResult = model.getCurrentResult();
        if (currentResult != null && currentResult.getTableDataModel() != null) {
            currentResult.getTableDataModel().getDataModel();

            UIDataModel uiDataModel = getUIDataModel(model);
            // in case we need to update the data with the ui state
            uiDataModel = updateUIDataModel(uiDataModel);

            ZalmerioView view = createView(uiDataModel);
            SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(view);
            res.setResult(panel);
            // Skipped inside updateCurrentState when either the model or the state is null.
            updateCurrentState(uiDataModel, uiState);
        }
    }

    /**
     * A missing state or model counts as new, so the panel reruns. Otherwise the timestamps are
     * compared strictly: a model updated at 1200 against a state at 1000 is new; equal values are
     * not.
     */
    protected boolean hasNewUpdate(UIDataModel uiDataModel, SearchUIAbstractState uiState) {
        if (uiState == null) {
            return true;
        }
        if (uiDataModel == null) {
            return true;
        }
        return uiDataModel.getLastUpdated() > uiState.getLastUpdated();
    }

    /**
     * Copies the model's timestamp into the state so the next hasNewUpdate sees no change. The
     * state's update counter is also incremented.
     */
    protected void updateCurrentState(UIDataModel uiDataModel, SearchUIAbstractState uiState) {
        if (uiDataModel == null || uiState == null) {
            return;
        }
        uiState.setLastUpdated(uiDataModel.getLastUpdated());
        uiState.increaseUpdateNum();
    }

    /**
     * Calls handler.getModel() without a null check, so a handler must be set. An "action" value
     * of EXECUTE forces a rerun and skips the timestamp check. STOP, RECALCULATE or no action
     * reruns only on new data.
     */
    public UIResponse<?> getUiState(ObjectNode params) {
        response = new UIResponse<>();
        boolean shouldExecute = false;
        if (params != null) {
            JsonNode action = params.get("action");
            if (action != null && Actions.EXECUTE.name().equals(action.asText())) {
                shouldExecute = true;
            }
        }
        SearchUIAbstractState uiState = null;
        boolean hasNewUpdate = false;
        UIDataModel uiDataModel = getUIDataModel(handler.getModel());
        if (!shouldExecute) {
            uiState = getUIState(handler.getModel());
            hasNewUpdate = hasNewUpdate(uiDataModel, uiState);
        }

        if (hasNewUpdate || shouldExecute) {
            try {
                SearchPanelResult searchPanelResult = executeUpdatePanel();
                response.setData(searchPanelResult);
            } catch (Exception e) {
                String message = "failed to run  execute update pannel ";
                response.setError(message);
                log.error(message, e);
            }
        }
        // The state is read again because executeUpdatePanel may have created it or changed its
        // timestamp.
        uiState = getUIState(handler.getModel());
        updateUiResponse(response, uiState, uiDataModel);
        return response;
    }

    /**
     * The state's timestamp wins over the data model's. If both are null, no last update is set.
     */
    private void updateUiResponse(UIResponse<?> response, SearchUIAbstractState uiState, UIDataModel uiDataModel) {
        response.setState(getModelStatus());
        if (uiState != null) {
            response.setLastUpdate(uiState.getLastUpdated());
        } else if(uiDataModel != null) {
            response.setLastUpdate(uiDataModel.getLastUpdated());
        }
    }

    /**
     * Default view for the panel. Subclasses can return another ZalmerioView.
     */
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        return new DataView<>(uiDataModel);
    }

    protected UIDataModel updateUIDataModel(UIDataModel uiDataModel) {
        return uiDataModel;
    }

    /**
     * Walks model, plus model and manager. Any null link, or a null model key, yields null.
     */
    protected UIDataModel getUIDataModel(SearchModel model) {
        if (model != null && getModelKey() != null) {
            SearchPlusModel searchPlusModel = model.getSearchPlusModel();
            if (searchPlusModel != null) {
                UIDataModelManager dataModelsManager = searchPlusModel.getDataModelsManager();
                if (dataModelsManager != null) {
                    return dataModelsManager.getUIDataModel(getModelKey());
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no model, no state key or no current UI state.
     */
    protected SearchUIAbstractState getUIState(SearchModel model) {
        if (model != null && getStateKey() != null) {
            SearchUIState currentUIState = model.getCurrentUIState();
            if (currentUIState != null) {
                return currentUIState.getState(getStateKey());
            }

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

    protected String getStateKey() {
        return stateKey;
    }

    /**
     * In this code only EXECUTE is checked, in getUiState.
     */
    public enum Actions {
        EXECUTE, STOP, RECALCULATE
    }

}
