/*
 * Applies flow edits sent by the editor and returns the refreshed view. For each updater entry it
 * builds a flow config, taking the component list when present and otherwise parsing the raw JSON
 * text. It then hands the whole flows config to an inner DataFlowViewForwarderDataBEExecuter set
 * to use it instead of the forwarder's stored config. init must run before executeProcess so the
 * inner executer exists, and setUpdater must be called or the loop fails on a null updater.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowViewUpdater;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsViewUpdater;

public class DataFlowUpdateBEExecuter extends DataFlowBEExecuter {

    protected DataFlowViewForwarderDataBEExecuter viewExecuter = null;
    protected DataFlowsViewUpdater updater = null;
    protected boolean verifyUnfitPattern = false;

    /**
     * Builds the flows configuration from the updater and renders it with the view executer.
     */
    @Override
    protected Object executeProcess(DataFlowsModel dataFlowsModel) throws Exception {

        List<DataFlowViewUpdater> dataFlows = updater.getDataFlows();
        DataFlowsConfig flowsConfig = new DataFlowsConfig();
        for (DataFlowViewUpdater dataFlowViewUpdater : dataFlows) {
            DataFlowConfig conf = new DataFlowConfig();
            conf.setId(dataFlowViewUpdater.getId());
            // A non-empty component list wins over the raw text; an entry with neither gets a
            // config with only its id.
            if (CollectionUtils.isNotEmpty(dataFlowViewUpdater.getFlows())) {
                conf.setDataFlowComponentConfigs(dataFlowViewUpdater.getFlows());
            } else if (StringUtils.isNotEmpty(dataFlowViewUpdater.getRawDataFlow())) {
                JSONParser parser = new JSONParser();
                try {
                    Object rawDataFlowObj = parser.parse(dataFlowViewUpdater.getRawDataFlow());
                    // Raw text whose top level is not an array leaves the config with no
                    // components, and array items that are not objects are dropped.
                    if (rawDataFlowObj instanceof JSONArray) {
                        JSONArray dataFlowArr = (JSONArray) rawDataFlowObj;

                        List<JSONObject> dataFlowsFromRaw = new ArrayList<>();
                        for (Object dataFlowComponent : dataFlowArr) {
                            if (dataFlowComponent instanceof JSONObject) {
                                dataFlowsFromRaw.add((JSONObject) dataFlowComponent);
                            }
                        }
                        conf.setDataFlowComponentConfigs(dataFlowsFromRaw);
                    }
                } catch (ParseException e) {
                    // This error text later becomes a General error on the flow model in
                    // DataFlowHandler.convertDataFlowConfigToMiddleware, shown with an empty
                    // placeholder instead of the unparsed text.
                    conf.setError("failed to parse manual pattern");
                }
            }
            flowsConfig.add(conf);
        }

        viewExecuter.setConfig(flowsConfig);

        // Called directly with this model, so the inner executer fills the same model instance.
        return viewExecuter.executeProcess(dataFlowsModel);
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        viewExecuter = new DataFlowViewForwarderDataBEExecuter();
        // The inner executer shares this request; useLocalConfig makes it read the config set in
        // executeProcess rather than fetch one by object type and id.
        viewExecuter.init(request);
        viewExecuter.setUseLocalConfig(true);
    }

    public void setUpdater(DataFlowsViewUpdater updater) {
        this.updater = updater;
    }
}
