/*
 * Lists the data flows of a loaded DataFlowsModel as selectable entries, shaped for a table or a
 * multi-select list. The first entry is allData, named All Data, followed by one entry per flow
 * named by its position. Flows with ids a and b give allData, then a as flow 1 and b as flow 2.
 * Any other model type yields an empty list.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowModel;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;

public class DataFlowsSelectorBEExecuter extends ListViewBEExecuter {

    public static final String VIEW_TYPE_MULTILIST = "multilist";
    public static final String VIEW_TYPE_TABLE = "table";

    protected String viewType;

    public DataFlowsSelectorBEExecuter(String viewType) {
        this.viewType = viewType;
        // Same key text as DataFlowBEExecuter.DATA_FLOW_CACHE_KEY.
        setCacheKey("dataFlow");
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        List<Object> result = new ArrayList<Object>();

        if (model instanceof DataFlowsModel) {
            List<DataFlowModel> dataFlowConfigModels = ((DataFlowsModel) model).getDataFlowModels();

            JSONObject includeSetObj = getOneTableEntry ("allData", "All Data");
            result .add(includeSetObj);

            for (int i = 0; i < dataFlowConfigModels.size(); i++) {
                DataFlowModel dataFlowConfigModel = dataFlowConfigModels.get(i);
                JSONObject o = getOneTableEntry (dataFlowConfigModel.getId(), "flow " + (i + 1));
                result.add(o);
            }
        }

        return result;
    }

    /**
     * Table entries use id and name, while multilist entries use value, displayValue and an
     * unselected flag. The view type is matched ignoring case, and any other view type gives an
     * empty object.
     */
    private JSONObject getOneTableEntry (String sourceId, String name) {
        JSONObject entry = new JSONObject();
        if (VIEW_TYPE_TABLE.equalsIgnoreCase(viewType)) {
            entry.put("id", sourceId);
            entry.put("name", name);
        } else if (VIEW_TYPE_MULTILIST.equalsIgnoreCase(viewType)) {
            entry.put("value", sourceId);
            entry.put("displayValue", name);
            entry.put("selected", false);
        }
        return entry;
    }

}
