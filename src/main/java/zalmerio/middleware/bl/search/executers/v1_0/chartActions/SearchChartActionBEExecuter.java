/*
 * Provides a template for chart actions on the search model. The base run checks isValid first. If
 * the check fails, it returns false and leaves the model untouched. If it passes, the subclass's
 * updateModelWithAction changes the model and builds a SearchUIState, and SearchUpdateStateHelper
 * then records that state under the action name.
 */
package zalmerio.middleware.bl.search.executers.v1_0.chartActions;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.search.executers.v1_0.SearchBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchChartActionBEExecuter extends SearchBEExecuter {

    /**
     * This is set once, while the base object is being built, by calling the subclass's getAction.
     * Every subclass shown returns a string literal, so the value does not depend on subclass
     * fields, which are not yet assigned at this point.
     */
    String action = getAction();

    public SearchChartActionBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    protected abstract String getAction();


    @Override
    protected Object executeSearchProcess() throws Exception {
        // The model is fetched and changed only inside this branch, so an invalid request has no
        // side effects.
        if (isValid()) {
            SearchModel model = handler.getModel();
            SearchUIState searchUIState = updateModelWithAction(model);
            SearchUpdateStateHelper.updateSearchState(action, true, model, searchUIState);
        } else {
            return false;
        }
        return true;
    }

    /**
     * By default every request is accepted. Subclasses that need inputs override this check, and
     * the zoom-out action relies on the default.
     */
    protected boolean isValid() {
        return true;
    }

    protected abstract SearchUIState updateModelWithAction(SearchModel model);


}
