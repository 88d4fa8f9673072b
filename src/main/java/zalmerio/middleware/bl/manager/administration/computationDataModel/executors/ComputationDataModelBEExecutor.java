/*
 * Fetches a computation data model's data through the bridge service registered for the model key
 * and returns it as parsed JSON in a ComputationDataModelResult. executeProcess validates the
 * getter, looks up the service and builds a request with one time frame from createTimeFilter. It
 * accepts only a response whose result is a UI simple data result carrying JSON. That JSON goes
 * through applyConversion, which may run a keyed transformer and then an inline converter script,
 * before it is parsed. Any other outcome ends in a MiddlewareException naming the key.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.computations.ComputationBridgeService;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeRequest;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeRequestFilter;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceBridgeResponse;
import zalmerio.eye.enhancements.bridge.computations.ComputationsServiceDataResult;
import zalmerio.eye.enhancements.bridge.computations.UIComputationsServiceDataResult;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.data.models.transformers.ScriptDataModelTransformerUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngineHelper;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelGetter;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelResult;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ExternalTimeFrames;

public class ComputationDataModelBEExecutor extends BEExecuter  {

    protected String modelKey;
    protected ComputationDataModelGetter computationDataModelGetter;

    @Override
    protected Object executeProcess() throws Exception {
        // A missing getter or model key fails fast with a missing-argument error, before any
        // service lookup.
        if(computationDataModelGetter == null || computationDataModelGetter.getModelKey() == null) {
            throw new MiddlewareMissingArgumentException("No model key was given");
        }
        // Stored in the field so the error messages below can name the key.
        modelKey = computationDataModelGetter.getModelKey();
        ComputationBridgeService computationBridgeService = EnhancementsBridgeServiceManager.getInstance().
                                                                getComputationBridgeService(modelKey);
        if(computationBridgeService == null) {
            throw new MiddlewareException("No service was found for key: " + modelKey);
        }
        ComputationsServiceBridgeRequest computationsServiceBridgeRequest = new ComputationsServiceBridgeRequest();

        // May be null when the getter's time frames cannot be turned into a filter; the request is
        // then sent with a null filter.
        ComputationsServiceBridgeRequestFilter computationsServiceBridgeRequestFilter = createTimeFilter();
        computationsServiceBridgeRequest.setFilter(computationsServiceBridgeRequestFilter);
        ComputationsServiceBridgeResponse computationDataModel = computationBridgeService.getComputationDataModel(computationsServiceBridgeRequest);
        if(computationDataModel != null) {
            ComputationsServiceDataResult dataResult = computationDataModel.getDataResult();
            // Only a UI result that wraps a simple data result yields data; any other type, or a
            // null response, drops to the final exception.
            if(dataResult instanceof UIComputationsServiceDataResult) {
                UIDataResult uiDataResult = ((UIComputationsServiceDataResult) dataResult).getUiDataResult();
                if(uiDataResult instanceof UISimpleDataResult) {
                    String json = ((UISimpleDataResult) uiDataResult).getJson();

                    //converters:
                    json = applyConversion(json);

                    ComputationDataModelResult computationDataModelResult = new ComputationDataModelResult();
                    computationDataModelResult.setData(ZalmerioUtil.parseJson(json));
                    return computationDataModelResult;
                }
            }
        }

        throw new MiddlewareException("Couldn't retrieve data for model key: " + modelKey);
    }

    /**
     * Runs up to two transformations in order: the keyed transformer first, then the inline
     * converter script, which works on the keyed output when there is one. With both set, the raw
     * JSON goes to the keyed transformer and its result goes to the script; with neither set, the
     * input string comes back unchanged. The input must parse as a JSON object, or a parse or cast
     * error propagates.
     */
    private String applyConversion(String json) throws ParseException {
        JSONParser jsonParser = new JSONParser();
        //apply converters:
        String converterKey = computationDataModelGetter.getConverterKey();
        String converter = computationDataModelGetter.getConverter();

        JSONObject transformedJson = null;

        if(StringUtil.isNotEmpty(converterKey)){
            JSONObject jsonData = (JSONObject) jsonParser.parse(json);
            transformedJson = ScriptDataModelTransformerUtil.transform(converterKey,jsonData,null);
        }
        if(StringUtil.isNotEmpty(converter)){
            converter = ZalmerioScriptEngineHelper.reformatJson(converter);
            // If the keyed transform ran but returned null, the script falls back to parsing the
            // raw JSON again.
            if(transformedJson!=null){
                transformedJson = ScriptDataModelTransformerUtil.transformScript(converter,transformedJson,null);
            }
            else {
                JSONObject jsonData = (JSONObject) jsonParser.parse(json);
                transformedJson = ScriptDataModelTransformerUtil.transformScript(converter, jsonData, null);
            }
        }

        //after transformations, serialize back to a json string:
        if(transformedJson!=null) {
            json = transformedJson.toJSONString();
        }

        return json;
    }

    /**
     * Builds a filter holding one time frame taken from the getter's time-frame settings. Any
     * failure, such as null time frames causing a NullPointerException, returns null instead of
     * throwing, so the data request still goes ahead without a time filter.
     */
    private ComputationsServiceBridgeRequestFilter createTimeFilter() {
        if(computationDataModelGetter == null) {
            return null;
        }
        try {
            ExternalTimeFrames externalTimeFrames = computationDataModelGetter.getTimeFrames();

            // Resolves the time-frame key to concrete min and max dates, passing the rounding
            // value and the two flags through unchanged.
            DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(externalTimeFrames.getTimeframeKey(),
                                                                           externalTimeFrames.getMsToRound(),
                                                                           externalTimeFrames.isFloorMaxDate(),
                                                                           externalTimeFrames.isSetFixedMinMaxDate());

            // The frame spans the filter's min to max dates as epoch milliseconds, with the
            // getter's step.
            BridgeTimeFrame bridgeTimeFrame = new BridgeTimeFrame(dateFilter.getMinDate().getTime(), dateFilter.getMaxDate().getTime(), externalTimeFrames.getStep());
            BridgeTimeFrames bridgeTimeFrames = new BridgeTimeFrames();
            bridgeTimeFrames.addTimeFrame(bridgeTimeFrame);
            ComputationsServiceBridgeRequestFilter filter = new ComputationsServiceBridgeRequestFilter();
            filter.setBridgeTimeFrames(bridgeTimeFrames);
            return filter;
        } catch (Exception exc) {
            return null;
        }
    }

    public ComputationDataModelGetter getComputationDataModelGetter() {
        return computationDataModelGetter;
    }

    public void setComputationDataModelGetter(ComputationDataModelGetter computationDataModelGetter) {
        this.computationDataModelGetter = computationDataModelGetter;
    }
}
