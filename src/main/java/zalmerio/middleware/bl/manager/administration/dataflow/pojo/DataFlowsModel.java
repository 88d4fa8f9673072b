/*
 * Collects DataFlowModel entries plus one overall error string. addModel keeps ids unique: it
 * replaces an entry that has the same id, and otherwise appends, first giving an id-less flow a
 * generated id.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DataFlowsModel {

    protected String error;
    protected List<DataFlowModel> dataFlowModels;

    public void addModel(DataFlowModel flow) {

        // A null list and an empty list are both swapped for a new ArrayList, so an empty list
        // passed to setDataFlowModels is dropped on the next add.
        if (this.dataFlowModels==null||this.dataFlowModels.isEmpty()) {
            this.dataFlowModels = new ArrayList<>();
        }
        int index = this.getIndexOfFlowWithSameId(flow.getId());

        if (index == -1) {
            if (StringUtil.isEmpty(flow.getId())) {
                flow.setId(String.valueOf(ZalmerioUtil.generateIDByMillis("DataFlow")));
            }
            this.dataFlowModels.add(flow);
        } else {
            this.dataFlowModels.set(index, flow);
        }
    }

    /**
     * Returns the index of the first entry with an equal id, or -1. Null entries, entries with
     * null ids and a null argument never match.
     */
    private int getIndexOfFlowWithSameId(String id) {
        int ret = -1;
        for(int i = 0; i < dataFlowModels.size(); i++) {
            DataFlowModel dataFlowModel = dataFlowModels.get(i);
            if (dataFlowModel != null && dataFlowModel.getId() != null) {
                if (id != null && id.equals(dataFlowModel.getId())) {
                    return i;
                }
            }
        }
        return ret;
    }

    public String getError() { return this.error; }
    public void setError(String error) {
        this.error = error;
    }

    public List<DataFlowModel> getDataFlowModels() {
        return this.dataFlowModels;
    }

    public void setDataFlowModels(List<DataFlowModel> dataFlowModels) {
        this.dataFlowModels = dataFlowModels;
    }
}
