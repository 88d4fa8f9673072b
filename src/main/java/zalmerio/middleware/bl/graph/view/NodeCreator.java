package zalmerio.middleware.bl.graph.view;

import java.util.Map;

import zalmerio.middleware.bl.commons.view.graph.data.GraphNodeView;
import zalmerio.middleware.bl.graph.view.cep.CreateNodeRequest;

/**
 * Strategy for turning one search result node into a view node, chosen by getType. The extra data
 * of the loading request is handed to the creator before its nodes are created.
 */
public abstract class NodeCreator {

    protected Map<String, Object> extraData;

    public abstract GraphNodeView createNode(CreateNodeRequest request);

    public abstract String getType();

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }
}
