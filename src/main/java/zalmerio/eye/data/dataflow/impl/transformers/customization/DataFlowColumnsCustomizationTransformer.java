/*
 * Removes unselected columns from record events by filtering each event's eventData entries and
 * its meta "columns" list against a set of allowed names. init reads the column list from
 * configuration. On the first event, getOrCreateDataFlowCustomizationTransformerInfo builds the
 * allowed set, from that list if present or else from the visible mask columns, and caches it in
 * the context sandbox so later events sharing that sandbox reuse it. transform edits meta and
 * eventData in place, and updateCloneRequest sets the clone flags for both.
 */
package zalmerio.eye.data.dataflow.impl.transformers.customization;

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

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEvent;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.StringUtil;

public class DataFlowColumnsCustomizationTransformer extends TransformDataFlowComponent {

    /**
     * Read from the "logCustomization" configuration key, keeping true when the key is absent.
     */
    protected boolean logCustomization = true;

    /**
     * Raw entries of the "columns" setting split on semicolons; it stays null when the setting is
     * empty, and then the allowed set comes from the record mask instead.
     */
    protected String[] customColumns;

    @SuppressWarnings("java:S6539")
    public String getName() {
        return "columnsCustomizations";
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

        this.logCustomization = handler.get("logCustomization", this.logCustomization);

        // Example: "a; b;ftype.date" splits into "a", " b" and "ftype.date"; the spaces are
        // trimmed later in createDataFlowCustomizationTransformerInfo, not here.
        String columnsStr = handler.get("columns", "");
        if (StringUtil.isNotEmpty(columnsStr)) {
            customColumns = columnsStr.split(";");
        }

        return initResponse;
    }

    /**
     * Filtering applies only to RecordDataFlowEvent; any other event type gets an error response,
     * as does any exception thrown while filtering.
     */
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        try {
            if (!(event instanceof RecordDataFlowEvent)) {
                return DataFlowApplyResponse.error();
            }

            RecordDataFlowEvent recEvent = (RecordDataFlowEvent) event;
            RecordDataFlowEventMeta recordMeta = recEvent.getRecordMeta();

            DataFlowRecordCustomizationInfo customizationInfo = getOrCreateDataFlowCustomizationTransformerInfo(request.getContext(),
                    recEvent);
            // A null info or null set leaves the event untouched, while an empty set strips every
            // column, since nothing can match it.
            if ((customizationInfo != null) && (customizationInfo.getColumnsSet() != null)) {
                Set<String> columnsSet = customizationInfo.getColumnsSet();
                Set<Integer> removeColumnsSet = new HashSet<>();

                JSONObject meta = event.getMeta();
                JSONArray metaColumns = (meta == null) ? null : (JSONArray) meta.get("columns");

                JSONObject data = recEvent.getData();
                if ((data != null) && (metaColumns != null)) {
                    JSONObject eventData = (JSONObject) data.get("eventData");
                    if (eventData != null) {
                        int length = metaColumns.size();
                        // A column is kept when its name is in the set, or when its ftype is
                        // non-empty and "ftype." plus that type is in the set; e.g. a column of
                        // ftype "date" survives under "ftype.date" even if its name is not listed.
                        for (int i = 0; i < length; i++) {
                            JSONObject colObj = (JSONObject) metaColumns.get(i);
                            String key = (String) colObj.get("name");
                            if (!columnsSet.contains(key)) {
                                String ftype = (String) colObj.get("ftype");
                                if (!(StringUtil.isNotEmpty(ftype) && columnsSet.contains("ftype." + ftype))) {
                                    eventData.remove(key);
                                    // Original positions are recorded rather than removed on the
                                    // spot, so the indexes stay valid while metaColumns is still
                                    // being walked.
                                    removeColumnsSet.add(i);
                                }
                            }
                        }
                    }
                }

                // Positions are only added when metaColumns was non-null, so the rebuild below
                // always has a list to read; kept entries keep their relative order.
                if (!removeColumnsSet.isEmpty()) {
                    JSONArray newMetaColumns = new JSONArray();
                    int length = metaColumns.size();
                    for (int i = 0; i < length; i++) {
                        if (!removeColumnsSet.contains(i)) {
                            newMetaColumns.add(metaColumns.get(i));
                        }
                    }

                    // Replaces the list inside the event's meta object; with position 1 removed
                    // from [a, b, c], meta "columns" becomes [a, c].
                    meta.put("columns", newMetaColumns);
                }
            }

        } catch (Exception e) {
            log("Could not invoke execute func. Event = " + event, LoggingLevel.ERROR, e, request.getContext());
            return DataFlowApplyResponse.error();
        }

        return DataFlowApplyResponse.continueWithCloning(event);
    }

    @Override
    protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
        super.updateCloneRequest(request);

        // transform mutates both the meta column list and eventData, so both clone flags are set
        // on top of what the parent configures.
        request.setCloneMeta(true);
        request.setCloneEventData(true);
    }

    /**
     * The sandbox key is fixed, so the set built from the first event is reused for every later
     * event sharing that sandbox; with no sandbox it is rebuilt on every call.
     */
    protected DataFlowRecordCustomizationInfo getOrCreateDataFlowCustomizationTransformerInfo(DataFlowContext context,
            RecordDataFlowEvent recEvent) {
        DataFlowSandBoxContext sandBox = context.getSandBox();
        if (sandBox != null) {
            DataFlowRecordCustomizationInfo recordMaskTransformerInfo = (DataFlowRecordCustomizationInfo) sandBox.getData(
                    SandBoxContextDataInfo.DEFAULT, "columnsCustomizationTransformerInfo");
            if (recordMaskTransformerInfo == null) {
                recordMaskTransformerInfo = createDataFlowCustomizationTransformerInfo(context, recEvent);
                sandBox.addData(SandBoxContextDataInfo.DEFAULT, "columnsCustomizationTransformerInfo", recordMaskTransformerInfo);
            }
            return recordMaskTransformerInfo;
        } else {
            // if sandbox is unavailable - create without caching
            return createDataFlowCustomizationTransformerInfo(context, recEvent);
        }
    }

    /**
     * Builds the allowed set from the configured names first, and falls back to the mask only when
     * that yields nothing.
     */
    protected DataFlowRecordCustomizationInfo createDataFlowCustomizationTransformerInfo(DataFlowContext context, RecordDataFlowEvent recEvent) {
        DataFlowRecordCustomizationInfo result = new DataFlowRecordCustomizationInfo();
        RecordDataFlowEventMeta recordMeta = recEvent.getRecordMeta();
        CustomizationManager customizationMgr = recordMeta.getCustomizationMgr();
        RecordMask mask = recordMeta.getRecordMask();

        Set<String> columns = new HashSet<>();
        if ((this.customColumns != null) && (this.customColumns.length > 0)) {
            for (String customColumn : this.customColumns) {
                // Trimming lets "a; b" match columns named "a" and "b".
                columns.add(customColumn.trim());
            }
        }

        // Fallback: each position i whose indexToPlace entry is not -1 adds the name of mask
        // column i, provided that column exists and is visible; e.g. indexToPlace [0, -1, 1] looks
        // only at mask columns 0 and 2.
        if (columns.isEmpty()) {
            int[] indexToPlace = customizationMgr.getIndexToPlace();
            if ((indexToPlace != null) && (indexToPlace.length > 0)) {
                for (int i = 0; i < indexToPlace.length; i++) {
                    if ((indexToPlace[i] != -1) && (mask != null)) {
                        MaskColumn maskColumn = mask.getMaskColumn(i);
                        if ((maskColumn != null) && maskColumn.isVisible()) {
                            columns.add(maskColumn.getName());
                        }
                    }
                }
            }
        }

        // The set may stay empty when neither source gives names; it is still stored, not left
        // null.
        result.setColumnsSet(columns);

        return result;
    }

}
