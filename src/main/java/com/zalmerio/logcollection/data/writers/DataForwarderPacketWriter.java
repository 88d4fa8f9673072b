/*
 * Sends collected data packets to a data forwarder plugin and reports how far data-source results
 * got. The wrapper must be set before init. init creates the forwarder for the wrapper's type, may
 * build a data flow from the "advanced" JSON configuration, initializes the forwarder and keeps
 * the data filters that initialize successfully. writePacket turns each packet into a message,
 * runs the filters and then the data flow, and forwards whatever remains. update reads stored
 * writer metadata to set a last reference, which canWriteData uses to skip packets until one
 * compares past it. close nulls the forwarder, so later writes do nothing and return null.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.datafilters.DataFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.DataForwardersManager;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.util.DataUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Writer implementation for data forwarders agents.
 */
public class DataForwarderPacketWriter extends PacketWriter {


    /**  The Constant DATA_FORWARDER_PACKET_WRITER_TYPE. */
    public static final String DATA_FORWARDER_PACKET_WRITER_TYPE = "DataForwarderPacketWriter";



    /** If true, we return empty packet if we don't have a packet meta. */
    protected static boolean USE_EMPTY_PACKET_META = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.useEmptyPacketMeta", true);



    /** The data forwarder wrapper. */
    protected DataForwarderWrapper dataForwarderWrapper;

    /** The data forwarder. */
    protected DataForwarder dataForwarder;

    /** The data flow. */
    protected DataFlow dataFlow;
    
    /** The data flow event meta. */
    protected JSONObject dataFlowEventMeta;    
    
    /** The data filters. */
    protected List<DataFilter> dataFilters;    
    
    /** The data flow context. */
    protected DataFlowContext dataFlowContext;

    
    /** The last packet source reference. */
    protected DataReference lastPacketSourceRef = null;

    /** The last packet source meta data. */
    protected DataSourceMetaData lastPacketSourceMetaData = null;




    /** The data refs ok. */
    protected boolean dataRefsOk = true;

    
    /** If true we can write data packet. */
    protected boolean canWriteDataPacket = true;


    /** True if data flow is enabled. */
    protected boolean dataFlowEnabled = DataFlowManager.isEnabled();

    /** The lbm id taken from the writer info. */
    protected String lbmId;

    /**
     * Write packet.
     *
     * @param dataPacket the data packet
     * @return the packet writer meta data
     * @throws Exception the exception
     */
    @SuppressWarnings("deprecation")
    @Override
    public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {

        // With no forwarder (init failed, or close already ran) nothing is written and the method
        // falls through to return null.
        if (dataForwarder != null) {

            String message = null;
            // Stays true unless canWriteData rejects the packet's reference, and then the
            // forwarding block is skipped entirely.
            boolean writePacket = true;

            DataSourceResultDataPacket dsrDataPacket = null;
            LogRecord logRecord = null;

            // Only a log record packet that passes canWriteData can switch this on, so every other
            // packet type without data-source metadata returns null.
            boolean useEmptyPacketMeta = false;

            if (dataPacket instanceof StringDataPacket) {
                message = ((StringDataPacket) dataPacket).getStringValue();
            }
            else if (dataPacket instanceof DataSourceResultDataPacket) {
                dsrDataPacket = (DataSourceResultDataPacket) dataPacket;
                message = (String) dsrDataPacket.getDataSourceResult().getValue();
                // Data-source result packets are checked against the last stored reference using
                // their own data-source metadata.
                writePacket = canWriteData(dsrDataPacket.getDsRef(), dsrDataPacket.getDsMetaData());
            }
            else if (dataPacket instanceof LogRecordDataPacket) {

                LogRecordDataPacket logRecordDataPacket = (LogRecordDataPacket) dataPacket;

                // The bytes are decoded with the platform default charset, the same as in the
                // fallback branch below.
                message = new String(dataPacket.getBytes());
                logRecord = logRecordDataPacket.getLogRecord();

                if (logRecord != null) {
                    // Log record packets carry no data-source metadata, so null is passed for it
                    // in the comparison.
                    writePacket = canWriteData(logRecord.getDataReference(), null);

                    if (writePacket) {
                        useEmptyPacketMeta = USE_EMPTY_PACKET_META;
                    }
                }
            }
            else {
                message = new String(dataPacket.getBytes());
            }

            
            // A LogRecordDataMessage keeps the record so that its record date can later be used as
            // the timestamp.
            DataMessage dataMessage = logRecord != null ? new LogRecordDataMessage(logRecord) : new DataMessage();
            dataMessage.setMessage(message);                        
            
            
            // Filters run in list order, each on the previous filter's output, and they run even
            // when writePacket is false.
            if(dataFilters != null && dataFilters.size() > 0) {
                for(int i = 0; i < dataFilters.size(); i++) {
                    
                    DataFilter dataFilter = dataFilters.get(i);
                    dataMessage = dataFilter.apply(dataMessage);
                    
                    // A filter returning null drops the message; the data flow and forwarding are
                    // then skipped, and the packet still counts as forwarded successfully.
                    if(dataMessage == null) {
                        break;
                    }
                }
            }
            
            
            if (writePacket) {

                try {

                    
                    ForwardedDataResponse forwardedDataResponse = null;
                                         
                    
                    
                    //--> Apply data flow:
                    if(dataFlowEnabled && dataMessage != null && dataFlow != null) {
                        
                        // The event combines the message with the metadata built from lbmId at
                        // init, and it runs against the one context created at init that all
                        // packets share.
                        DataFlowEvent dataFlowEvent = DataFlowUtil.createDataFlowEvent(dataMessage, dataFlowEventMeta);
                        DataFlowApplyRequest applyRequest = DataFlowUtil.createApplyRequest(dataFlowEvent, dataFlowContext);
                        
                        DataFlowApplyResponse applyResponse = dataFlow.apply(applyRequest);
                        
                        // Any status other than Finished drops the message, just as a filter
                        // would.
                        if(applyResponse.getApplyStatus() == DataFlowApplyStatus.Finished) {
                            
                            Object result = applyResponse.getEvent().getResult();
                            
                            
                            // A JSONAware result is stored as the JSON message and the text
                            // message is left as it was.
                            if(result instanceof JSONAware) {                            
                                dataMessage.setJsonMessage((JSONAware) result);
                            }else {
                                // A non-JSON result replaces the text through toString; for
                                // example, a String result "abc" becomes the message "abc", while
                                // a null result drops the message.
                                String newMessage = result != null ? result.toString() : null;
                                if(newMessage != null) {
                                    dataMessage.setMessage(newMessage);
                                }else {
                                    dataMessage = null;
                                }
                            }
                        }else {
                            dataMessage = null;
                        }
                        
                    }
                    
                    
                    if(dataMessage != null) {
                        // -1 is the timestamp for messages that do not come from a log record.
                        long recordDate = -1;
                        
                        
                        
                        if(dataMessage instanceof LogRecordDataMessage) {
                            recordDate = ((LogRecordDataMessage) dataMessage).getRecord().getRecordDate();
                        }
                        
                        dataMessage.setTimestamp(recordDate);
                        
                        
                        forwardedDataResponse = dataForwarder.forwardData(dataMessage);
                    }
                    

                    
                    // A dropped message counts as success, so its data-source position still
                    // advances; a forward counts as success only if the forwarder returned a
                    // response whose status is OK.
                    boolean forwardOk = dataMessage == null || (forwardedDataResponse != null && forwardedDataResponse.isStatusOk());
                    
                    
                    // Only data-source result packets produce real writer metadata, which lets a
                    // later update resume from the recorded end reference key.
                    if (dsrDataPacket != null) {

                        PacketWriterMetaData pwMetaData = new PacketWriterMetaData();

                        DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();
                        DataReference dsDataRef = dsrDataPacket.getDsRef();


                        DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();

                        if (dsMetaData != null) {

                            // On success the end key is the data-source reference; on failure it
                            // is the packet result's own reference, and the writer closes so that
                            // no later packet gets past this one.
                            if (forwardOk) {
                                dsMetaData.setEndRefKey(dsDataRef.getKey());
                            }
                            else {
                                dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
                                close(); //We must stop writing.
                            }
                        }

                        // The metadata is stored under getWriterKey, the same key that update uses
                        // to look it up again.
                        pwMetaData.setWriterKey(getWriterKey());
                        pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
                        pwMetaData.setTime(System.currentTimeMillis());

                        return pwMetaData;
                    }
                    else {
                        // Packets without data-source metadata return either null or the shared
                        // empty metadata constant, depending on the flag set during type dispatch.
                        if (!useEmptyPacketMeta) {
                            return null;
                        }
                        else {
                            return PacketWriterMetaData.EMPTY_PACKET_META;
                        }
                    }
                }
                catch (Exception e) {

                    // Any exception from the data flow, the forwarder or the metadata handling
                    // lands here; non-data-source packets are only logged and then return null at
                    // the end.
                    log.error("Failed to forward data packet to data forwarder " + dataForwarderWrapper.getName(), e);

                    if (dsrDataPacket != null) {

                        PacketWriterMetaData pwMetaData = new PacketWriterMetaData();

                        DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();


                        DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();

                        if (dsMetaData != null) {
                            // As with a failed forward, the packet's own reference is recorded as
                            // the end key.
                            dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
                        }

                        pwMetaData.setWriterKey(getWriterKey());
                        pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
                        pwMetaData.setTime(System.currentTimeMillis());

                        // The writer closes after an exception, so every later writePacket returns
                        // null until init runs again.
                        close();

                        return pwMetaData;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Can write data packet only if packet ref is greater than last packet ref
     *
     * @param dataRef the data reference of the data packet.
     * @param metaData the meta data of the data 
     * @return true, if successful
     */
    protected boolean canWriteData(DataReference dataRef, DataSourceMetaData metaData) {

        // Fast path: once the first packet has passed, or when update set no reference, no
        // comparison is made.
        if (canWriteDataPacket) {
            return true;
        }

        // update clears both flags together, so while filtering is active this is true.
        boolean shouldCompareDataRefs = !dataRefsOk;

        // A packet without a reference is always written, and it leaves filtering active for the
        // packets after it.
        if (dataRef == null) {
            return true;
        }

        if (shouldCompareDataRefs) {

            if (lastPacketSourceRef != null && lastPacketSourceMetaData != null) {
                
                // A positive result means the packet's reference comes after the stored one.
                // Packets that compare equal or lower return false and are skipped, until the
                // first later one turns filtering off for good.
                int compare = DataUtil.compareDataRefs(dataRef, metaData, lastPacketSourceRef, lastPacketSourceMetaData);
                
                if (compare > 0) {
                    
                    //OK. We can write packet.
                    dataRefsOk = true; //No need to compare anymore.
                    canWriteDataPacket = true;
                    
                    return true;
                }
                
                return false;
            }
            else {
                // Without a stored reference and its metadata there is nothing to compare against,
                // so filtering is turned off.
                dataRefsOk = true;
                canWriteDataPacket = true;
            }
        }

        return true;
    }




    /**
     * Close.
     */
    @Override
    public void close() {
        // Repeated calls are harmless, because the forwarder is nulled after the first call.
        if (dataForwarder != null) {
            
            try {
                dataForwarder.close();
            }
            catch (Exception e) {

                // The summary uses the wrapper's type and name so that the log line identifies
                // which forwarder failed to close.
                final String summary = dataForwarderWrapper.getType() + " - " + dataForwarderWrapper.getName();

                log.error("Failed to close data forwarder " + summary, e);
            }

            // The forwarder is nulled even when its close threw, so writePacket stops forwarding
            // either way.
            dataForwarder = null;
        }
    }

    /**
     * Gets the type of the writer.
     *
     * @return the type
     */
    @Override
    public String getType() {
        return DATA_FORWARDER_PACKET_WRITER_TYPE;
    }

    /**
     * Update status, if any, of the writer.
     *
     * @param info the information required to update the status.
     * @return the packet writer meta data
     * @throws Exception the exception
     */
    @Override
    public PacketWriterMetaData update(WriterInfo info) throws Exception {

        PacketWriterMetaData writerMetaData = null;

        // A missing or disabled wrapper yields a fresh empty metadata object, and the resume state
        // is left unchanged.
        if (dataForwarderWrapper != null && dataForwarderWrapper.isEnabled()) {

            HashMap writersMetaData = info != null ? info.getWritersMetaData() : null;
            // Looks up this writer's entry with the same key that writePacket used when it built
            // the metadata.
            writerMetaData = writersMetaData != null ? (PacketWriterMetaData) writersMetaData.get(getWriterKey()) : null;

            if (writerMetaData != null) {

                AdapterMetaData packetSourceMetaData = (ZalmeRioCollectionMetaData) writerMetaData.getPacketSourceMetaData();

                // The instanceof test also rejects a null packet source metadata.
                if (packetSourceMetaData instanceof ZalmeRioCollectionMetaData) {

                    ZalmeRioCollectionMetaData metaData = (ZalmeRioCollectionMetaData) packetSourceMetaData;
                    DataSourceMetaData dsMetaData = metaData.getMeta();

                    if (dsMetaData != null) {

                        String refKey = dsMetaData.getEndRefKey();

                        if (refKey != null) {

                            // The stored end key is turned back into a reference; if that yields
                            // null, packets are written without filtering.
                            DataReference dataRef = DataReference.createInstanceFromKey(refKey);

                            if (dataRef != null) {

                                lastPacketSourceRef = dataRef;
                                lastPacketSourceMetaData = dsMetaData;
                                // Clearing both flags makes canWriteData compare each packet's
                                // reference against this one until a later reference arrives.
                                dataRefsOk = false;
                                canWriteDataPacket = false;
                            }
                        }
                    }
                }
            }
        }
        else {
            writerMetaData = new PacketWriterMetaData();
        }

        return writerMetaData;
    }

    /**
     * Gets the information describing the data location which the writer is writing data to.
     *
     * @return the location info.
     */
    @Override
    public LocationInfoWrapper getLocationInfoWrapper() {
        // Returns null because this writer exposes no location.
        return null;
    }    
    

    /**
     * Initialize the writer.
     *
     * @param info the information required for initialization.
     * @return the packet writer status
     */
    @SuppressWarnings("unchecked")
    @Override
    public PacketWriterStatus init(WriterInfo info) {

        PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
        // Failures are marked as tolerable; every failure branch below sets the same status value
        // 2 and adds a message.
        initResult.setTolerateFailure(true);

        
        if (dataForwarderWrapper == null) {
            initResult.setStatus(2);
            initResult.addMessage("Failed to initialize data forwarder wrapper");
        }
        else if (dataForwarderWrapper.isEnabled()) {

            
            final String type = dataForwarderWrapper.getType();

            DataForwardersManager dataForwardersMgr = DataForwardersManager.getInstance();            
                        
            if (type != null) {
                // With a null type no forwarder is created, and the next check reports the
                // failure.
                dataForwarder = dataForwardersMgr.createDataForwarder(type);
            }

            if (dataForwarder == null) {
                initResult.setStatus(2);
                initResult.addMessage("Initialization failed - No data forwarder found for type " + type);
            }
            else {

                JSONObject configuration = dataForwarderWrapper.getConfiguration();
                // lbmId feeds the data flow event metadata, the forwarder init request and each
                // filter's init request.
                this.lbmId = info.getChId();

                
                
                //--> Initialize data flow:
                try {

                    if (configuration != null) {
                        // The "advanced" value must be a string holding a JSON object; a parse
                        // error or a non-object value throws and is caught below.
                        String advanced = (String) configuration.get("advanced");

                        if (StringUtil.isTrimmedNotEmpty(advanced)) {
                            
                            advanced = advanced.trim();

                            JSONParser jsonParser = new JSONParser();
                            JSONObject conf = (JSONObject) jsonParser.parse(advanced);

                            
                            if(dataFlowEnabled) {

                                // The data flow is built only when data flows are enabled
                                // globally, and its event metadata and context are created only
                                // when a flow exists.
                                dataFlow = DataFlowManager.getInstance().createDataFlow(conf);

                                if (dataFlow != null) {
                                    
                                    dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(lbmId);                                      
                                    dataFlowContext = DataFlowUtil.createDataFlowContext();
                                }                                
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    // Any Throwable during data flow setup fails init: the flow and the forwarder
                    // reference are dropped without calling close, and the forwarder is never
                    // initialized.
                    dataFlow = null;
                    log.error("Failed to initialize data flow for data forwarder " + getDataForwarderName(), t);
                    initResult.setStatus(2);
                    initResult.addMessage("Failed to initialize data flow for data forwarder " + getDataForwarderName());
                    dataForwarder = null;
                    return initResult;
                }

                try {

                    JSONObject initRequest = new JSONObject();
                    
                    if (configuration != null) {                     
                        
                        // The forwarder's init request is a shallow copy of the wrapper
                        // configuration, with lbmId metadata added when present.
                        initRequest.putAll(configuration);
                    }
                    
                    if (lbmId != null) {
                        DataFlowUtil.addMetaDataToInitRequest(initRequest, lbmId);
                    }                                     


                    ForwarderInitResponse initResponse = dataForwarder.init(initRequest);

                    // A null response counts as failure, the same as a response that is not OK.
                    if (initResponse != null && initResponse.isInitOk()) {
                    
                        
                        //--> Create data filters:
                        List<DataFilterInfoWrapper> dataFilterInfoWrappers = dataForwarderWrapper.getDataFilterInfoWrappers();
                        
                        if(dataFilterInfoWrappers != null && dataFilterInfoWrappers.size() > 0) {
                                        
                            // This local list shadows the field and is assigned to it only after
                            // all wrappers have been processed.
                            List<DataFilter> dataFilters = new ArrayList<>();
                            
                            for(int i = 0; i < dataFilterInfoWrappers.size(); i++) {
                                
                                DataFilterInfoWrapper dataFilterInfoWrapper = dataFilterInfoWrappers.get(i);                               
                                String dataFilterInfoWrapperType = dataFilterInfoWrapper.getType();
                            
                                // Wrappers with a null type, unknown filter types and filters
                                // whose init is not OK are skipped silently, so the forwarder
                                // still runs with the rest.
                                if(dataFilterInfoWrapperType != null) {
                                    
                                    DataFilter dataFilter = dataForwardersMgr.createDataFilter(dataFilterInfoWrapperType); 
                                    
                                    if(dataFilter != null) {
                                        
                                        JSONObject dataFilterInitRequest = new JSONObject();
                                        
                                        JSONObject dataFilterConfiguration = dataFilterInfoWrapper.getConfiguration();
                                        
                                        if (dataFilterConfiguration != null) {                     
                                            
                                            // Unlike the forwarder's request, a filter receives
                                            // its configuration nested under "configuration", with
                                            // lbmId as a sibling key.
                                            dataFilterInitRequest.put("configuration", dataFilterConfiguration);
                                        }
                                        
                                        if (lbmId != null) {
                                            dataFilterInitRequest.put("lbmId", lbmId);
                                        }    


                                        ForwarderInitResponse dataFilterInitResponse = dataFilter.init(dataFilterInitRequest);
                                        
                                        if(dataFilterInitResponse != null && dataFilterInitResponse.isInitOk()) {
                                            
                                            dataFilters.add(dataFilter);
                                        }
                                    }
                                }
                            }
                            
                            // The field is replaced only when the wrapper lists filters; otherwise
                            // any earlier list stays in place.
                            this.dataFilters = dataFilters;
                        }
                        
                    }
                    else {
                        initResult.setStatus(2);
                        initResult.addMessage("Failed to initialize data forwarder " + getDataForwarderName());

                        // Closing nulls the forwarder, so writePacket does nothing after a failed
                        // init.
                        close();
                    }
                }
                catch (Exception e) {
                    // An exception here closes the forwarder and marks the status as failed.
                    log.error("Failed to initialize data forwarder " + getDataForwarderName(), e);
                    initResult.setStatus(2);
                    initResult.addMessage("Failed to initialize data forwarder " + getDataForwarderName());
                    close();
                }
            }
        }
        
        return initResult;
    }

    /**
     * Gets the name of the data forwarder.
     *
     * @return the data forwarder name
     */
    protected String getDataForwarderName() {

        // "NA" is returned when there is no wrapper, or when its name is null or empty, so log
        // messages always have a value.
        if (dataForwarderWrapper != null) {

            String name = dataForwarderWrapper.getName();

            if (name != null && name.length() != 0) {
                return name;
            }

            return "NA";
        }

        return "NA";
    }

    /**
     * Gets the id of the data forwarder wrapper.
     *
     * @return the data forwarder id
     */
    protected String getDataForwarderType() {

        if (dataForwarderWrapper != null) {

            // This returns the wrapper's id rather than its type, falling back to "NA" on the same
            // conditions as the name.
            String id = dataForwarderWrapper.getId();

            if (id != null && id.length() != 0) {
                return id;
            }

            return "NA";
        }

        return "NA";
    }

    /**
     * Update meta data information that may be the basis for the data collection/extraction process.
     *
     * @param info the information required to update the meta data information.
     * @return the packet writer status.
     */
    @SuppressWarnings("unchecked")
    @Override
    public PacketWriterStatus updateWritersMetaData(WriterInfo info) {

        if (info == null) {
            // A null info returns a new status for this writer key without calling the superclass.
            return new PacketWriterStatus(getWriterKey());
        }

        // The superclass updates the metadata first, and the forwarder commit below happens only
        // after that.
        PacketWriterStatus pwStatus = super.updateWritersMetaData(info);

        HashMap writersMetaData = info.getWritersMetaData();

        // The forwarder commits only when metadata exists and it extends AbstractDataForwarder; a
        // commit failure is logged and the status is returned unchanged.
        if (writersMetaData != null && dataForwarder instanceof AbstractDataForwarder) {

            AbstractDataForwarder abstractDataForwarder = (AbstractDataForwarder) dataForwarder;

            try {
                abstractDataForwarder.commit();
            }
            catch (Exception e) {
                log.error("Failed to commit data forwarder " + dataForwarderWrapper.getName(), e);
            }

            PacketWriterMetaData data = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
        }

        return pwStatus;
    }

    /**
     * Gets the writer information, in the form of a string, with which the writer can be initialized.
     *
     * @return the writer info key
     */
    @Override
    public String getWriterInfoKey() {
        return null;
    }

    /**
     * Initialize writer information/properties using the specified writer info key
     *
     * @param key the key
     */
    @Override
    public void initFromInfoKey(String key) {
    }

    /**
     * Gets the writer key.
     *
     * @return the writer key
     */
    @Override
    public String getWriterKey() {

        // For example, with wrapper id "42" the key is "DataForwarderPacketWriter:42"; with no
        // wrapper or id it is only the type.
        String key = getType();

        if (dataForwarderWrapper != null && dataForwarderWrapper.getId() != null) {
            key += ":" + dataForwarderWrapper.getId();
        }

        return key;
    }


    /**
     * Gets the information describing the data location which the writer is writing data to.
     *
     * @return the location info.
     */
    @Override
    public LocationInfo getLocationInfo() {
        // Returns null because this writer exposes no location.
        return null;
    }

    /**
     * Commits the data that the writer has written to the specified location.
     *
     * @return true, if successful
     * @throws Exception the exception
     */
    @Override
    public boolean commit() throws Exception {
        // Always reports false, because committing happens through the forwarder in
        // updateWritersMetaData instead.
        return false;
    }

    /**
     * Gets the data forwarder wrapper.
     *
     * @return the data forwarder wrapper
     */
    public DataForwarderWrapper getDataForwarderWrapper() {
        return dataForwarderWrapper;
    }

    /**
     * Sets the data forwarder wrapper.
     *
     * @param dataForwarderWrapper the new data forwarder wrapper
     */
    public void setDataForwarderWrapper(DataForwarderWrapper dataForwarderWrapper) {
        // This must be set before init, since init, the writer key and the log messages all read
        // it.
        this.dataForwarderWrapper = dataForwarderWrapper;
    }
}
