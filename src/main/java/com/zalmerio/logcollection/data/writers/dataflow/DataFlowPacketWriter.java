/*
 * Sends collected data packets through a pluggable data flow and, for each packet, returns writer
 * metadata that records the position the collector can resume from. init builds the flow from the
 * builder around one shared context, puts the per-forwarder result holder into that context's
 * sandbox, and registers this writer for error triggers. update restores a saved position and
 * per-sender metadata, which makes canWriteData skip packets until one comes after that position.
 * writePacket applies the flow and reads the per-forwarder results back to decide whether the
 * position may advance. updateWritersMetaData publishes statistics and forwarder status; close
 * shuts the flow.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowStat;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.SandBoxContextDataInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListener;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListenerException;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.dataflow.impl.context.logging.OutputStatLoggingPojo;
import zalmerio.eye.data.dataflow.impl.context.logging.StatLoggingPojo;
import zalmerio.eye.data.dataflow.impl.forwarders.DataFlowDataForwardInfo;
import zalmerio.eye.data.dataflow.impl.forwarders.DataFlowDataForwardMeta;
import zalmerio.eye.data.dataflow.impl.forwarders.DataFlowDataForwardMultiInfo;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.data.AdministrationDataPacket;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.util.DataUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class DataFlowPacketWriter extends PacketWriter implements DataFlowListener {
    public static final String DATA_FORWARDER_PACKET_WRITER_TYPE = "DataForwarderPacketWriter";
    public static final String DATAFLOW_WRITER_KEY = "dataflow";
    /**
     * These three switches are read once, when the class loads, so later property changes are not
     * seen here.
     */
    protected static boolean USE_EMPTY_PACKET_META =
	    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.useEmptyPacketMeta", true);
    /**
     * Gates both the per-writer statistics gathering in writePacket and the stat record emitted in
     * updateWritersMetaData.
     */
    public static boolean WRITE_DATA_FLOW_STATISTICS =
	    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.writeDataFlowStatistics", true);
    /**
     * When true, the stat record is emitted even if no packet took the forwarding path.
     */
    public static boolean WRITE_DATA_FLOW_STATISTICS_IF_EMPTY =
	    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.writeDataFlowStatisticsIfEmpty", true);
    /**
     * One DataFlowDataForwardInfo per wrapper id is created from this list in
     * updateSendersMultiInfo, and updateWritersMetaData walks it again to build per-output
     * statistics.
     */
    protected List<DataForwarderWrapper> dataForwarderWrappers;
    protected DataFlowBuilder         dataFlowBuilder;
    protected DataFlow                dataFlow;
    /**
     * Built once, either in init or lazily in writePacket, and shared by every event this writer
     * creates; the record meta also supplies the log identity for statistics.
     */
    protected JSONObject dataFlowEventMeta;
    protected RecordDataFlowEventMeta dataFlowRecordEventMeta = null;
    protected DataFlowContext dataFlowContext;
    /**
     * Per-forwarder results shared with the flow through the context sandbox; writePacket reads
     * each entry's isOK after every apply.
     */
    protected DataFlowDataForwardMultiInfo sendersMultiInfo = null;
    /**
     * Position of the last log record that every forwarder accepted, or the reference of the last
     * administration packet.
     */
    protected DataReference currentPacketSourceRef = null;
    /**
     * Last metadata handed out; it is returned again for packets that are skipped, so their
     * position does not move.
     */
    protected DataFlowPacketMetaData currentDataFlowMetaData = null;
    /**
     * Position restored by update; canWriteData compares incoming references against it.
     */
    protected DataReference lastPacketSourceRef = null;
    protected DataSourceMetaData lastPacketSourceMetaData = null;
    /**
     * Both gate flags are cleared together by update and set again by canWriteData once a later
     * reference arrives.
     */
    protected boolean dataRefsOk = true;
    protected boolean canWriteDataPacket = true;
    protected String lbmId;
    protected String description = null;
    /**
     * Created once per writer, on the first packet or at final state, so counts and event-time
     * bounds accumulate across packets.
     */
    protected StatLoggingPojo outputStatistics;

    @Override
    public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
	PacketWriterMetaData pwMetaData = null;
	boolean writeEmptyPacketMeta = false;
	if (this.dataFlow != null) {
	    String message = null;
	    boolean writePacket = true;
	    DataSourceResultDataPacket dsrDataPacket = null;
	    LogRecord logRecord = null;
	    boolean useEmptyPacketMeta = false;
	    // Each packet type chooses the message text and whether it goes through the flow; unknown
	    // types are forwarded using their raw bytes.
	    if (dataPacket instanceof StringDataPacket) {
		StringDataPacket sdPacket = (StringDataPacket) dataPacket;
		message = sdPacket.getStringValue();
	    } else if (dataPacket instanceof DataSourceResultDataPacket) {
		dsrDataPacket = (DataSourceResultDataPacket) dataPacket;
		message = (String) dsrDataPacket.getDataSourceResult().getValue();
		// Data-source results must pass the replay check against the restored position before they
		// are forwarded.
		writePacket = this.canWriteData(dsrDataPacket.getDsRef(), dsrDataPacket.getDsMetaData());
	    } else if (dataPacket instanceof LogRecordDataPacket) {
		LogRecordDataPacket logRecordDataPacket = (LogRecordDataPacket) dataPacket;
		message = new String(dataPacket.getBytes());
		logRecord = logRecordDataPacket.getLogRecord();
		if (logRecord != null) {
		    // A log record is checked only by its own reference; a record without a reference is
		    // not checked and is forwarded.
		    writePacket = this.canWriteData(logRecord.getDataReference(), null);
		    if (writePacket) {
			useEmptyPacketMeta = USE_EMPTY_PACKET_META;
		    }
		}
	    } else if (dataPacket instanceof AdministrationDataPacket) {
		// Administration packets are never forwarded; they only move the position to their
		// reference and produce metadata below.
		AdministrationDataPacket adminPacket = (AdministrationDataPacket) dataPacket;
		message = "";
		writePacket = false;
		writeEmptyPacketMeta = true;
		// A packet without a reference sets the current position to null, which makes the metadata
		// fall back to EMPTY_PACKET_META.
		DataReference ref = adminPacket.getRef() == null ? null : DataReference.createInstanceFromKey(adminPacket.getRef().getKey());
		this.currentPacketSourceRef = ref;
	    } else {
		message = new String(dataPacket.getBytes());
	    }
	    // Log records keep the record itself in the message; every other type becomes a plain
	    // DataMessage.
	    DataMessage dataMessage = logRecord != null ? new LogRecordDataMessage(logRecord) : new DataMessage();
	    dataMessage.setMessage(message);

	    if (WRITE_DATA_FLOW_STATISTICS) {
		this.initOutputStatisticObject();
	    }

	    if (writePacket) {
		try {
		    if (WRITE_DATA_FLOW_STATISTICS) {
			this.outputStatistics.setWritePacket(true);
		    }
		    ForwardedDataResponse forwardedDataResponse = null;
		    boolean forwardOk = false;
		    boolean fullForwardOk = true;
		    if ((dataMessage != null) && (this.dataFlow != null)) {
			// Event meta and context are created on demand if init did not create them, so apply
			// always receives both.
			if (this.dataFlowEventMeta == null) {
			    this.dataFlowRecordEventMeta = DataFlowUtil.createRecordDataFlowMeta(this.lbmId);
			    this.dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(this.lbmId, this.dataFlowRecordEventMeta);
			}
			if (this.dataFlowContext == null) {
			    this.dataFlowContext = DataFlowUtil.createDataFlowContext();
			}
			// A new event is built for each packet, but the meta objects inside it are shared by
			// all events.
			DataFlowEvent dataFlowEvent = DataFlowUtil.createDataFlowEvent(dataMessage, this.dataFlowEventMeta, this.dataFlowRecordEventMeta);
			DataFlowApplyRequest applyRequest = DataFlowUtil.createApplyRequest(dataFlowEvent, this.dataFlowContext);
			DataFlowApplyResponse applyResponse = this.dataFlow.apply(applyRequest);
			// A Finished apply counts as success, and so does a record the flow's filter dropped
			// (nothing is sent, the position moves past it). Any other status leaves forwardOk
			// false, and the writer closes itself below.
			if (applyResponse.getApplyStatus() == DataFlowApplyStatus.Finished || applyResponse.getApplyStatus() == DataFlowApplyStatus.Filtered) {
			    forwardOk = true;
			    // Check forwarding stats
			    if (this.sendersMultiInfo != null) {
				Collection<DataFlowDataForwardInfo> allInfos = this.sendersMultiInfo.getAllInfos();
				if (allInfos != null && !allInfos.isEmpty()) {
				    forwardOk = false;
				    for (DataFlowDataForwardInfo forwardInfo : allInfos) {
					if (forwardInfo.isOK()) {
					    forwardOk = true;
					} else {
					    fullForwardOk = false;
					}
				    }
				}
			    }
			}
		    }
		    // On success, a data-source result ends at the data source's own reference; on failure
		    // it ends at the result's reference and the writer closes, after which every later
		    // call returns null.
		    if (dsrDataPacket != null) {
			pwMetaData = new DataFlowPacketMetaData();
			DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();
			DataReference dsDataRef = dsrDataPacket.getDsRef();
			DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();
			if (dsMetaData != null) {
			    if (forwardOk) {
				dsMetaData.setEndRefKey(dsDataRef.getKey());
			    } else {
				dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
				this.close();
			    }
			}
			pwMetaData.setWriterKey(this.getWriterKey());
			pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
			pwMetaData.setTime(System.currentTimeMillis());
		    } else if (logRecord != null) {
			if (forwardOk) {
			    if (WRITE_DATA_FLOW_STATISTICS) {
				// Statistics count the record as soon as any forwarder accepted it, even when
				// others failed.
				this.outputStatistics.addToCount(1);
				this.outputStatistics.addToDataVolume(String.valueOf(logRecord.getOriginalData()).length());
				long recordDate = logRecord.getRecordDate();
				// -1 marks an unset bound. With record dates 1000 and then 900, the first record
				// sets min and max to 1000 and the second lowers only min to 900.
				if (this.outputStatistics.getMinEventTime() == -1 || this.outputStatistics.getMinEventTime() > recordDate) {
				    this.outputStatistics.setMinEventTime(recordDate);
				}
				if (this.outputStatistics.getMaxEventTime() == -1 || this.outputStatistics.getMaxEventTime() < recordDate) {
				    this.outputStatistics.setMaxEventTime(recordDate);
				}
			    }
			    // The position moves only when every forwarder succeeded, so a partial failure
			    // returns metadata that still holds the previous reference.
			    if (fullForwardOk) {
				this.currentPacketSourceRef = logRecord.getDataReference();
				if (WRITE_DATA_FLOW_STATISTICS && this.currentPacketSourceRef != null) {
				    this.outputStatistics.setLastRef(this.currentPacketSourceRef.getKey());
				}
			    }
			} else {
			    // A failed apply closes the writer, but metadata for the last good position is
			    // still returned below.
			    this.close();
			}
			// Falls back to the position restored by update when nothing has been forwarded since;
			// with neither present the shared empty metadata is used.
			pwMetaData = createDataFlowPacketMetaData(this.currentPacketSourceRef != null ? this.currentPacketSourceRef : this.lastPacketSourceRef);
			if (pwMetaData == null) {
			    pwMetaData = PacketWriterMetaData.EMPTY_PACKET_META;
			} else {
			    this.currentDataFlowMetaData = (DataFlowPacketMetaData) pwMetaData;
			}
		    }
		} catch (Exception e) {
		    // After an exception, a data-source packet ends at its result reference and closes the
		    // writer; a log record keeps the last good position and leaves the writer open.
		    log.error("Failed to forward data packet to data forwarder " + this.description, e);
		    if (dsrDataPacket != null) {
			pwMetaData = new DataFlowPacketMetaData();
			DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();
			DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();
			if (dsMetaData != null) {
			    dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
			}
			pwMetaData.setWriterKey(this.getWriterKey());
			pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
			pwMetaData.setTime(System.currentTimeMillis());
			this.close();
		    } else if (logRecord != null) {
			pwMetaData = createDataFlowPacketMetaData(this.currentPacketSourceRef != null ? this.currentPacketSourceRef : this.lastPacketSourceRef);
			if (pwMetaData == null) {
			    pwMetaData = PacketWriterMetaData.EMPTY_PACKET_META;
			}
		    }
		}
	    } else if (writeEmptyPacketMeta) {
		// Administration packets request parent meta, so a sender with no metadata of its own gets
		// one holding the packet's reference key.
		pwMetaData = createDataFlowPacketMetaData(this.currentPacketSourceRef, true);
		if (WRITE_DATA_FLOW_STATISTICS) {
		    if (this.currentPacketSourceRef != null) {
			this.outputStatistics.setLastRef(this.currentPacketSourceRef.getKey());
		    }
		}
		if (pwMetaData == null) {
		    pwMetaData = PacketWriterMetaData.EMPTY_PACKET_META;
		} else {
		    this.currentDataFlowMetaData = (DataFlowPacketMetaData) pwMetaData;
		}
	    } else if (this.currentDataFlowMetaData != null) {
		// Packets held back by the replay check repeat the last metadata rather than returning a
		// new position.
		pwMetaData = this.currentDataFlowMetaData;
	    }
	}
	return pwMetaData;
    }

    /**
     * Fills the statistics object once: log identity from the record meta's browsing manager, an
     * optional path and host, and forwarder and template identity from the builder, which must be
     * set.
     */
    private void initOutputStatisticObject() {
	if (this.outputStatistics == null) {
	    this.outputStatistics = new StatLoggingPojo();
	    if (this.dataFlowRecordEventMeta != null) {
		if (this.dataFlowRecordEventMeta != null && this.dataFlowRecordEventMeta.getLbm() != null) {
		    LogBrowsingManager lbm = this.dataFlowRecordEventMeta.getLbm();
		    this.outputStatistics.setLogId(lbm.getId());
		    this.outputStatistics.setLogName(lbm.getName());

		    LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbm.getId());
		    if (logInfo != null) {
			String pathToRoot = logInfo.getPathToRoot();
			if (pathToRoot != null) {
			    // An empty separator, the default, leaves the log path unset. With separator "/",
			    // a root path of "a,b,c" is stored as "a/b/c"; a separator of "," keeps the path
			    // as it is.
			    String pathSeparator = Configuration.getInstance().getPropertiesManager().getProperty("stats.path.separator", "");
			    if (StringUtil.isNotEmpty(pathSeparator)) {
				if (!",".equals(pathSeparator)) {
				    pathToRoot = pathToRoot.replace(",", pathSeparator);
				}
				this.outputStatistics.setLogPath(pathToRoot);
			    }
			}

			if (!HostsManager.isVirtualHostEnabled()) {
			    boolean statsHostEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("stats.host.enabled", true);
			    if (statsHostEnabled) {
				String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId());
				// A host of "localhost" is not recorded.
				if (host != null && !host.equals("localhost")) {
				    this.outputStatistics.setHost(host);
				}
			    }
			}
		    }
		}
	    }

	    ExtendedDataForwarder extendedDataForwarder = this.dataFlowBuilder.getExtendedDataForwarder();
	    if (extendedDataForwarder != null) {
		this.outputStatistics.setDataForwarderId(extendedDataForwarder.getId());
		this.outputStatistics.setDataForwarderName(extendedDataForwarder.getName());

		String templateId = extendedDataForwarder.getTemplateId();
		if (templateId != null) {
		    this.outputStatistics.setTemplateId(templateId);

		    // The template name comes from the forwarder registered under the template id, if one
		    // is found.
		    ExtendedDataForwarder parent = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(templateId);
		    if (parent != null) {
			this.outputStatistics.setTemplateName(parent.getName());
		    }
		}
	    }

	}
    }

    protected DataFlowPacketMetaData createDataFlowPacketMetaData(DataReference ref) {
	return createDataFlowPacketMetaData(ref, false);
    }

    /**
     * Returns null for a null reference. Otherwise it returns metadata that ends at the reference
     * and holds one sender entry per forward info. Each entry takes the sender's current meta,
     * then its restored original meta, then, only when useParentMeta is set, a new meta holding
     * the reference key; if none applies, the entry has null meta.
     */
    protected DataFlowPacketMetaData createDataFlowPacketMetaData(DataReference ref, boolean useParentMeta) {
	DataFlowPacketMetaData pwMetaData = new DataFlowPacketMetaData();
	DataSourceMetaData dsMetaData = new DataSourceMetaData();
	if (ref != null) {
	    dsMetaData.setEndRefKey(ref.getKey());
	    pwMetaData.setWriterKey(this.getWriterKey());
	    pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
	    pwMetaData.setTime(System.currentTimeMillis());
	    if (this.sendersMultiInfo != null) {
		Collection<DataFlowDataForwardInfo> allInfos = this.sendersMultiInfo.getAllInfos();
		if (allInfos != null) {
		    for (DataFlowDataForwardInfo info : allInfos) {
			String source = info.getSource();
			DataFlowDataForwardMeta meta = info.getMeta();
			if (meta == null) {
			    meta = info.getOrigMeta();
			}
			if (meta == null && useParentMeta) {
			    meta = new DataFlowDataForwardMeta();
			    meta.setData(ref.getKey());
			}
			DataFlowPacketSenderMetaData senderMeta = new DataFlowPacketSenderMetaData(source);
			senderMeta.setSenderMeta(meta);
			pwMetaData.addDataFlowPacketSenderMetaData(source, senderMeta);
		    }
		}
	    }
	} else {
	    pwMetaData = null;
	}
	return pwMetaData;
    }

    /**
     * Replay gate after a restore. While the gate is closed, a packet passes only if its reference
     * compares greater than the restored one, and that also reopens the gate for all later
     * packets. An equal reference gives 0 and is skipped, so the last saved record is not sent
     * again. A packet with a null reference passes without reopening the gate. A missing restored
     * reference or metadata reopens it at once.
     */
    protected boolean canWriteData(DataReference dataRef, DataSourceMetaData metaData) {
	boolean writeDataPacket = true;
	if (this.canWriteDataPacket) {
	    writeDataPacket = true;
	} else {
	    boolean shouldCompareDataRefs = !this.dataRefsOk;
	    if (dataRef == null) {
		writeDataPacket = true;
	    } else if (shouldCompareDataRefs) {
		if (this.lastPacketSourceRef != null && this.lastPacketSourceMetaData != null) {
		    int compare = DataUtil.compareDataRefs(dataRef, metaData, this.lastPacketSourceRef, this.lastPacketSourceMetaData);
		    if (compare > 0) {
			writeDataPacket = true;
			this.dataRefsOk = true;
			this.canWriteDataPacket = true;
		    } else {
			writeDataPacket = false;
		    }
		} else {
		    writeDataPacket = true;
		    this.dataRefsOk = true;
		    this.canWriteDataPacket = true;
		}
	    }
	}
	return writeDataPacket;
    }

    @Override
    public void close() {
	if (this.dataFlow != null) {
	    try {
		this.dataFlow.close(new DataFlowComponentCloseRequest(this.dataFlowContext));
	    } catch (Exception e) {
		String summary = description;
		log.error("Failed to close data forwarder " + summary, e);
	    }
	    this.dataFlow = null;
	}
	if (this.dataFlowContext != null) {
	    this.dataFlowContext.close();
	}
    }

    @Override
    public String getType() {
	return DATA_FORWARDER_PACKET_WRITER_TYPE;
    }

    @Override
    public PacketWriterMetaData update(WriterInfo info) throws Exception {
	PacketWriterMetaData writerMetaData = null;
	if (dataFlow != null) {
	    HashMap writersMetaData = info != null ? info.getWritersMetaData() : null;
	    writerMetaData = writersMetaData != null ? (PacketWriterMetaData) writersMetaData.get(this.getWriterKey()) : null;
	    if (writerMetaData != null) {
		if (writerMetaData instanceof DataFlowPacketMetaData) {
		    this.currentDataFlowMetaData = (DataFlowPacketMetaData) writerMetaData;
		    if (this.sendersMultiInfo != null) {
			Collection<DataFlowDataForwardInfo> allInfos = this.sendersMultiInfo.getAllInfos();
			if (allInfos != null) {
			    for (DataFlowDataForwardInfo dataForwardInfo : allInfos) {
				// A sender that already holds an original meta keeps it, so only the first restore
				// is applied.
				if (dataForwardInfo.getOrigMeta() != null) {
				    continue;
				}
				// The saved sender meta becomes the original meta, which
				// createDataFlowPacketMetaData reports until the flow supplies fresh meta.
				DataFlowPacketSenderMetaData dataFlowSenderMeta = this.currentDataFlowMetaData.getDataFlowPacketSenderMetaData(dataForwardInfo.getSource());
				if (dataFlowSenderMeta != null) {
				    Serializable senderMeta = dataFlowSenderMeta.getSenderMeta();
				    if (senderMeta instanceof DataFlowDataForwardMeta) {
					dataForwardInfo.setOrigMeta((DataFlowDataForwardMeta) senderMeta);
				    }
				}
			    }
			}
		    }
		}
		AdapterMetaData packetSourceMetaData = ((ZalmeRioCollectionMetaData) writerMetaData.getPacketSourceMetaData());
		if (packetSourceMetaData instanceof ZalmeRioCollectionMetaData) {
		    ZalmeRioCollectionMetaData metaData = (ZalmeRioCollectionMetaData) packetSourceMetaData;
		    DataSourceMetaData dsMetaData = metaData.getMeta();
		    if (dsMetaData != null) {
			String refKey = dsMetaData.getEndRefKey();
			if (refKey != null) {
			    // A usable end reference becomes the restored position and closes the replay gate
			    // until canWriteData sees a later reference.
			    DataReference dataRef = DataReference.createInstanceFromKey(refKey);
			    if (dataRef != null) {
				this.lastPacketSourceRef = dataRef;
				this.lastPacketSourceMetaData = dsMetaData;
				this.dataRefsOk = false;
				this.canWriteDataPacket = false;
			    }
			}
		    }
		}
	    }
	} else {
	    writerMetaData = new DataFlowPacketMetaData();
	}
	return writerMetaData;
    }

    @Override
    public LocationInfoWrapper getLocationInfoWrapper() {
	return null;
    }

    /**
     * Creates the multi-info only once, with one entry per wrapper id, and republishes it into the
     * context sandbox under "dataForwardMultiInfo" on every call.
     */
    protected void updateSendersMultiInfo(WriterInfo info) {
	if (this.sendersMultiInfo == null) {
	    this.sendersMultiInfo = new DataFlowDataForwardMultiInfo();
	    if (this.dataForwarderWrappers != null) {
		for (DataForwarderWrapper dataForwarderWrapper : this.dataForwarderWrappers) {
		    String id = dataForwarderWrapper.getId();
		    DataFlowDataForwardInfo senderMetaInfo = new DataFlowDataForwardInfo(id);
		    this.sendersMultiInfo.addInfo(id, senderMetaInfo);
		}
	    }
	}
	if (this.dataFlowContext != null) {
	    this.dataFlowContext.getSandBox().addData(SandBoxContextDataInfo.DEFAULT, "dataForwardMultiInfo", this.sendersMultiInfo);
	}
    }

    @Override
    public PacketWriterStatus init(WriterInfo info) {
	PacketWriterStatus initResult = new PacketWriterStatus(this.getWriterKey());
	initResult.setTolerateFailure(true);
	// A flow already supplied through setDataFlow makes init skip building.
	if (this.dataFlow == null && this.dataFlowBuilder != null) {
	    if (this.dataFlowContext == null) {
		this.dataFlowContext = DataFlowUtil.createDataFlowContext();
	    }
	    this.updateSendersMultiInfo(info);
	    dataFlowBuilder.setContext(this.dataFlowContext);
	    this.dataFlow = this.dataFlowBuilder.build();
	}
	if (this.dataFlow == null) {
	    initResult.setStatus(2);
	    initResult.addMessage("Failed to initialize data forwarder wrapper");
	} else {
	    // The log id comes from the channel id and is later used for event meta, statistics and
	    // forwarder status.
	    this.lbmId = info.getChId();

	    if (this.dataFlowEventMeta == null) {
		this.dataFlowRecordEventMeta = DataFlowUtil.createRecordDataFlowMeta(this.lbmId);
		this.dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(this.lbmId, this.dataFlowRecordEventMeta);
	    }
	    if (this.dataFlowContext == null) {
		this.dataFlowContext = DataFlowUtil.createDataFlowContext();
	    }

	    if (this.dataFlowContext != null) { // Add data flow listener for error logging
		// Registers this writer to receive only error triggers from the flow.
		this.dataFlowContext.getTriggerContext()
			.addListener(new DataFlowAddListenerRequest(this, new DataFlowTriggerType[] { DataFlowTriggerType.Error }));
	    }
	}
	return initResult;
    }

    @Override
    public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
	if (info == null) {
	    return new PacketWriterStatus(this.getWriterKey());
	}
	PacketWriterStatus pwStatus = super.updateWritersMetaData(info);

	if (WRITE_DATA_FLOW_STATISTICS && info.getState() == 0 && this.sendersMultiInfo != null && this.dataForwarderWrappers != null) {
	    if (this.outputStatistics == null) {
		initOutputStatisticObject();

		// Expects saved metadata under the "dataflow" key, since it is used without a null check.
		DataFlowPacketMetaData meta = (DataFlowPacketMetaData) info.getWritersMetaData().get(DATAFLOW_WRITER_KEY);
		AdapterMetaData packetSourceMetaData = meta.getPacketSourceMetaData();
		if (packetSourceMetaData instanceof ZalmeRioCollectionMetaData) {
		    ZalmeRioCollectionMetaData xcMeta = (ZalmeRioCollectionMetaData) packetSourceMetaData;
		    if (xcMeta != null) {
			if (xcMeta.getMeta() != null) {
			    String endRefKey = xcMeta.getMeta().getEndRefKey();
			    if (endRefKey != null) {
				if (this.outputStatistics != null) {
				    this.outputStatistics.setLastRef(endRefKey);
				}
			    }
			}
		    }
		}
	    }

	    for (DataForwarderWrapper dataForwarderWrapper : this.dataForwarderWrappers) {
		String id = dataForwarderWrapper.getId();
		// Relies on the multi-info holding an entry for each wrapper id, as created by
		// updateSendersMultiInfo from the same list.
		DataFlowDataForwardInfo forwardInfo = this.sendersMultiInfo.getInfo(id);
		OutputStatLoggingPojo statLoggingPojo = forwardInfo.getStatLoggingPojo();
		if (statLoggingPojo != null) {
		    statLoggingPojo.setId(dataForwarderWrapper.getId());
		    if (statLoggingPojo.getState() == null) {
			statLoggingPojo.setState(forwardInfo.getState().name());
		    }
		    statLoggingPojo.setName(dataForwarderWrapper.getName());
		    statLoggingPojo.setProtocol(dataForwarderWrapper.getType());
		    // Shares are percentages of this writer's totals; a forwarder that sent 1 of 3 records
		    // gets 33.33.
		    double countPercentage = this.getPercentage(statLoggingPojo.getCount(), outputStatistics.getTotalCount());
		    statLoggingPojo.setCountPercent(countPercentage);
		    double dataVolumePercent = this.getPercentage(statLoggingPojo.getDataVolume(), outputStatistics.getTotalDataVolume());
		    statLoggingPojo.setDataVolumePercent(dataVolumePercent);

		    outputStatistics.addOutputPojo(statLoggingPojo);
		}

		DataFlowPacketMetaData meta = (DataFlowPacketMetaData) info.getWritersMetaData().get(DATAFLOW_WRITER_KEY);
		if (meta != null) {

		    DataFlowPacketSenderMetaData dataFlowPacketSenderMetaData = meta.getDataFlowSendersMetaData().get(forwardInfo.getSource());
		    if (dataFlowPacketSenderMetaData != null) {
			dataFlowPacketSenderMetaData.setStatusWrapper(new DataFlowPacketStatusWrapper(DataFlowPacketStatus.DONE));
		    }

		}

	    }

	    // ExtendedDataForwarderStatus
	    if (ExtendedDataForwarderStatusManager.isStatusEnabled()) {
		ExtendedDataForwarderStatusManager instance = ExtendedDataForwarderStatusManager.getInstance();
		// ERROR is reported if any forwarder is not OK, otherwise DONE; the non-final branch below
		// reports STREAMING in place of DONE.
		instance.updateStatusForForwarderForLog(this.dataFlowBuilder.getExtendedDataForwarder().getId(), lbmId, 
			isAnyStatusError(sendersMultiInfo) ? ForwardingStatus.ERROR : ForwardingStatus.DONE);
	    }

	    try {
		// The statistics go out as JSON through the context's logging at ERROR level; a failure
		// here is logged and does not change the returned status.
		if (this.outputStatistics.isWritePacket() ||
			WRITE_DATA_FLOW_STATISTICS_IF_EMPTY) {
		    String objectAsString = JSONUtil.stringify(this.outputStatistics);
		    DataFlowStat obj = new DataFlowStat(LoggingLevel.ERROR, lbmId, objectAsString);
		    this.dataFlowContext.getLoggingContext().stat(obj);
		}
	    } catch (Exception e) {
		log.error("failed to log statistics ");
	    }
	} else {
	    // update status
	    if (ExtendedDataForwarderStatusManager.isStatusEnabled()) {
		ExtendedDataForwarderStatusManager instance = ExtendedDataForwarderStatusManager.getInstance();
		instance.updateStatusForForwarderForLog(this.dataFlowBuilder.getExtendedDataForwarder().getId(), lbmId, 
			isAnyStatusError(sendersMultiInfo) ? ForwardingStatus.ERROR : ForwardingStatus.STREAMING);
	    }

	}
	return pwStatus;
    }

    /**
     * True when at least one forwarder is not OK; an empty collection matches all and gives false.
     */
    private boolean isAnyStatusError(DataFlowDataForwardMultiInfo sendersMultiInfo) {
	return !sendersMultiInfo.getAllInfos().stream()
		.allMatch(DataFlowDataForwardInfo::isOK);
    }

    /**
     * Returns 0 when either value is zero, which also avoids dividing by zero. Otherwise the
     * result is rounded half-up to two places: 2 of 3 gives 66.666… and becomes 66.67.
     */
    private double getPercentage(long part, long total) {
	if (part == 0 || total == 0) {
	    return 0;
	}
	double val = 100 * (double) part / (double) total;
	BigDecimal bd = new BigDecimal(val).setScale(2, RoundingMode.HALF_UP);
	return bd.doubleValue();
    }

    @Override
    public String getWriterInfoKey() {
	return null;
    }

    @Override
    public void initFromInfoKey(String key) {

    }

    /**
     * The fixed key under which update and updateWritersMetaData look up this writer's saved
     * metadata.
     */
    @Override
    public String getWriterKey() {
	return DATAFLOW_WRITER_KEY;
    }

    /**
     * Builds the type name plus ":" and the wrapper id, for example
     * "DataForwarderPacketWriter:fw1"; a null wrapper or id yields only the type name.
     */
    public String getWriterKey(DataForwarderWrapper dataForwarderWrapper) {
	String key = this.getType();
	if (dataForwarderWrapper != null) {
	    if (dataForwarderWrapper.getId() != null) {
		key += (":" + dataForwarderWrapper.getId());
	    }
	}
	return key;
    }

    @Override
    public LocationInfo getLocationInfo() {
	return null;
    }

    @Override
    public boolean commit() throws Exception {
	return false;
    }

    public DataFlow getDataFlow() {
	return dataFlow;
    }

    /**
     * Setting a flow here before init makes init skip building from the builder.
     */
    public void setDataFlow(DataFlow dataFlow) {
	this.dataFlow = dataFlow;
    }

    public List<DataForwarderWrapper> getDataForwarderWrappers() {
	return dataForwarderWrappers;
    }

    public void setDataForwarderWrappers(List<DataForwarderWrapper> dataForwarderWrappers) {
	this.dataForwarderWrappers = dataForwarderWrappers;
    }

    public DataFlowContext getDataFlowContext() {
	return dataFlowContext;
    }

    /**
     * A context set before init is reused by init and passed to the builder.
     */
    public void setDataFlowContext(DataFlowContext dataFlowContext) {
	this.dataFlowContext = dataFlowContext;
    }

    public DataFlowBuilder getDataFlowBuilder() {
	return dataFlowBuilder;
    }

    public void setDataFlowBuilder(DataFlowBuilder dataFlowBuilder) {
	this.dataFlowBuilder = dataFlowBuilder;
    }

    /**
     * Called by the flow for the error triggers registered in init.
     */
    public void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException {
	triggerEvent.getSource();
    }

}
