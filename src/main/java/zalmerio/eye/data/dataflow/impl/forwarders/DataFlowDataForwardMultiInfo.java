/*
 * Maps component ids to their forward infos; the component reads it from the sandbox under
 * MULTI_INFO_SAND_BOX_KEY.
 */
package zalmerio.eye.data.dataflow.impl.forwarders;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Holds multiple {@link DataFlowDataForwardInfo} instances.
 * 
 *
 */
public class DataFlowDataForwardMultiInfo implements Serializable {

    public final static String MULTI_INFO_SAND_BOX_KEY = "dataForwardMultiInfo";

    protected Map<String, DataFlowDataForwardInfo> idsToInfos = new HashMap<String, DataFlowDataForwardInfo>();

    private static final long serialVersionUID = -8992532059596133915L;

    /**
     * A null id returns null without a lookup; an unknown id also yields null.
     */
    public DataFlowDataForwardInfo getInfo(String sourceId) {
        if (sourceId == null) {
            return null;
        }
        return idsToInfos.get(sourceId);
    }

    /**
     * Adding an info under an existing id replaces the earlier info.
     */
    public void addInfo(String sourceId, DataFlowDataForwardInfo info) {
        idsToInfos.put(sourceId, info);
    }

    /**
     * Returns the HashMap's live values view rather than a copy.
     */
    public Collection<DataFlowDataForwardInfo> getAllInfos() {
        return idsToInfos.values();
    }
}
