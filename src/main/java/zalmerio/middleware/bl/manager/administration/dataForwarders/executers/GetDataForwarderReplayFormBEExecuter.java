/*
 * Sets up the replay form from the replay.json template, registering text replacements for the
 * forwarder id, the parent forwarder's source query and a disable flag.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class GetDataForwarderReplayFormBEExecuter extends FormBEExecuter {

    public GetDataForwarderReplayFormBEExecuter(String forwarderId) {
        addPropToReplace("[FORWARDER_ID]", forwarderId);
        String parentSourceQuery = getSourceQuery(forwarderId);
        addPropToReplace("[PARENT_SOURCE_QUERY]", parentSourceQuery);
        // The quotes are part of the placeholder, so the JSON string "[DISABLE]" turns into a bare
        // boolean: a blank or whitespace-only source query gives true, any other gives false.
        addPropToReplace("\"[DISABLE]\"", String.valueOf(StringUtil.isTrimmedEmpty(parentSourceQuery)));
        setPath("administration/dataForwarders/forms/replay.json");
    }

    /**
     * Returns the query of the first input that is a source-query input, or an empty string when
     * the forwarder has no inputs or none of that kind.
     */
    public String getSourceQuery(String forwarderId) {
        ExtendedDataForwarder dataForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(forwarderId);
        String dataForwardingSourceQuery = "";
        List<ExtendedDataForwarderInput> inputs = dataForwarder.getInputs();
        if (CollectionUtils.isNotEmpty(inputs)) {
            for (ExtendedDataForwarderInput extendedDataForwarderInput : inputs) {
                if (extendedDataForwarderInput instanceof ExtendedDataForwarderInputSourceQuery) {
                    dataForwardingSourceQuery = ((ExtendedDataForwarderInputSourceQuery) extendedDataForwarderInput).getSourceQuery();
                    break;
                }
            }
        }
        return dataForwardingSourceQuery;
    }
}
