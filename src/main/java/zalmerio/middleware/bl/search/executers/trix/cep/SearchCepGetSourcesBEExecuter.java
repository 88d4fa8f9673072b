package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeSourcesDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepSourcesUpdater;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;

/**
 * Builds the sources panel of a complex event node: one search source (logs, servers, app tags)
 * with its rows, counts and selection, as kept by the CEP sources model.
 */
public class SearchCepGetSourcesBEExecuter extends SearchCepNodeAbstractPanelBEExecuter {

    public SearchCepGetSourcesBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params, CepSourcesUpdater.CEP_SOURCES_MODEL, CepSourcesUpdater.CEP_SOURCES_MODEL);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The sources model is filled in the background, so the state goes back with the panel.
        return executeSearchProcessWithState();
    }

    @Override
    protected DataView<List<SearchSource>> createView(UIDataModel uiDataModel) {
        CEPNodeSourcesDataModel model = (CEPNodeSourcesDataModel) uiDataModel;
        if (model == null) {
            return null;
        }
        // Sources are listed in the order of the source types.
        List<SearchSource> sources = new ArrayList<>();
        Map<SourceType, SearchSource> typeToSearchSource = model.getTypeToSearchSource();
        for (SourceType sourceType : SourceType.values()) {
            SearchSource source = typeToSearchSource.get(sourceType);
            if (source != null) {
                sources.add(source);
            }
        }
        return new DataView<>(sources);
    }
}
