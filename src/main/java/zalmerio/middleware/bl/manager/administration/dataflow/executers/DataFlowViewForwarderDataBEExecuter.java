/*
 * Produces the view for a forwarder's data flows: picks a flows config, turns it into the model
 * via DataFlowHandler.updateModelFromConfig and wraps that model with an empty events view. The
 * config is the one set by setConfig when useLocalConfig is true, and otherwise the one stored on
 * the forwarder given by objectType and objectId.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.impl.filters.DataFlowSourceIdFilter;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternEventsView;
import zalmerio.middleware.bl.manager.administration.dataflow.DataFlowHandler;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowView;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;

public class DataFlowViewForwarderDataBEExecuter extends DataFlowBEExecuter {
    protected boolean useLocalConfig;
    protected DataFlowsConfig config;

    /**
     * Fills the model from the local or the forwarder's flows configuration,
     * falling back to a single default flow.
     *
     * @return DataFlowView
     */
    @Override
    protected DataFlowView executeProcess(DataFlowsModel dataFlowsModel) throws Exception {
        DataFlowsConfig flowsConfig = null;
        if (useLocalConfig) {
            flowsConfig = config;
        } else {
            flowsConfig = DataFlowHandler.extractDataFlowsConfigByTypeAndObjectId(objectType, objectId);
        }
        // Both a missing forwarder config and an unset local config fall back to one flow, without
        // id, whose only component is the default source filter configuration.
        if (flowsConfig == null) {
            DataFlowConfig flow = new DataFlowConfig();
            List<JSONObject> jsonObjects = Collections.singletonList(DataFlowSourceIdFilter.DEFAULT_INPUT_SET_CONF);
            flow.setDataFlowComponentConfigs(jsonObjects);
            flowsConfig = new DataFlowsConfig();
            flowsConfig.add(flow);
        }
        // The config is non-null here, so the model is filled in place and the return value is the
        // same object.
        DataFlowHandler.updateModelFromConfig(dataFlowsModel, flowsConfig);

        DataFlowView ret =  new DataFlowView();
        ret.setFlowsView(dataFlowsModel);
        ret.setEventsView(new PatternEventsView());


        return ret;
    }

    public void setUseLocalConfig(boolean useLocalConfig) {
        this.useLocalConfig = useLocalConfig;
    }

    public void setConfig(DataFlowsConfig config) {
        this.config = config;
    }
}
