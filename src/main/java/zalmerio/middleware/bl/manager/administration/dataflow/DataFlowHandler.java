/*
 * Converts data flow configurations into the editable models shown to users and back again,
 * carrying validation errors along. The read path starts with
 * extractDataFlowsConfigByTypeAndObjectId, which fetches a forwarder's flows.
 * updateModelFromConfig then clears old errors and calls convertDataFlowConfigToMiddleware for
 * each flow, which serialises its components and decorates per-component JSON fields with display
 * and error keys. The write path goes through an instance: setModel must come before
 * convertDataFlowsConfigToMiddleware, which rebuilds each flow's components by parsing the model's
 * raw JSON text. The static methods share no state, and the model field is the only instance
 * state.
 */
package zalmerio.middleware.bl.manager.administration.dataflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.data.dataflow.DataFlowConfigValidator;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowModel;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowValidationResponse;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;

public class DataFlowHandler {
    /**
     * Only this object type is resolved by extractDataFlowsConfigByTypeAndObjectId; the executers
     * pass their objectType straight through to be compared with it.
     */
    public static final String DATA_FORWARD_OBJECT_TYPE = "DATA_FORWARD";
    protected static final Logger log = Logger.getLogger(DataFlowHandler.class);

    /**
     * Source for convertDataFlowsConfigToMiddleware; stays null until setModel is called.
     */
    protected DataFlowsModel model;

    /**
     * Returns the flows config of the extended forwarder with the given id, or null when the type
     * is not DATA_FORWARD, no forwarder has that id, or it has no flows config; callers treat null
     * as a cue to build a default.
     */
    public static DataFlowsConfig extractDataFlowsConfigByTypeAndObjectId(String objectType, String objectId) {
        if (DATA_FORWARD_OBJECT_TYPE.equals(objectType)) {

            ExtendedDataForwarder extendedDataForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(objectId);
            if (extendedDataForwarder != null && extendedDataForwarder.getDataFlowsConfig() != null) {
                return extendedDataForwarder.getDataFlowsConfig();
            }

        }
        return null;
    }

    /**
     * Fills the given model in place and returns it; with a null config the given model is left
     * untouched and a new empty model is returned instead. Earlier flow models are discarded and
     * each config entry, in order, goes through convertDataFlowConfigToMiddleware and addModel.
     */
    public static DataFlowsModel updateModelFromConfig(DataFlowsModel dataFlowsModel, DataFlowsConfig config) {
        if (config == null) {
            return new DataFlowsModel();
        }
        clearModelError(dataFlowsModel);
        validateConfigs(config);
        List<DataFlowConfig> dataFlowConfigs = config.getDataFlowConfigs();
        // The list is replaced before adding, so repeated calls on the same model do not
        // accumulate flows.
        dataFlowsModel.setDataFlowModels(new ArrayList<>());

        if (CollectionUtils.isNotEmpty(dataFlowConfigs)) {
            for (DataFlowConfig dataflow : dataFlowConfigs) {
                DataFlowModel flow = convertDataFlowConfigToMiddleware(dataflow);
                dataFlowsModel.addModel(flow);
            }
        }
        return dataFlowsModel;
    }

    /**
     * Resets the model-level error and copies the error values of a freshly constructed
     * DataFlowValidationResponse onto every flow and each of its fields, so stale errors from an
     * earlier validation do not survive; null models and null flows are skipped.
     */
    private static void clearModelError(DataFlowsModel dataFlowsModel) {
        if (dataFlowsModel == null) {
            return;
        }
        if (StringUtil.isNotEmpty(dataFlowsModel.getError())) {
            dataFlowsModel.setError(null);
        }
        List<DataFlowModel> dataFlowModels = dataFlowsModel.getDataFlowModels();
        if(CollectionUtils.isNotEmpty(dataFlowModels)){
            DataFlowValidationResponse emptyValidationResponse = new DataFlowValidationResponse();
            for (DataFlowModel dataFlowModel : dataFlowModels) {
                if(dataFlowModel == null){
                    continue;
                }
                dataFlowModel.setDataFlowError(emptyValidationResponse.getDataFlowError());
                dataFlowModel.setErrorType(emptyValidationResponse.getErrorType());
                dataFlowModel.setErrorIndexStart(emptyValidationResponse.getErrorIndexStart());
                dataFlowModel.setErrorIndexEnd(emptyValidationResponse.getErrorIndexEnd());
                List<JSONObject> fields = dataFlowModel.getFields();
                if(CollectionUtils.isNotEmpty(fields)) {
                    for (JSONObject field : fields) {
                        updateFieldError(field, emptyValidationResponse);
                    }
                }
            }
        }

    }

    /**
     * Builds the model for one flow. A flow that already carries an error gets error type General,
     * a raw text of one empty object and no fields, so the editor still has something to show.
     * Otherwise the raw text is the JSON array of all components, and each component becomes a
     * field tagged with the flow's validation result; the first non-empty error found is also put
     * on the flow itself.
     */
    private static DataFlowModel convertDataFlowConfigToMiddleware(DataFlowConfig dataflow) {
        if (dataflow == null) {
            return null;
        }
        DataFlowModel dataFlowComponentConfigModel = new DataFlowModel();
        dataFlowComponentConfigModel.setId(dataflow.getId());
        if(StringUtil.isNotEmpty(dataflow.getError())){
            dataFlowComponentConfigModel.setDataFlowError(dataflow.getError());
            dataFlowComponentConfigModel.setErrorType("General");
            dataFlowComponentConfigModel.setRawDataFlow("[{}]");
            dataFlowComponentConfigModel.setFields(new ArrayList<>());
            return dataFlowComponentConfigModel;
        }
        // When the flow has no component list, the model holds only the id.
        if (dataflow.getDataFlowComponentConfigs() != null) {
            JSONArray arr = new JSONArray();
            for (JSONObject dataFlowComponentConfig : dataflow.getDataFlowComponentConfigs()) {
                arr.add(dataFlowComponentConfig);
            }
            dataFlowComponentConfigModel.setRawDataFlow(arr.toJSONString());
            DataFlowValidationResponse errorResponse = null;
            List<JSONObject> fields = new ArrayList<>();
            for (JSONObject dataFlowComponentConfig : dataflow.getDataFlowComponentConfigs()) {
                try {
                    DataFlowValidationResponse validationResponse = validateConfig(dataflow);
                    // The field is a shallow copy, so the display and error keys added below do
                    // not leak into the config's own component objects or into the raw text built
                    // above.
                    JSONObject field = (JSONObject) dataFlowComponentConfig.clone();
                    Object type = field.get("type");
                    if (type != null) {
                        field.put("displayName", type );
                    }

                    field.put("rawDataFlow", dataFlowComponentConfig.toJSONString());
                    Object name = field.get("name");
                    // Java string concatenation turns a missing key into the text null: type
                    // filter and name src give {filter:src}, while a component with neither key
                    // gives {null:null}.
                    field.put("summaryDisplayName", "{" + type +":" + name + "}");

                    // Only the first failing validation is kept for the flow-level error; later
                    // ones still mark their own field.
                    if(errorResponse == null && StringUtil.isNotEmpty(validationResponse.getDataFlowError())){
                        errorResponse = validationResponse;
                    }
                    updateFieldError(field, validationResponse);

                    fields.add(field);

                } catch (Exception e) {
                    log.error("could not create data flow json config ", e);
                }
            }
            if(errorResponse != null){
                dataFlowComponentConfigModel.setErrorType(errorResponse.getErrorType());
                dataFlowComponentConfigModel.setDataFlowError(errorResponse.getDataFlowError());
                dataFlowComponentConfigModel.setErrorIndexStart(errorResponse.getErrorIndexStart());
                dataFlowComponentConfigModel.setErrorIndexEnd(errorResponse.getErrorIndexEnd());
            }else{
                // Reached only when the flow's error string was judged empty above, so no
                // flow-level error from validation is set.
                dataFlowComponentConfigModel.setDataFlowError(dataflow.getError());
            }
            dataFlowComponentConfigModel.setFields(fields);
        }
        return dataFlowComponentConfigModel;
    }

    /**
     * Writes the four error keys into the field JSON, overwriting earlier values; a null field or
     * response leaves it unchanged.
     */
    private static void updateFieldError(JSONObject field, DataFlowValidationResponse validationResponse) {
        if(field == null || validationResponse == null){
            return;
        }
        field.put("dataFlowError", validationResponse.getDataFlowError());
        field.put("errorIndexStart", validationResponse.getErrorIndexStart());
        field.put("errorIndexEnd", validationResponse.getErrorIndexEnd());
        field.put("errorType", validationResponse.getErrorType());
    }

    /**
     * Each call uses a new validator, so no validation state is shared between calls.
     */
    public static DataFlowValidationResponse validateConfigs(DataFlowsConfig flowsConfig) {
        DataFlowConfigValidator dataFlowConfigValidator = new DataFlowConfigValidator();
        return dataFlowConfigValidator.validateAllConfigs(flowsConfig);
    }

    public static DataFlowValidationResponse validateConfig(DataFlowConfig flowConfig) {
        DataFlowConfigValidator dataFlowConfigValidator = new DataFlowConfigValidator();
        return dataFlowConfigValidator.validateOneConfig(flowConfig);
    }

    /**
     * Turns the model set by setModel back into a flows config, one config per flow model in the
     * same order; calling it before setModel fails on the null model, and a null flow model adds a
     * null entry.
     */
    public DataFlowsConfig convertDataFlowsConfigToMiddleware() {
        DataFlowsConfig dataFlowsConfig = new DataFlowsConfig();

        List<DataFlowModel> dataFlowModels = model.getDataFlowModels();
        if (CollectionUtils.isNotEmpty(dataFlowModels)) {
            for (DataFlowModel dataFlowModel : dataFlowModels) {
                DataFlowConfig dataFlowConfig = convertDataFlowConfigFromMiddleware(dataFlowModel);
                dataFlowsConfig.add(dataFlowConfig);
            }
        }
        return dataFlowsConfig;
    }

    /**
     * Keeps only the id and the components parsed from the raw text; the decorated fields are not
     * read, so edits must be reflected in the raw text to be saved.
     */
    private static DataFlowConfig convertDataFlowConfigFromMiddleware(DataFlowModel dataFlowModel) {
        if (dataFlowModel == null) {
            return null;
        }
        DataFlowConfig ret = new DataFlowConfig();
        ret.setId(dataFlowModel.getId());
        ret.setDataFlowComponentConfigs(buildConfigObjectsFromModel(dataFlowModel));

        return ret;

    }

    /**
     * Parses the raw JSON text into component objects. An empty raw text gives null, text whose
     * top level is not an array gives an empty list, and array items that are not objects are
     * dropped, so [{"type":"a"},5] yields one object. A parse error is logged and yields an empty
     * list.
     */
    private static List<JSONObject> buildConfigObjectsFromModel(DataFlowModel dataFlowModel) {
        if (dataFlowModel == null) {
            return null;
        }
        if (StringUtil.isNotEmpty(dataFlowModel.getRawDataFlow())) {
            String rawDataFlow = dataFlowModel.getRawDataFlow();
            List<JSONObject> ret = new ArrayList<>();
            try {
                Object o = new JSONParser().parse(rawDataFlow);
                if (o instanceof JSONArray) {
                    for (Object obj : (JSONArray) o) {
                        if (obj instanceof JSONObject) {
                            ret.add((JSONObject) obj);
                        }
                    }
                }
            } catch (ParseException e) {
                log.error("failed to parse config",e);
            }
            return ret;

        }
        return null;
    }

    public void setModel(DataFlowsModel model) {
        this.model = model;
    }
}
