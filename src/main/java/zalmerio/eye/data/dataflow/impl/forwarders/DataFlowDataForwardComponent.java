/*
 * Wraps a DataForwarder as a send-stage dataflow component. init copies the JSON configuration,
 * merges in user data from a plugin account when an account id is configured, and then initializes
 * the forwarder. apply turns each event's result into a DataMessage and calls preSend, forwardData
 * and postSend in that order. Both methods look up a DataFlowDataForwardInfo by this component's
 * id in a DataFlowDataForwardMultiInfo kept in the context's sandbox, so state and progress pass
 * between them through the context. After each successful send, the event's original reference is
 * stored as meta; once an error is recorded, the info makes later apply calls return error.
 */
package zalmerio.eye.data.dataflow.impl.forwarders;

import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketWriter;
import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.SendDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.SandBoxContextDataInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardPostSendResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardPreSendResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.io.Serializable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.exceptions.DataFlowException;
import zalmerio.eye.data.dataflow.impl.context.logging.OutputStatLoggingPojo;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.util.DataUtil;
import zalmerio.eye.util.StringUtil;

/**
 * 
 * A dataflow component which forwards the events to other application. It uses the specific {@link DataForwarder} interface to achieve this.
 * 
 *
 */
public class DataFlowDataForwardComponent extends SendDataFlowComponent {

    /**
     * The {@link DataForwarder} instance used to forward the data.
     */
    protected DataForwarder dataForwarder = null;
    /**
     * Whether errors while forwarding are written to the log.
     */
    protected boolean printToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.dataForwarder.writeErrorsToLog", false);

    /**
     * The forwarder may be null; init then reports not OK and apply returns error for every event.
     */
    public DataFlowDataForwardComponent(String name, DataForwarder dataForwarder) {
        super();
        this.name = name;
        this.dataForwarder = dataForwarder;
    }

    /**
     * Returns null when the context, its sandbox or the multi-info is missing, or when no info is
     * registered under getId(). Callers treat null as "no tracking" and carry on without state
     * checks or reference bookkeeping.
     */
    protected DataFlowDataForwardInfo getForwardInfo(DataFlowContext context) {
        if (context != null) {
            DataFlowSandBoxContext sandBox = context.getSandBox();
            if (sandBox != null) {
                DataFlowDataForwardMultiInfo multiInfo = (DataFlowDataForwardMultiInfo) sandBox.getData(SandBoxContextDataInfo.DEFAULT,
                        DataFlowDataForwardMultiInfo.MULTI_INFO_SAND_BOX_KEY);
                if (multiInfo != null) {
                    return multiInfo.getInfo(getId());
                }

            }
        }
        return null;
    }

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        // The superclass is initialized first, and its failure response is returned unchanged.
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        if (!initResponse.isOK()) {
            return initResponse;
        }
        if (initRequest != null) {
            DataFlowDataForwardInfo info = getForwardInfo(initRequest.getContext());
            if (info != null) {
                // The statistics holder is attached only while the global statistics flag is set;
                // apply updates it only when it is present.
                if (DataFlowPacketWriter.WRITE_DATA_FLOW_STATISTICS) {
                    OutputStatLoggingPojo loggingPojo = new OutputStatLoggingPojo();
                    info.setStatLoggingPojo(loggingPojo);
                }
                // An info whose state is already ERROR fails init before the forwarder is touched.
                if (!info.isOK()) {
                    return DataFlowComponentInitResponse.notOk();
                }
            }
        }
        if (dataForwarder == null) {
            return DataFlowComponentInitResponse.notOk();
        }

        JSONObject conf = initRequest.getConf();
        try {
            // Round-tripping through text gives a separate JSONObject, so the account merge below
            // leaves the request's configuration untouched. If parsing fails, the exception is
            // ignored and the original object is used and modified instead.
            conf = (JSONObject) new JSONParser().parse(conf.toJSONString());
        } catch (Exception e) {

        }
        try {
            JsonConfHandler confHandler = new JsonConfHandler(conf);
            String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);
            // The account id is read under the plugin's prefixed key; the null default skips the
            // merge entirely.
            String xplgAccountId = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "xplgAccountId"), null);
            if (StringUtil.isNotEmpty(xplgAccountId)) {
                Account acc = AddressBook.getInstance().getAccountById(xplgAccountId);
                if (acc instanceof PluginAccount) {
                    JSONObject userData = ((PluginAccount) acc).getUserData();
                    if (userData != null) {
                        // putAll overwrites any configuration key that also appears in the
                        // account's user data, so the account values win.
                        conf.putAll(userData);

                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the account lookup or merge fails init before the forwarder's
            // own init runs.
            log("Could not initialize data forwarder account" + name, LoggingLevel.ERROR, e, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }

        try {
            // The forwarder receives the merged configuration. A response that is not OK and a
            // thrown exception both fail init; the response messages are joined with commas, or
            // logged as an empty string when there are none.
            ForwarderInitResponse forwarderInitResponse = dataForwarder.init(conf);
            if (!forwarderInitResponse.isInitOk()) {
                log(forwarderInitResponse.getMessages() != null ? String.join(",", forwarderInitResponse.getMessages()) : "", LoggingLevel.ERROR, null, initRequest.getContext());
                return DataFlowComponentInitResponse.notOk();
            }
        } catch (Exception e) {
            log("Could not initialize data forwarder " + name, LoggingLevel.ERROR, e, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }

        return DataFlowComponentInitResponse.ok();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Runs one event through the forwarder. Any step's failure is turned into an error response
     * rather than propagated to the caller.
     */
    public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();

        // A missing forwarder, event or result returns error without changing any info state.
        if (dataForwarder == null || event == null || event.getResult() == null) {
            return DataFlowApplyResponse.error();
        }
        DataFlowDataForwardInfo info = getForwardInfo(request.getContext());
        // An info in ERROR short-circuits every later event. A null info means there is no state
        // check and no reference tracking.
        if (info != null && !info.isOK()) {
            return DataFlowApplyResponse.error();
        }
        DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
        DataMessage dataMessage = new DataMessage();

        // The message body is the result's string form; its length is what the statistics count as
        // data volume.
        dataMessage.setMessage(event.getResult().toString());
        dataMessage.setApplyRequest(request);
        try {
            JSONObject preSendRequest = new JSONObject();
            JSONObject exts = dataExtractor.getExts(event);
            if (exts != null) {
                // Only ext.host is copied from the extensions; when that key is absent, null is
                // stored under it.
                String host = (String) exts.get("ext.host");
                preSendRequest.put("ext.host", host);
            }

            Serializable ref = null;
            JSONObject origData = dataExtractor.getOrigData(event);
            if (origData != null) {
                // origRef becomes ref, which is saved as meta after a successful send. If it is
                // absent, ref stays null and a later success records null.
                Object dateObj = origData.get("origRef");
                if (dateObj != null) {
                    ref = dateObj.toString();
                    // The resume filter applies only while no meta has been recorded, so it stops
                    // once the first event is forwarded. An event whose reference compares at or
                    // before the origMeta reference (compare <= 0) returns finished without
                    // sending. A skipped event updates neither meta nor the statistics.
                    if (info != null && info.getMeta() == null && info.getOrigMeta() != null) {
                        Serializable data = info.getOrigMeta().getData();
                        if (data != null) {
                            // check that the dataReference is after the data reference we start with
                            DataReference currentRef = DataReference.createInstanceFromKey(ref.toString());
                            DataReference origRef = DataReference.createInstanceFromKey(data.toString());
                            int compare = DataUtil.compareDataRefs(currentRef, null, origRef, null);
                            if (compare <= 0) {
                                // we should not forward the data
                                return DataFlowApplyResponse.finished(event);
                            }
                        }
                    }
                }
                // origDate sets the timestamp only when it is a Number; otherwise the DataMessage
                // keeps its default.
                dateObj = origData.get("origDate");
                if (dateObj instanceof Number) {
                    dataMessage.setTimestamp(((Number) dateObj).longValue());
                }
            }
            DataFlowUtil.addMetaDataToInitRequest(preSendRequest, dataExtractor, event);

            // pre send
            ForwardPreSendResponse forwardPreSendResponse = dataForwarder.preSend(preSendRequest);
            // Each failed step throws DataFlowException into the catch below. The three calls
            // therefore run strictly in order, and a failure skips the remaining steps and the
            // meta update.
            if (!forwardPreSendResponse.isOK()) {
                throw new DataFlowException("Could not execute preSend" + getName());
            }

            // we have to send the data
            ForwardedDataResponse forwardedDataResponse = dataForwarder.forwardData(dataMessage);
            if (!forwardedDataResponse.isStatusOk()) {
                throw new DataFlowException("Could not execute forwardData " + getName());
            }

            // post send
            ForwardPostSendResponse forwardPostSendResponse = dataForwarder.postSend(new JSONObject());
            if (!forwardPostSendResponse.isOK()) {
                throw new DataFlowException("Could not execute postSend " + getName());
            }

            // save the data reference
            if (info != null) {
                // Meta is created on the first success. From then on getMeta() is non-null, which
                // turns off the origMeta filter above.
                DataFlowDataForwardMeta meta = info.getMeta();
                if (meta == null) {
                    meta = new DataFlowDataForwardMeta();
                    info.setMeta(meta);
                }
                meta.setData(ref);

                // Volume grows by the message length in characters and count grows by one; for
                // example, a result whose string form is "abc" adds 3 and 1.
                if (info.getStatLoggingPojo() != null && DataFlowPacketWriter.WRITE_DATA_FLOW_STATISTICS) {
                    info.getStatLoggingPojo().addToDataVolume(dataMessage.getMessage().length());
                    info.getStatLoggingPojo().addToCount(1);
                    info.getStatLoggingPojo().setState(DataFlowDataForwardState.OK.toString());

                }
            }

        } catch (Exception e) {
            // Errors are logged only when the configuration property is true; its default is
            // false.
            if (printToLog) {
                log("Could not send data to " + name + " target", LoggingLevel.ERROR, e, request.getContext());
            }

            if (info != null) {
                // Nothing in this class sets the state back to OK, so later apply calls, and init,
                // fail for this info.
                info.setState(DataFlowDataForwardState.ERROR);
                if (info.getStatLoggingPojo() != null) {
                    info.getStatLoggingPojo().setState(DataFlowDataForwardState.ERROR.toString());
                }

            }
            return DataFlowApplyResponse.error();
        }

        return DataFlowApplyResponse.finished(event);
    }

    public DataForwarder getDataForwarder() {
        return dataForwarder;
    }

}
