/*
 * Masks sensitive column values in record events by running the masking transformers configured on
 * the log's pattern parsers. init decides from configuration whether the textual result and the
 * eventData map are rewritten. On the first event, getOrCreateDataFlowRecordMaskTransformerInfo
 * collects the MaskerDataTransformer instances from the parsers and caches them in the context
 * sandbox, and maskData then applies them column by column. Because the result and eventData are
 * changed in place, updateCloneRequest sets the clone flags for both.
 */
package zalmerio.eye.data.dataflow.impl.transformers.mask;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.SandBoxContextDataInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEvent;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class DataFlowRecordMaskTransformer extends TransformDataFlowComponent {

    /**
     * Configuration key whose value must equal MASK_TYPE_JSON_VALUE_TRUE for the result text to be
     * masked.
     */
    public static final String MASK_TYPE_JSON_KEY = "maskingType";
    public static final String MASK_TYPE_JSON_VALUE_TRUE = "applyMasking";

    /**
     * Both flags are overwritten by init, so their true defaults hold only before init runs.
     */
    protected boolean maskResult = true;
    protected boolean maskEventData = true;

    @SuppressWarnings("java:S6539")
    public String getName() {
        return "recordMask";
    }

    @Override
    @SuppressWarnings("unchecked")
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        if (!initResponse.isOK()) {
            return initResponse;
        }

        JSONObject conf = initRequest.getConf();
        JsonConfHandler handler = new JsonConfHandler(conf);

        // Read straight from conf and compared with equals, so any value other than the exact
        // string "applyMasking", including a missing key, turns result masking off.
        Object maskType = conf.get(MASK_TYPE_JSON_KEY);
        maskResult = MASK_TYPE_JSON_VALUE_TRUE.equals(maskType);
        // eventData masking follows result masking unless "maskEventData" is set; e.g.
        // {"maskingType":"applyMasking"} gives true and true, while {"maskEventData":true} alone
        // gives false and true.
        maskEventData = handler.get("maskEventData", maskResult);

        return initResponse;
    }

    /**
     * Only RecordDataFlowEvent is handled; other event types and any exception during masking
     * yield an error response.
     */
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        try {
            if (!(event instanceof RecordDataFlowEvent)) {
                return DataFlowApplyResponse.error();
            }

            RecordDataFlowEvent recEvent = (RecordDataFlowEvent) event;
            RecordDataFlowEventMeta recordMeta = recEvent.getRecordMeta();

            DataFlowRecordMaskTransformerInfo maskInfo = getOrCreateDataFlowRecordMaskTransformerInfo(request.getContext(), recEvent);
            if (maskInfo != null) {
                maskData(recEvent, maskInfo);
            }

        } catch (Exception e) {
            log("Could not invoke execute func. Event = " + event, LoggingLevel.ERROR, e, request.getContext());
            return DataFlowApplyResponse.error();
        }

        return DataFlowApplyResponse.continueWithCloning(event);
    }

    /**
     * Works on the string form of the result and stores it back as that string, even when there is
     * no transformer.
     */
    protected void maskData(RecordDataFlowEvent recEvent, DataFlowRecordMaskTransformerInfo maskInfo) {
        String value = recEvent.getResult().toString();

        LogRecord logRecord = recEvent.getLogRecord();
        RecordDataFlowEventMeta recordMeta = recEvent.getRecordMeta();
        MaskerDataTransformer[] transformers = maskInfo.getTransformers();

        JSONObject data = recEvent.getData();

        if ((transformers != null) && (transformers.length > 0)) {

            // eventData may be absent; then only the result text is masked.
            JSONObject eventData = (JSONObject) data.get("eventData");

            for (int i = 0; i < transformers.length; i++) {
                int colIndex = transformers[i].getColIndex();
                // Columns the masker does not target (-1) or that lie past the record's end are
                // skipped; with a record of 5 fields, index 5 is skipped and 4 is used.
                if ((colIndex != -1) && (colIndex < logRecord.getSize())) {
                    String colValue = logRecord.getFieldAt(colIndex).toString();

                    String maskedColValue = transformers[i].maskString(colValue);
                    // Nothing is written when masking leaves the value unchanged.
                    if (!maskedColValue.equals(colValue)) {
                        if (maskResult) {
                            // Replacement works on the whole result text, using the original field
                            // value as the search string rather than a position.
                            value = ZalmerioUtil.replaceAll(value, colValue, maskedColValue);
                        }
                        // The masked value is stored under the mask column's name, so the record
                        // mask must map the index to a name; without a mask column at that index,
                        // eventData keeps the original value.
                        if ((eventData != null) && maskEventData && (recordMeta != null) && (recordMeta.getRecordMask() != null)) {
                            MaskColumn maskColumn = recordMeta.getRecordMask().getMaskColumn(colIndex);
                            if (maskColumn != null) {
                                eventData.put(maskColumn.getName(), maskedColValue);
                            }
                        }
                    }
                }
            }
        }

        recEvent.setResult(value);
    }

    /**
     * The cache key is fixed, so the transformers found for the first event serve every later
     * event sharing the sandbox; with no sandbox they are rebuilt on every call.
     */
    protected DataFlowRecordMaskTransformerInfo getOrCreateDataFlowRecordMaskTransformerInfo(DataFlowContext context,
            RecordDataFlowEvent recEvent) {
        DataFlowSandBoxContext sandBox = context.getSandBox();
        if (sandBox != null) {
            DataFlowRecordMaskTransformerInfo recordMaskTransformerInfo = (DataFlowRecordMaskTransformerInfo) sandBox.getData(
                    SandBoxContextDataInfo.DEFAULT, "recordMaskTransformerInfo");
            if (recordMaskTransformerInfo == null) {
                recordMaskTransformerInfo = createDataFlowRecordMaskTransformerInfo(context, recEvent);
                sandBox.addData(SandBoxContextDataInfo.DEFAULT, "recordMaskTransformerInfo", recordMaskTransformerInfo);
            }
            return recordMaskTransformerInfo;
        } else {
            // if sandbox is unavailable - create without caching
            return createDataFlowRecordMaskTransformerInfo(context, recEvent);
        }
    }

    @SuppressWarnings("unchecked")
    protected DataFlowRecordMaskTransformerInfo createDataFlowRecordMaskTransformerInfo(DataFlowContext context, RecordDataFlowEvent recEvent) {
        DataFlowRecordMaskTransformerInfo result = new DataFlowRecordMaskTransformerInfo();
        RecordDataFlowEventMeta recordMeta = recEvent.getRecordMeta();
        LogBrowsingManager lbm = recordMeta.getLbm();

        List transformersList = new LinkedList();

        // With no manager or no parser set, the result holds an empty array, so maskData masks
        // nothing.
        if (lbm != null) {
            MultiPatternsParser parsers = LogAdminHelper.getPatternsParser(lbm);
            if (parsers != null) {
                PatternsParser p = null;
                int count = parsers.getPatternsParsersCount();

                for (int i = 0; i < count; i++) {
                    p = parsers.getPatternsParserAt(i);
                    DataPatternTransformer t = p.getTransformer();
                    if (t instanceof MultiDataTransformer) {
                        MultiDataTransformer multiT = (MultiDataTransformer) t;
                        DataPatternTransformer[] transformers = multiT.getTransformers();
                        if (transformers != null) {
                            for (int j = 0; j < transformers.length; j++) {
                                if (transformers[j] instanceof MaskerDataTransformer) {
                                    transformersList.add(transformers[j]);
                                }
                            }
                        }
                    } else if (t instanceof MaskerDataTransformer) {
                        transformersList.add(t);
                    }
                }
            }
        }

        MaskerDataTransformer[] transformers = (MaskerDataTransformer[]) transformersList.toArray(new MaskerDataTransformer[transformersList
                .size()]);
        result.setTransformers(transformers);

        return result;
    }

    @Override
    protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
        super.updateCloneRequest(request);

        // maskData rewrites eventData and the result, so both are marked for cloning on top of the
        // parent's settings.
        request.setCloneEventData(true);
        request.setCloneResult(true);
    }

}
