/*
 * Builds the simple-events table panel. It reads a page size from a JSON table config and runs the
 * handler's event search with the data params. It then wraps the view built from the handler's
 * model in a SearchZalmeRioViewPanel, which becomes the panel result.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ui.state.SearchPrefsRequest;
import zalmerio.middleware.bl.commons.configuration.Config;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.executers.SearchDataBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

public class SearchTrixSimpleEventsBEExecuter extends SearchDataBEExecuter {

    /**
     * Resolved under the installation root, so it depends on ZALMERIO_ROOT_PATH.
     */
    protected final String tableConfigPath = Configuration.ZALMERIO_ROOT_PATH +
            "conf/resources/search/views/system/trix/trixSimpleEventsTable.json";

    public SearchTrixSimpleEventsBEExecuter(HttpServletRequest request, GetDataParams dataParams) {
        super(request, dataParams);
    }

    @Override
    protected String getStateKey() {
        return "trix-simple-events";
    }

    @Override
    protected void updateUISearchModel(SearchPanelResult res) {
        // Starts from an empty panel, so the result is still set when no view builder is available
        // after the search.
        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel();

        SearchPrefsRequest searchPrefsRequest = new SearchPrefsRequest();

        // A missing table view, or a config that is not a TableConfig, leaves the records-per-page
        // setting at the SearchPrefsRequest default.
        TableView tableView = SearchUtil.getTableView(tableConfigPath, false);
        if (tableView != null) {
            Config config = tableView.getConfig();
            if (config instanceof TableConfig) {
                searchPrefsRequest.setRecordsPerPage(((TableConfig) config).getResultPerPage());
            }
        }

        // The search has to run before the view representation is read, because the view is built
        // from the handler's model after this call.
        handler.executeSearchToGetEvents(getDataParams, null, searchPrefsRequest);
        // Stores the builder in the inherited viewBuilder field rather than a local variable, so
        // it stays set on this executer.
        viewBuilder = handler.getViewRepresentation();
        if (viewBuilder != null) {
            ZalmerioView view = viewBuilder.buildViewFromModel(handler.getZalmerioView());
            panel = new SearchZalmeRioViewPanel(view);
        }

        res.setResult(panel);
    }
}
