/*
 * Builds the sources panel from the per-type source counts held in the handler's search model. It
 * turns each type into a SearchSourceTrix carrying the type, its info table, and its selected and
 * total counts. When virtual hosts are enabled it drops the configured excluded types. It then
 * renders the list through SimpleListViewBEExecuter into a view panel. getUIDataModel reports the
 * current time only while the sources models are updating.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourcesModel;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.commons.executers.SimpleListViewBEExecuter;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.SearchSourceTrix;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

public class SearchTrixSourcesBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixSourcesBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected String getStateKey() {
        return "trix-sources";
    }

    @Override
    protected void updateUISearchModel(SearchPanelResult res) throws Exception {
        List<SearchSourceTrix> sources = new ArrayList<>();
        SearchModel model = handler.getModel();
        SearchPlusSourcesModel[] sourcesModels = null;
        // A missing search model or plus model leaves the list empty, but a panel is still
        // produced.
        if (model != null) {
            SearchPlusModel searchPlusModel = model.getSearchPlusModel();
            if (searchPlusModel != null) {
                sourcesModels = searchPlusModel.getSourcesModels();
            }
        }

        if (sourcesModels != null) {
            for (SearchPlusSourcesModel sourcesModel : sourcesModels) {
                // Null entries in the sources models array are skipped instead of producing a
                // source.
                if (sourcesModel != null) {
                    int type = sourcesModel.getType();
                    int numberOfSources = sourcesModel.getNumberOfSources();
                    int numberOfSelectedSources = sourcesModel.getNumberOfSelectedSources();
                    SourceType sourceType = SourceType.getSource(type);
                    SearchSourceTrix source = new SearchSourceTrix();
                    source.setType(sourceType);
                    source.setInfoTable(handler.getSourceInfoTable(sourceType));
                    source.setSelectedCount(numberOfSelectedSources);
                    source.setTotalCount(numberOfSources);
                    // Keeps the raw numeric type next to the SourceType mapped from it.
                    source.setTypeId(type);
                    sources.add(source);
                }
            }
        }

        // Sources are excluded by comparing each source type's string form with the set from
        // property "virtualhost.excludeLeftPanelSources". The default is an empty set, so with the
        // property unset nothing is removed.
        if (HostsManager.isVirtualHostEnabled()) {
            Set<String> leftPanelSourcesToExclude =
                    Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("virtualhost.excludeLeftPanelSources", Collections.emptySet());
            sources =
                    sources.stream().filter(s -> !leftPanelSourcesToExclude.contains(s.getType().getType())).collect(Collectors.toList());
        }
        SimpleListViewBEExecuter listExecutor = new SimpleListViewBEExecuter();
        // The whole list goes in as a single data element. For example, three sources become a
        // one-element list whose only item is the three-source list.
        listExecutor.setDataList(Collections.singletonList(sources));
        Object execute = listExecutor.execute();
        ZalmerioView view = null;
        // Uses the list executer's result directly if it is already a ZalmerioView, and otherwise
        // wraps it in a DataView.
        if (execute instanceof ZalmerioView) {
            view = (ZalmerioView)execute;
        } else {
            view = new DataView<>(execute);
        }

        SearchZalmeRioViewPanel panel = new SearchZalmeRioViewPanel(view);
        res.setResult(panel);
    }

    @Override
    public UIDataModel getUIDataModel(SearchModel model) {
        UIDataModel uiDataModel = new UIDataModel();

        // -1 is what callers receive when the sources models are not being updated.
        long lastUpdated = -1;
        // The model must be non-null here, because it is dereferenced without a check.
        if (model.isUpdatingSourcesModels()) {
            lastUpdated = System.currentTimeMillis();
        }

        uiDataModel.setLastUpdated(lastUpdated);
        return uiDataModel;
    }
}
