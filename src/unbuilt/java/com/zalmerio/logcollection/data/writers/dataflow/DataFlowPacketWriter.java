/*
 * Forwards collected data packets through a data flow and gives back metadata that records how far
 * forwarding got, so collection can resume from that point. init builds the flow from the builder,
 * after it shares a per-sender info map with the flow through the context sandbox, and registers
 * this writer as a listener for Error triggers. update restores the last saved end reference and
 * holds back writing until packets get past it. writePacket turns each packet into a DataMessage,
 * applies the flow, judges success from the per-sender infos, and returns metadata that holds the
 * end reference key. updateWritersMetaData turns the counts gathered so far into per-sender
 * percentages and logs them as JSON, and close shuts down the flow and the context.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.util.DataUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Is both the packet writer and a data flow listener. Its fields carry state from one call to the
 * next: resume references restored by update, statistics built up by writePacket, and the sender
 * info map that the built flow also reads.
 */
public class DataFlowPacketWriter extends PacketWriter implements DataFlowListener {
	
	
	/**
	 * Returned by getType and used as the prefix in getWriterKey(wrapper). It is not the
	 * "dataflow" key under which metadata is stored and looked up.
	 */
	public static final String DATA_FORWARDER_PACKET_WRITER_TYPE = "DataForwarderPacketWriter";
	/**
	 * Read once when the class loads, with a default of true. It only takes effect for log-record
	 * packets that pass canWriteData.
	 */
	protected static boolean USE_EMPTY_PACKET_META = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.useEmptyPacketMeta",true);
	/**
	 * Non-final, defaulting to true. It controls creating outputStatistics, updating it in
	 * writePacket, and logging it in updateWritersMetaData.
	 */
	public static boolean WRITE_DATA_FLOW_STATISTICS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataForwarderPacketWriter.writeDataFlowStatistics",true);
	
	/**
	 * updateSendersMultiInfo creates one DataFlowDataForwardInfo per wrapper id. The statistics
	 * pass later looks each wrapper up by that id and reads its name and type.
	 */
	protected List<DataForwarderWrapper> dataForwarderWrappers;
	protected DataFlowBuilder dataFlowBuilder;
	protected DataFlow dataFlow;
	
	
	/**
	 * Both event metas are built from lbmId. They are created in init, or lazily in writePacket if
	 * they are still null.
	 */
	protected JSONObject dataFlowEventMeta;
	protected RecordDataFlowEventMeta dataFlowRecordEventMeta = null;
	
	protected DataFlowContext dataFlowContext;
	
	/**
	 * Shared with the flow through the sandbox under "dataForwardMultiInfo". After each apply, the
	 * writer reads the isOK result of every info, and it copies the infos' metas into the returned
	 * metadata.
	 */
	protected DataFlowDataForwardMultiInfo sendersMultiInfo = null;
	
	/**
	 * Moves forward only when every sender accepted a log record. It is preferred over
	 * lastPacketSourceRef when resume metadata is built.
	 */
	protected DataReference currentPacketSourceRef = null;
	protected DataFlowPacketMetaData currentDataFlowMetaData = null;
	
	/**
	 * Restored by update from saved metadata. It is the fallback resume reference and the point
	 * that incoming packets must pass before writing restarts.
	 */
	protected DataReference lastPacketSourceRef = null;
	protected DataSourceMetaData lastPacketSourceMetaData = null;
	
	/**
	 * These two flags are set together. update sets both to false when it restores a reference,
	 * and canWriteData sets both back to true once a packet gets past that reference.
	 */
	protected boolean dataRefsOk = true;
	protected boolean canWriteDataPacket = true;
	
	protected String lbmId;
	protected String description = null;
	
	/**
	 * Created on the first writable packet when statistics are on, then added to on every later
	 * success.
	 */
	protected StatLoggingPojo outputStatistics;
	
	
	/**
	 * Returns null when no flow is set, so a writer that was closed or never built forwards
	 * nothing. The packet type decides the message text, whether the packet is gated by
	 * canWriteData, and what kind of metadata comes back.
	 */
	@Override
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		if(dataFlow!=null){
			String message = null;
			boolean writePacket = true;
			DataSourceResultDataPacket dsrDataPacket = null;
			
			LogRecord logRecord = null;
			
			boolean useEmptyPacketMeta = false;
			
			// Plain string packets skip the resume gate and, past forwarding, return null.
			if(dataPacket instanceof StringDataPacket){
				message = ((StringDataPacket)dataPacket).getStringValue();
			}
			else if(dataPacket instanceof DataSourceResultDataPacket ){
				dsrDataPacket = (DataSourceResultDataPacket) dataPacket;
				message = (String) dsrDataPacket.getDataSourceResult().getValue();
				
				writePacket = canWriteData(dsrDataPacket.getDsRef(),dsrDataPacket.getDsMetaData());
				
			}
			else if(dataPacket instanceof LogRecordDataPacket){
				LogRecordDataPacket logRecordDataPacket = (LogRecordDataPacket) dataPacket;
				message = new String(dataPacket.getBytes());
				
				logRecord = logRecordDataPacket.getLogRecord();
				
				if(logRecord!=null){
					writePacket = canWriteData(logRecord.getDataReference(),null);
					if(writePacket){
						useEmptyPacketMeta = USE_EMPTY_PACKET_META;
					}
				}
			}
			else{
				// The byte-to-String conversion here uses the platform default charset.
				message = new String(dataPacket.getBytes());
			}
			
			// For log records the message also carries the record itself.
			DataMessage dataMessage = logRecord!=null? new LogRecordDataMessage(logRecord): new DataMessage();
			dataMessage.setMessage(message);
			
			if(writePacket){
				try {
					
					if(WRITE_DATA_FLOW_STATISTICS){
						// Built once. Log id and name come from the lbm on the record event meta
						// that init created, and the forwarder id and name come from the builder's
						// extended forwarder.
						if(outputStatistics==null){
							outputStatistics = new StatLoggingPojo();
							if(dataFlowRecordEventMeta!=null && dataFlowRecordEventMeta.getLbm()!=null){
								LogBrowsingManager lbm = dataFlowRecordEventMeta.getLbm();
								outputStatistics.setLogId(lbm.getId());
								outputStatistics.setLogName(lbm.getName());
								LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbm.getId());
								if(logInfo!=null){
									String pathToRoot = logInfo.getPathToRoot();
									if(pathToRoot!=null){
										// The log path is recorded only when
										// "stats.path.separator" is non-empty. Commas in the path
										// are replaced by that separator, so with "/" the path
										// "a,b,c" becomes "a/b/c".
										String pathSeparator = Configuration.getInstance().getPropertiesManager().getProperty("stats.path.separator","");
										if(StringUtil.isNotEmpty(pathSeparator)){
											
											if(!",".equals(pathSeparator)){
												pathToRoot = pathToRoot.replace(",",pathSeparator);
											}
											outputStatistics.setLogPath(pathToRoot);
										}
									}
									
									// The host is recorded only when virtual hosts are off and
									// "stats.host.enabled" is true (default true). A cached host
									// of "localhost" is left out.
									if(!HostsManager.isVirtualHostEnabled() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("stats.host.enabled", true)){
										String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId());
										if(host!=null && !host.equals("localhost")){
											outputStatistics.setHost(host);
										}
									}
									
								}
								
							}
							
							ExtendedDataForwarder extendedDataForwarder = dataFlowBuilder.getExtendedDataForwarder();
							if(extendedDataForwarder!=null){
								outputStatistics.setDataForwarderId(extendedDataForwarder.getId());
								outputStatistics.setDataForwarderName(extendedDataForwarder.getName());
							}
						}
					}
					
					ForwardedDataResponse forwardedDataResponse = null;
					

					// forwardOk means at least one sender took the record, and fullForwardOk means
					// none failed. If the status is not Finished, forwardOk stays false. With
					// three senders and one failure, forwardOk is true and fullForwardOk is false,
					// so the record is counted but the resume reference does not move.
					boolean forwardOk = false;
					boolean fullForwardOk = true;
					
					if(dataMessage!=null && dataFlow!=null){
						// Rebuilt here if init left the metas unset, so the event always has meta
						// to attach.
						if(dataFlowEventMeta==null){
							dataFlowRecordEventMeta = DataFlowUtil.createRecordDataFlowMeta(lbmId);
							dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(lbmId,dataFlowRecordEventMeta);
						}
						if(dataFlowContext==null){
							dataFlowContext = DataFlowUtil.createDataFlowContext();
						}
						DataFlowEvent dataFlowEvent = DataFlowUtil.createDataFlowEvent(dataMessage,dataFlowEventMeta,dataFlowRecordEventMeta);
						DataFlowApplyRequest applyRequest = DataFlowUtil.createApplyRequest(dataFlowEvent,dataFlowContext);
						
						// Any exception from apply or from the steps below goes to the catch
						// block, which still returns resume metadata.
						DataFlowApplyResponse applyResponse = dataFlow.apply(applyRequest);
						
						if(applyResponse.getApplyStatus()==DataFlowApplyStatus.Finished){
							forwardOk = true;
							
							// succeeds if any sender succeeded; full success only if all did
							if(sendersMultiInfo!=null){
								Collection<DataFlowDataForwardInfo> allInfos = sendersMultiInfo.getAllInfos();
								if(allInfos!=null && !allInfos.isEmpty()){
									forwardOk = false;
									for(DataFlowDataForwardInfo forwardInfo: allInfos){
										if(forwardInfo.isOK()){
											forwardOk = true;
										}
										else{
											fullForwardOk = false;
										}
									}
								}
							}
						}
						
					}
					
					// On success the end key is the data-source ref. On failure it is the packet's
					// own result ref, and the writer closes, which nulls dataFlow so later calls
					// return null.
					if(dsrDataPacket!=null) {
						DataFlowPacketMetaData pwMetaData = new DataFlowPacketMetaData(); 
						DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();
						DataReference dsDataRef = dsrDataPacket.getDsRef();
						
						DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();
						if(dsMetaData!=null){
							if(forwardOk){
								dsMetaData.setEndRefKey(dsDataRef.getKey());
							}
							else{
								dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
								close();
							}
							
						}
						
						pwMetaData.setWriterKey(getWriterKey());
						pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
						pwMetaData.setTime(System.currentTimeMillis());
						
						return pwMetaData;
					}
					else if( logRecord == null){
						return null;
					}
					else {

						if(forwardOk) {
							// A record date of -1 marks an unset min or max. The first record at
							// time 500 sets both to 500, and a later record at 300 lowers only the
							// min.
							if(WRITE_DATA_FLOW_STATISTICS){
								outputStatistics.addToCount(1);
								outputStatistics.addToDataVolume(String.valueOf(logRecord.getOriginalData()).length());
								
								long recordDate = logRecord.getRecordDate();
								if(outputStatistics.getMinEventTime()==-1 || outputStatistics.getMinEventTime()>recordDate) {
									outputStatistics.setMinEventTime(recordDate);
								}
								if(outputStatistics.getMaxEventTime()==-1 || outputStatistics.getMaxEventTime()<recordDate) {
									outputStatistics.setMaxEventTime(recordDate);
								}
							}
							// Only full success moves the resume point, so a restart picks up
							// after the last record that every sender accepted.
							if(fullForwardOk) {
								currentPacketSourceRef = logRecord.getDataReference();
								if(WRITE_DATA_FLOW_STATISTICS && currentPacketSourceRef!=null){
									outputStatistics.setLastRef(currentPacketSourceRef.getKey());
								}
							}
							
						}
						else {
							// A failed forward closes the flow, and every later writePacket call
							// returns null.
							close();
							
						}
						
						// A null reference, meaning nothing written or restored yet, gives
						// EMPTY_PACKET_META. Otherwise the result is cached so packets that are
						// skipped can return it.
						DataFlowPacketMetaData dataFlowPacketMetaData = createDataFlowPacketMetaData(currentPacketSourceRef!=null?currentPacketSourceRef:lastPacketSourceRef);
						if(dataFlowPacketMetaData==null){
							return PacketWriterMetaData.EMPTY_PACKET_META;
						}
						else{
							currentDataFlowMetaData = dataFlowPacketMetaData;
						}
						
						
						return dataFlowPacketMetaData ;
					}
					
				} catch (Exception e) {
					log.error("Failed to forward data packet to data forwarder "+description,e);
					
					// A data-source packet that throws ends at its own result ref and closes the
					// writer, just like a forward that does not succeed.
					if(dsrDataPacket!=null){
						DataFlowPacketMetaData pwMetaData = new DataFlowPacketMetaData(); 
						DataReference dataPacketDataRef = dsrDataPacket.getDataSourceResult().getDataReference();
						DataSourceMetaData dsMetaData = dsrDataPacket.getDsMetaData();
						if(dsMetaData!=null){
							dsMetaData.setEndRefKey(dataPacketDataRef.getKey());
						}
						pwMetaData.setWriterKey(getWriterKey());
						pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
						pwMetaData.setTime(System.currentTimeMillis());
						
						close();
						
						return pwMetaData;
					}
					else if (logRecord!=null){
						
						DataFlowPacketMetaData dataFlowPacketMetaData = createDataFlowPacketMetaData(currentPacketSourceRef!=null?currentPacketSourceRef:lastPacketSourceRef);
						if(dataFlowPacketMetaData==null){
							return PacketWriterMetaData.EMPTY_PACKET_META;
						}
												
						return dataFlowPacketMetaData;
					}
					return null;
				}
			}
			else {
				// A packet held back by canWriteData returns the last metadata produced, so the
				// saved position is not lost. With no earlier metadata the result is null.
				if(currentDataFlowMetaData!=null){
					return currentDataFlowMetaData;
				}
			}
		}

		return null;
	}
	
	/**
	 * The metadata holds only the end ref key and, for each sender source, that sender's meta,
	 * falling back to its original meta when it has none. update later reads these back into
	 * origMeta. A null ref gives null.
	 */
	protected DataFlowPacketMetaData createDataFlowPacketMetaData(DataReference ref){
		DataFlowPacketMetaData pwMetaData = new DataFlowPacketMetaData(); 
		
		DataSourceMetaData dsMetaData = new DataSourceMetaData();
		
		if(ref!=null){
			dsMetaData.setEndRefKey(ref.getKey());
			pwMetaData.setWriterKey(getWriterKey());
			pwMetaData.setPacketSourceMetaData(new ZalmeRioCollectionMetaData(dsMetaData));
			pwMetaData.setTime(System.currentTimeMillis());
			if(sendersMultiInfo!=null){
				Collection<DataFlowDataForwardInfo> allInfos = sendersMultiInfo.getAllInfos();
				if(allInfos!=null){
					for(DataFlowDataForwardInfo info: allInfos){
						String source = info.getSource();
						
						DataFlowDataForwardMeta meta = info.getMeta();
						if(meta==null){
							meta = info.getOrigMeta();
						}
						
						DataFlowPacketSenderMetaData senderMeta = new DataFlowPacketSenderMetaData(source);
						senderMeta.setSenderMeta(meta);
						
						pwMetaData.addDataFlowPacketSenderMetaData(source, senderMeta);
					}
				}
			}
			return pwMetaData;
		}
		return null;
	}
	
	/**
	 * Once the gate is open this returns true at once until the next update closes it. A packet
	 * with no reference passes without opening the gate. A restored reference with no source
	 * metadata opens the gate right away. Otherwise only a positive result from
	 * DataUtil.compareDataRefs, comparing the packet against the restored reference, opens it, and
	 * any other result skips the packet.
	 */
	protected boolean canWriteData(DataReference dataRef, DataSourceMetaData metaData){
		if (canWriteDataPacket) {
			return true;
		}
		
		boolean shouldCompareDataRefs = !dataRefsOk;
		
		if(dataRef == null) {
			return true;
		}
		
		if(shouldCompareDataRefs) {
			if(lastPacketSourceRef == null || lastPacketSourceMetaData == null) {
				// the metaData is empty, no need to compare
				dataRefsOk = true;
				canWriteDataPacket = true;
				return true;
			}
			
			int compare = DataUtil.compareDataRefs(dataRef, metaData, lastPacketSourceRef, lastPacketSourceMetaData);
			if(compare>0){
				dataRefsOk = true;
				canWriteDataPacket = true;
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	public void close() {
		if(dataFlow != null){
			try {
				dataFlow.close(new DataFlowComponentCloseRequest());
			} catch (Exception e) {
				
				String summary = description;
				log.error("Failed to close data forwarder "+summary,e);
			}
			dataFlow = null;
		}
		if(dataFlowContext!=null){
			dataFlowContext.close();
		}
	}

	@Override
	public String getType() {
		return DATA_FORWARDER_PACKET_WRITER_TYPE;
	}

	@Override
	public PacketWriterMetaData update(WriterInfo info) throws Exception {
		PacketWriterMetaData writerMetaData = null;
		if(dataFlow!=null){
			
			HashMap writersMetaData = info!=null?info.getWritersMetaData():null;
			
			writerMetaData = writersMetaData!=null?(PacketWriterMetaData) writersMetaData.get(getWriterKey()):null;
			
			if(writerMetaData != null){
				
				if(writerMetaData instanceof DataFlowPacketMetaData) {
					currentDataFlowMetaData = (DataFlowPacketMetaData) writerMetaData;
					// Only infos that have no original meta yet receive the saved sender meta, so
					// values already restored are not overwritten.
					if(sendersMultiInfo!=null){
						Collection<DataFlowDataForwardInfo> allInfos = sendersMultiInfo.getAllInfos();
						if(allInfos!=null){
							for(DataFlowDataForwardInfo dataForwardInfo: allInfos){
								if(dataForwardInfo.getOrigMeta()!=null) {
									continue;
								}
	
								DataFlowPacketSenderMetaData dataFlowSenderMeta = currentDataFlowMetaData.getDataFlowPacketSenderMetaData(dataForwardInfo.getSource());
								if(dataFlowSenderMeta!=null){
									Serializable senderMeta = dataFlowSenderMeta.getSenderMeta();
									if(senderMeta instanceof DataFlowDataForwardMeta ){
										dataForwardInfo.setOrigMeta((DataFlowDataForwardMeta) senderMeta);
									}
								}
							}
						}
					}
				}
				
				// A saved end ref key that parses to a DataReference becomes the resume point and
				// closes the write gate until a packet passes it.
				AdapterMetaData packetSourceMetaData = (ZalmeRioCollectionMetaData) writerMetaData.getPacketSourceMetaData();
				if(packetSourceMetaData instanceof ZalmeRioCollectionMetaData){
					ZalmeRioCollectionMetaData metaData = (ZalmeRioCollectionMetaData) packetSourceMetaData;
					DataSourceMetaData dsMetaData  = metaData.getMeta();
					if(dsMetaData!=null){
						String refKey = dsMetaData.getEndRefKey();
						if(refKey!=null){
							DataReference dataRef = DataReference.createInstanceFromKey(refKey);
							if(dataRef!=null){
								lastPacketSourceRef = dataRef;
								lastPacketSourceMetaData = dsMetaData;
								dataRefsOk = false;
								canWriteDataPacket = false;
							}
						}
					}
				}
			}
		}
		else{
			writerMetaData = new DataFlowPacketMetaData();
		}
		return writerMetaData;
	}
	
	@Override
	public LocationInfoWrapper getLocationInfoWrapper() {
		return null;
	}
	
	/**
	 * The info map is built once, with one entry per wrapper id. It is published into the sandbox
	 * on every call so the flow can reach it.
	 */
	protected void updateSendersMultiInfo(WriterInfo info){
		if(sendersMultiInfo==null){
			sendersMultiInfo = new DataFlowDataForwardMultiInfo();
			if(dataForwarderWrappers!=null){
				for(DataForwarderWrapper dataForwarderWrapper: dataForwarderWrappers){
					String id = dataForwarderWrapper.getId();
					DataFlowDataForwardInfo senderMetaInfo = new DataFlowDataForwardInfo(id);
					sendersMultiInfo.addInfo(id, senderMetaInfo);
				}
			}
			
		}
		if(dataFlowContext!=null){
			dataFlowContext.getSandBox().addData(SandBoxContextDataInfo.DEFAULT, "dataForwardMultiInfo",sendersMultiInfo);
		}

	}

	@Override
	public PacketWriterStatus init(WriterInfo info) {
		PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
		initResult.setTolerateFailure(true);
		
		if(dataFlow==null){
			if(dataFlowBuilder!=null){
				
				if(dataFlowContext==null){
					dataFlowContext = DataFlowUtil.createDataFlowContext();
				}
				updateSendersMultiInfo(info);
				dataFlowBuilder.setContext(dataFlowContext);
				dataFlow = dataFlowBuilder.build();
				
			}
		}
		
		if(dataFlow==null){
			initResult.setStatus(2);
			initResult.addMessage("Failed to initialize data forwarder wrapper");
		}
		else{
			lbmId = info.getChId();
			if(dataFlowEventMeta==null){
				dataFlowRecordEventMeta = DataFlowUtil.createRecordDataFlowMeta(lbmId);
				dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(lbmId,dataFlowRecordEventMeta);
			}
			if(dataFlowContext==null){
				dataFlowContext = DataFlowUtil.createDataFlowContext();
			}
			
			if(dataFlowContext!=null){
				dataFlowContext.getTriggerContext().addListener(new DataFlowAddListenerRequest(this,new DataFlowTriggerType[]{DataFlowTriggerType.Error}));
			}
			
		}
		
		return initResult;
	}
	

	@Override
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		if(info==null){
			return new PacketWriterStatus(getWriterKey());
		}
		
		PacketWriterStatus pwStatus = super.updateWritersMetaData(info);
		
		if(WRITE_DATA_FLOW_STATISTICS){
			if(info.getState()== 0){
				if(sendersMultiInfo!=null && this.dataForwarderWrappers!=null){
					
					for(DataForwarderWrapper dataForwarderWrapper: dataForwarderWrappers){
						String id = dataForwarderWrapper.getId();
						DataFlowDataForwardInfo info1 = sendersMultiInfo.getInfo(id);
						
						OutputStatLoggingPojo statLoggingPojo = info1.getStatLoggingPojo();
						if(statLoggingPojo!=null){
							
							statLoggingPojo.setId(dataForwarderWrapper.getId());
							statLoggingPojo.setName(dataForwarderWrapper.getName());
							statLoggingPojo.setProtocol(dataForwarderWrapper.getType());
							
							// Percent of all output for this sender, rounded to 2 places. For
							// example, 3 out of 8 gives 37.5, and 1 out of 3 gives 33.33. A total
							// of zero gives 0.
							double val = outputStatistics.getTotalCount()==0 ? 0 : 100.0 * statLoggingPojo.getCount()/outputStatistics.getTotalCount();
							BigDecimal countPercentage = new BigDecimal(val).setScale(2, RoundingMode.HALF_UP);

							statLoggingPojo.setCountPercent(countPercentage.doubleValue());	
							
							double dataVolumePercentDouble = outputStatistics.getTotalDataVolume()==0 ? 0 : 100.0 * statLoggingPojo.getDataVolume()/outputStatistics.getTotalDataVolume();
							BigDecimal dataVolumePercent = new BigDecimal(dataVolumePercentDouble).setScale(2, RoundingMode.HALF_UP);
							statLoggingPojo.setDataVolumePercent(dataVolumePercent.doubleValue());	
							
							outputStatistics.addOutputPojo(statLoggingPojo);
						}
					}
					
					try {
						// The statistics are serialised with Jackson and sent to the logging
						// context as a DataFlowStat at ERROR level, tagged with lbmId. A failure
						// here is only logged.
						ObjectMapper objectMapper = new ObjectMapper();
						String objectAsString = objectMapper.writeValueAsString(outputStatistics);
						
						
						DataFlowStat obj = new DataFlowStat(LoggingLevel.ERROR,lbmId,objectAsString);
						dataFlowContext.getLoggingContext().stat(obj);
						
					} catch (Exception e) {
						log.error("failed to log statistics ");
					}
				}
					
				
			}
		}
		
		return pwStatus;
	}

	@Override
	public String getWriterInfoKey() {
		return null;
	}

	@Override
	public void initFromInfoKey(String key) {
		
	}

	@Override
	public String getWriterKey() {
		return "dataflow";
	}
	
	/**
	 * Combines the type with the wrapper id, so id "fw1" gives "DataForwarderPacketWriter:fw1". A
	 * null wrapper or id gives the type alone.
	 */
	public String getWriterKey(DataForwarderWrapper dataForwarderWrapper) {
		String key = getType();
		if(dataForwarderWrapper!=null && dataForwarderWrapper.getId()!=null){
			key = key + ":"+dataForwarderWrapper.getId();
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
	 * A flow set here makes init skip building, though init still sets up the metas and the
	 * listener.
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

	public void setDataFlowContext(DataFlowContext dataFlowContext) {
		this.dataFlowContext = dataFlowContext;
	}

	public DataFlowBuilder getDataFlowBuilder() {
		return dataFlowBuilder;
	}

	/**
	 * Must be set before init for a flow to be built, and writePacket reads the forwarder from it
	 * for statistics.
	 */
	public void setDataFlowBuilder(DataFlowBuilder dataFlowBuilder) {
		this.dataFlowBuilder = dataFlowBuilder;
	}

	/**
	 * Called for the Error triggers registered in init. It only reads the event's source.
	 */
	@Override
	public void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException {
		triggerEvent.getSource();
	}
}
