/*
 * Toggles the selection of rows in one CEP source table held by the CEP sources UI data model. The
 * action string is parsed into property sets and flattened into one map, which gives the
 * "sourceType" and "id" values. The numeric source type picks the SearchSource. Each row whose id
 * matches ignoring case flips its selected flag, and the source's selected count moves with it.
 * The result is a fixed "OK" DataView; the change lives in the shared UI model.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeSourcesDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepSourcesUpdater;
import zalmerio.eye.search.ui.helper.SearchParseActionStringHelper;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.search.executers.v1_0.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.SourceInfoRow;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;

public class SearchCepUpdateSelectedSourcesInputBEExecuter extends SearchFilterBEExecuter {

    /**
     * Only the SearchParams constructor sets this; the other constructor leaves it null and does
     * not use its contextKey argument.
     */
    protected String actionsString;

    public SearchCepUpdateSelectedSourcesInputBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput genericInput, String contextKey) {
        super(request, config, genericInput);
    }

    public SearchCepUpdateSelectedSourcesInputBEExecuter(HttpServletRequest request, SearchParams params) {
        super(request, params.getConfig(), null);
        actionsString = params.getActionsString();
    }

    @Override
    protected Object innerExecuteSearchProcess() throws Exception {
        // The cast relies on the model registered under CEP_SOURCES_MODEL being a
        // CEPNodeSourcesDataModel; any other type throws ClassCastException.
        CEPNodeSourcesDataModel uiDataModel = (CEPNodeSourcesDataModel) handler.getModel().getSearchPlusModel().getDataModelsManager().getUIDataModel(CepSourcesUpdater.CEP_SOURCES_MODEL);

        List<Properties> actionsList = new ArrayList<>();
        SearchParseActionStringHelper.parseActionStrings(actionsString, actionsList);

        // Flattens every parsed action into one map; when two actions share a key, the later one
        // wins because putAll overwrites it.
        Map<Object, Object> ret = new HashMap<>();
        for (Properties properties : actionsList) {
            ret.putAll(properties);
        }

        Map<SourceType, SearchSource> typeToSearchSource = uiDataModel.getTypeToSearchSource();

        // A missing "sourceType" throws NullPointerException on toString, and a non-numeric value
        // throws NumberFormatException.
        Integer sourceTypeAsInt = Integer.valueOf(ret.get("sourceType").toString());
        SourceType sourceType = SourceType.getSource(sourceTypeAsInt);
        // If the model has no source for this type, the result is null and reading its info table
        // throws.
        SearchSource actionType = typeToSearchSource.get(sourceType);

        // toggle the selection of the matching rows and keep the selected count in sync
        List<SourceInfoRow> infoTable = actionType.getInfoTable();
        for (SourceInfoRow sourceInfoRow : infoTable) {
            // String.valueOf turns a missing id into the text "null", so that case matches no row
            // unless a row's id is "null".
            if (sourceInfoRow.getId().equalsIgnoreCase(String.valueOf(ret.get("id")))) {
                // The count follows the flip. With a count of 3, a selected row becomes unselected
                // and the count drops to 2. Each matching row is toggled, so duplicate ids each
                // change the count.
                boolean selected = sourceInfoRow.isSelected();
                sourceInfoRow.setSelected(!selected);
                if (selected) {
                    actionType.setSelectedCount(actionType.getSelectedCount() - 1);
                } else {
                    actionType.setSelectedCount(actionType.getSelectedCount() + 1);
                }
            }
        }

        return new DataView<>("OK");
    }

}
