/*
 * Builds a two-level tree of data forwarders for a table view. Forwarders without a template id
 * become top-level nodes, and those with one are nested under the top-level node whose id matches.
 * Each forwarder first gets its app tag names, then the nodes are grouped and finally sorted by
 * forwarder name.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeDataModelSorter;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;

public class DataForwardersTableTreeViewBEExecuter extends ViewBEExecuter {

    /**
     * Casts the data of each node to DataForwardingModel, so it only fits trees whose nodes all
     * carry that type, as buildModel builds them.
     */
    private static Comparator<TreeNodeDataModel> COMPARATOR = Comparator.<TreeNodeDataModel, String> comparing(node -> ((DataForwardingModel) node.getData()).getName());
    private boolean detailed;

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    @Override
    protected Object buildModel() throws Exception {

        TreeDataModel result = new TreeDataModel();
        AppTagsHandler apptagHandler = new AppTagsHandler();

        DataForwarderHandler handler = new DataForwarderHandler(getUserData());
        List<DataForwardingModel> dataForwardersList = handler.getDataForwarders(false);

        Map<String, TreeNodeDataModel> treeNodesCache = new HashMap<>();
        List<DataForwardingModel> adHocList = new ArrayList<>();

        // Grouping needs two passes: a child may come before its parent in the list, so every
        // top-level node must be in the cache before any child looks it up by id.
        for (DataForwardingModel dataForwardingModel : dataForwardersList) {
            List<String> apptags = apptagHandler.getApptagsNamesByDataForwarder(dataForwardingModel.getId(),
                ExtendedDataForwarder.class.getSimpleName());
            dataForwardingModel.setApptagIds(apptags);
            if (dataForwardingModel.getTemplateId() == null) {
                TreeNodeDataModel treeNodeDataModel = new TreeNodeDataModel();
                treeNodeDataModel.setData(dataForwardingModel);
                // Keyed by forwarder id; a repeated id would replace the earlier node.
                treeNodesCache.put(dataForwardingModel.getId(), treeNodeDataModel);
            } else {
                adHocList.add(dataForwardingModel);
            }
        }

        for (DataForwardingModel adHoc : adHocList) {
            TreeNodeDataModel childTreeDataModel = new TreeNodeDataModel();
            childTreeDataModel.setData(adHoc);
            TreeNodeDataModel parentTreeDataModel = treeNodesCache.get(adHoc.getTemplateId());
            // A child whose template is not among the top-level forwarders is dropped from the
            // tree. The child count is kept by hand alongside addNode.
            if (parentTreeDataModel != null) {
                parentTreeDataModel.addNode(childTreeDataModel);
                parentTreeDataModel.setAllChildNodesCount(parentTreeDataModel.getAllChildNodesCount() + 1);
            }
        }
        // HashMap values come in no fixed order, which the sort then settles.
        List<TreeNodeDataModel> tree = new ArrayList<>(treeNodesCache.values());
        result.setNodes(tree);
        TreeDataModelSorter.sort(result, COMPARATOR);
        return result;
    }

}
