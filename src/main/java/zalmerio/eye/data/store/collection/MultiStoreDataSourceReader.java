/*
 * Merges the packets of several per-source-key store readers into one ordered stream and packs
 * them into wrappers for the caller. initCollection splits a multi-file data source by source key
 * and gives each key its own StoreDataSourceReader with a cloned request, summing their size
 * deltas into this reader's state. getNextPacket keeps a priority queue of CompIterator lookahead
 * iterators ordered by comp, returns the lowest packet and refills from a sub reader when its
 * packets run out. nextWrapper drives that loop, tracking progress from per-key sizes and stopping
 * on cancel, errors or when all data is read.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSource;
import com.zalmerio.logcollection.data.DataPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLinearDataSource;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;

public class MultiStoreDataSourceReader extends StoreDataSourceReader {
	
	// Reader per source key
	protected HashMap<String, StoreDataSourceReader> readers = new HashMap<String, StoreDataSourceReader>();
	
	// Source key that can return more data
	protected HashSet<String> availableReaders = new HashSet<String>();
	// Packet iterators ordered by the comparator
	protected PriorityQueue<CompIterator> queue = null;
	
	/**
	 * Orders packets across sources: CompIterator.compareTo passes the head packets of two
	 * iterators to it, so it must be set through setComp before getNextPacket merges more than one
	 * iterator, and it has to accept DataPacket arguments.
	 */
	protected Comparator comp;
	
	// Readers states
	protected HashMap<String, StoreDataSourceReaderState> readerStates = new HashMap<String, StoreDataSourceReaderState>();
	
	/**
	 * Source key of the packet getNextPacket returned last; nextWrapper uses it to pick the sub
	 * reader whose size growth and name are reported, and the packet's metadata and reference are
	 * stored under it.
	 */
	protected String currentDpSourceKey = null;
	
	// Multi Source Reader meta data
	protected MappedMultiDataReference lastMultiDataRef = null;
	/**
	 * Both are created on the first DataSourceResultDataPacket and keep, per source key, the
	 * metadata and reference of the latest packet from that key, so together they describe the
	 * position reached in every source.
	 */
	protected MultiDataSourceMetaData lastMultiMetaData = null;
	
	public MultiStoreDataSourceReader(){
		super();
	}
	
	@Override
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception{
		// The response object lives in currentState and is reused across calls, so its wrapper
		// list is cleared before new wrappers are added.
		StoreDataSourceReaderResponse response = currentState.response;
		if (response == null){
			response = new StoreDataSourceReaderResponse();
			currentState.response = response;
		}
		response.clearWrappersList();// On first time does nothing
		// Check if data volume exceeded
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense()){
			 // With a limited license the data volume is checked at most once per
			 // DATA_VOLUME_CHECK_INTERVAL milliseconds; the first call only starts the clock, and
			 // an exceeded volume cancels the collection.
			 long curr = System.currentTimeMillis();
             if (this.lastVolumeCheckTime == -1){
                     this.lastVolumeCheckTime = curr;
             }
             if ((curr - this.lastVolumeCheckTime) > DATA_VOLUME_CHECK_INTERVAL) {
                     this.lastVolumeCheckTime = curr;
                     if (
                    		 SiteManagment.getInstance().getZalmerioManagment()
                             .isDataVolumeExceeded()
                     ) {
                             cancel();
                     }
             }	
		}// End checking data volume
		
		// Cancellation or forced disposal is honoured before any packet is read, and again after
		// each packet.
		if (cancel || readRequest.isForceDispose()){
			interruptCollection(response);
			return response;
		}
		// The loop reads packets until the requested number of new wrappers has been seen, the
		// sources run dry (a null packet sets allDataRead) or a read fails, which records an error
		// in the response.
		int numWrappersToCreate = readRequest.getPacketsWrappersToCreate();
		int wrappersCreated = 0;
		DataPacketsWrapper lastWrapper = this.wrapper;
		String readerInfo = getReaderInfo();
		DataPacket dp = null;
		response.setStatus(StoreDataSourceReaderResponse.STATUS_COLLECTING);
		while(!cancel && wrappersCreated < numWrappersToCreate){
			try{
				dp = getNextPacket(currentState.currentDsMetaData);
			} catch(Exception e){
				if (!cancel){
					log.error("Failed to read next packet for " + readerInfo, e);
					response.setError("Failed to read next packet for " + readerInfo);
				}
				break;
			}
			if (dp == null) {
				allDataRead = true;
				break;
			}
			if (cancel || readRequest.isForceDispose()){
				interruptCollection(response);
				return response;	
			}
			// Count wrappes created to know when to break
			if (this.wrapper != lastWrapper){
				wrappersCreated++;
			}
			if (wrappersCreated == numWrappersToCreate){
				break;
			}
			// totalSizeCollected grows by how far the current packet's sub reader advanced since
			// it was last asked, via getDiffForReader; prev keeps the value from before that step.
			currentState.prevTotalSizeCollected = currentState.totalSizeCollected;
			try{
				// An audit entry with the collected size is written each time auditInterval
				// milliseconds have passed since the last one; an interval of 0 or less disables
				// it.
				if ((this.auditInterval > 0)
						&& ((System.currentTimeMillis() - currentState.startCollecting) > this.auditInterval)
				) {
					AuditManager.getInstance().write(
							AuditConstants.BASIC_AUDIT_LEVEL,
							SystemUserConext.getSystemUserContext(),
							"CHANGE", "Log Data Store Collection", "DATA_STORE",
							"Collecting " + readerInfo + ". Collected so far "
							+ currentState.totalSizeCollected
					);
					currentState.startCollecting = System.currentTimeMillis();
				}
				long diff = getDiffForReader(this.currentDpSourceKey);
				currentState.totalSizeCollected = currentState.prevTotalSizeCollected + diff;
				// When gcSizeInterval is not -1, a garbage collection is requested each time that
				// much size has been collected since the last one.
				if (gcSizeInterval != -1){
					currentState.collectedWithoutGc += diff;
					if (currentState.collectedWithoutGc >= gcSizeInterval){
						if (log.isDebugEnabled()){
							log.debug("Running garbage collection on data store collection " + readerInfo + " after " + currentState.totalSizeCollected);
						}
						Runtime.getRuntime().gc();
						currentState.collectedWithoutGc = 0;
					}
				}
				// A named source shows up padded in the status text, e.g. Collecting app.log
				// (25%); an unnamed one gives Collecting(25%).
				String name = getReaderName(this.currentDpSourceKey);
				if (name == null)name = "";
				if (name.length() > 0){
					name=" " + name + " ";
				}
				// Percent is the collected size against the summed delta of all sub readers,
				// capped at 100: 250 of a delta of 1000 gives 25, and with a delta of 0 the
				// divisor 100 is used instead.
				currentState.percent = Math.min((((currentState.totalSizeCollected*100)/(currentState.delta!=0?currentState.delta:100)))
						, 100);
				String statusMessage = "Collecting" + name + "(" + (int) currentState.percent + "%)";
				this.status.setCurrentStatus(statusMessage);
				updateLogInfoStatus(statusMessage,currentState.percent);

			} catch(Exception e){
				// Any failure while updating progress stops the collection; the cancel check after
				// the loop then builds the interrupted response.
				log.error("Failed to read next packet for " + readerInfo + ". Stopping collection",e);
				cancel = true;
			}
			currentState.previousDsMetaData = currentState.currentDsMetaData;
		}//end while reading packets
		if (cancel){
			this.status.setCurrentStatus("Collection stopped");
			if (log.isDebugEnabled()){log.debug("Collection stopped");}
			interruptCollection(response);
			return response;	
		}
		// Once the sources are exhausted, the pending wrappers and the current partial one go into
		// the response, the status marks the final batch and the wrapper is cleared.
		if (allDataRead) {
			addLastWrapperToResponse(response);
			response.addDataPacketsWrapper(wrapper);
			response.setStatus(StoreDataSourceReaderResponse.STATUS_FINISHED_COLLECTING); // Indicate this is the last set of data packets
			wrapper = null; // Reset current wrapper
		}
		else if (currentState.sourceKeyChanged){
			// When the base state reports a source key change, the current wrapper is handed over
			// and a fresh one started.
			addWrapperToResponse(response, false);
			this.wrapper = createDataPacketsWrapper();
		}
		if (print){
			System.out.println("All data read for " + readerInfo + ": " + allDataRead);		
		}
		return response;		
	}//end nextWrapper
	
	/**
	 * Returns how far the sub reader's totalSizeCollected has moved since the previous call and
	 * moves its mark forward, so each increment is counted once; an unknown key yields 0. E.g.
	 * prev 300 and total 450 give 150 and set prev to 450.
	 */
	protected long getDiffForReader(String sourceKey){
		StoreDataSourceReaderState readerState = readerStates.get(sourceKey);
		if (readerState != null){
			long result = readerState.totalSizeCollected - readerState.prevTotalSizeCollected;
			readerState.prevTotalSizeCollected = readerState.totalSizeCollected;
			return result;
		}
		return 0;
	}
	
	/**
	 * Name of the data source the sub reader is currently on, or null when the key has no reader
	 * or the reader has no current source.
	 */
	protected String getReaderName(String sourceKey){
		StoreDataSourceReader reader = readers.get(sourceKey);
		if (reader != null){
			LinearDataSource ds = reader.getCurrentDs();
			if (ds != null){
				return ds.getName();
			}
		}
		return null;
	}
	
	/**
	 * Times each read with a performance unit created on first use and takes the next merged
	 * packet; for a DataSourceResultDataPacket it records metadata and reference under the
	 * packet's source key. Packets with a non-empty string value are appended to the current
	 * wrapper, and when isOverflowResult reports it the full wrapper is first added to the
	 * response and a new one started; dsResultsLength counts the characters in the current
	 * wrapper. Other packets are returned without being wrapped.
	 */
	@Override
	protected DataPacket getNextPacket(DataSourceMetaData currentDsMetaData) throws Exception{
		if (performanceValidationUnit == null) {
			PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager
					.getInstance().createPerformanceValidationRequest(
							"dataStoreCollection",
							"readData",
							"Log", lbmId, lbmName,
							"performance.validation.dataStoreCollection.readData", -1L);
			performanceValidationUnit = PerformanceValidationManager
					.getInstance().createPerformanceValidationUnit(
							performanceValidationRequest);
		}
		performanceValidationUnit.start();
		DataPacket dp = getNextPacket();
		DataSourceResult dsResult = null;
		String dsStringValue = null;
		if (dp != null
				&& (dp instanceof DataSourceResultDataPacket)
		) {
			DataSourceResultDataPacket dataSourceResultDataPacket = (DataSourceResultDataPacket) dp;
			DataSourceMetaData dsMetaData = dataSourceResultDataPacket.getDsMetaData();
			DataReference dataRef = dataSourceResultDataPacket.getDsRef();
			if (lastMultiMetaData == null) {
				lastMultiMetaData = new MultiDataSourceMetaData();
			}
			if (lastMultiDataRef == null) {
				lastMultiDataRef = new MappedMultiDataReference();
			}
			lastMultiMetaData.setDataSourceMetaData(this.currentDpSourceKey, dsMetaData);
			lastMultiDataRef.setDataReference(this.currentDpSourceKey, dataRef);
			dsResult = dataSourceResultDataPacket.getDataSourceResult();
			dsStringValue = (String) dsResult.getValue();
			if ((dsStringValue != null) && (dsStringValue.length() > 0)) {
				if (isOverflowResult()) {// Add to wrapper
					if (currentState!= null){
						currentState.response.addDataPacketsWrapper(wrapper);
					} else{
						currentState.response.addDataPacketsWrapper(wrapper);
						printFirstDataPacket();
					}
					wrapper = createDataPacketsWrapper();
					dsResultsLength = 0;
				}
				wrapper.addDataPacket(dp);
				dsResultsLength += dsStringValue.length();
			}
		}
		performanceValidationUnit.stop();
		return dp;
	}// end getNextPacket

	/**
	 * K-way merge of the sub readers' packets. The first call asks every reader for one response,
	 * queues a CompIterator per non-empty wrapper and marks readers that returned wrappers as able
	 * to give more. Each call then removes the iterator with the lowest head packet, takes that
	 * packet and re-queues the iterator if it has more, since its heap position depends on the
	 * head packet and is only updated by removing and adding it. Returns null once the queue is
	 * empty.
	 */
	@Override
	public DataPacket getNextPacket() throws Exception{
		StoreDataSourceReaderRequest readerRequest = new StoreDataSourceReaderRequest();
		if (queue == null){
			queue = new PriorityQueue<CompIterator>();
			Iterator<Map.Entry<String, StoreDataSourceReader>> it = readers.entrySet().iterator();
			String sourceKey = null;
			StoreDataSourceReader reader = null;
			while(it.hasNext()){
				Map.Entry<String, StoreDataSourceReader> entry = it.next();
				sourceKey = entry.getKey();
				reader = entry.getValue();
				StoreDataSourceReaderResponse readerResponse = reader.nextWrapper(readerRequest);
				if (readerResponse != null){
					List<DataPacketsWrapper> wrappers = readerResponse.getDataPacketsWrappers();
					if (wrappers != null &&
							wrappers.size() > 0){
						for(int i = 0; i < wrappers.size(); i++){
							DataPacketsWrapper wrapper = wrappers.get(i);
							List packetsList = wrapper.getDataPackets();
							if(!packetsList.isEmpty()) {
								queue.add(new CompIterator(sourceKey, packetsList, comp));
							}
						}
						// Remember this reader has more data
						this.availableReaders.add(sourceKey);// May be more data to read from reader
					}// end if wrappers non-empty
				}// end if readerResponse null	
			}// end while over readers
		}// end if queue null
		if (queue != null && !queue.isEmpty()){
			CompIterator next = queue.remove();
			DataPacket dp = (DataPacket) next.next();
			String sourceKey = next.sourceKey;
			currentDpSourceKey = sourceKey;
			// Check if available sub reader has more packets
			if(next.hasNext()) {
				// put it back on the queue
				queue.add(next);
			}
			else if (availableReaders.contains(sourceKey)){// If try to read more data from this reader
				// this reader has just run out of packets
				// check again if the reader has more packets
				StoreDataSourceReader reader = readers.get(sourceKey);
				// When an iterator runs out, its reader is asked for the next response and its
				// state is recorded for getDiffForReader; a reader that yields no non-empty
				// wrapper leaves availableReaders and is not asked again.
				boolean hasNewData = false;
				if (reader != null){
					StoreDataSourceReaderResponse readerResponse = reader.nextWrapper(readerRequest);
					StoreDataSourceReaderState readerState = reader.currentState;
					this.readerStates.put(sourceKey, readerState);
					if (readerResponse != null){
						List<DataPacketsWrapper> wrappers = readerResponse.getDataPacketsWrappers();
						if (wrappers != null &&
								wrappers.size() > 0){
							// Got more wrappers
							for(int i = 0; i < wrappers.size(); i++){
								DataPacketsWrapper wrapper = wrappers.get(i);
								if (wrapper != null){
									List packetsList = wrapper.getDataPackets();
									
									if(!packetsList.isEmpty()) {
										queue.add(new CompIterator(sourceKey, packetsList, comp));
										hasNewData = true;
									}
								} // end if wrapper non-null
							}// end for loop over wrappers
						}
					}// end if readerResponse non-null
				}// end if reader non-null
				// if reader did not produce new data, remove from available readers map
				if (!hasNewData) {
					this.availableReaders.remove(sourceKey);
				}
			}// end if want to try to read more data from reader
			return dp;
		}// end if queue non-null and not empty
		return null;
	}// end getNextPacket
	
	/**
	 * Complete the collection initialisation
	 * must be executed after the LinearDs request has been set
	 * @return
	 */
	@Override
	public StoreDataSourceReaderResponse initCollection(){
		StoreDataSourceReaderResponse response = super.initCollection();
		// Sub readers are only built when the base initialisation succeeded; an error or
		// nothing-to-collect response of initReaders is passed on.
		if (response.isOk()){
			StoreDataSourceReaderResponse readersResponse = initReaders();
			if (readersResponse.isError() || readersResponse.isNothingToCollect()){
				response = readersResponse;
			}
		}
		return response;
	}// end initCollection

	/**
	 * Only a MultiFilesDataSource is split; each source key gets its own reader, request and
	 * initCollection, and the first sub reader error is returned at once. Readers with nothing to
	 * collect are left out and the deltas of the rest are summed, e.g. 400 and 600 give a delta of
	 * 1000 for the progress percentage. Any other data source type, or a split with no collectable
	 * key, leaves hasDataToCollect false.
	 */
	protected StoreDataSourceReaderResponse initReaders(){
		StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();
		boolean hasDataToCollect = false;
		// Reset instance delta
		currentState.delta = 0;
		// Scan the data source and create readers per source key
		if (linearDs instanceof MultiFilesDataSource){
			MultiFilesDataSource mfds = (MultiFilesDataSource) linearDs;
			HashMap<String, MultiFilesDataSource> sourceKeysDataSources = mfds.splitBySourceKeys();
			if (sourceKeysDataSources != null && sourceKeysDataSources.size() > 0){
				Iterator<Map.Entry<String, MultiFilesDataSource>> it = sourceKeysDataSources.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, MultiFilesDataSource> entry = it.next();
					String sourceKey = entry.getKey();
					MultiFilesDataSource sourceMfds = entry.getValue();
					StoreDataSourceReader reader = createSourceReader(sourceKey);
					// Create adapter collection request
					AdapterCollectionRequest sourceRequest = getSourceRequest(request, sourceMfds);
					reader.setCollectionRequest(sourceRequest);
					// Get Lds meta data and create data request
					StoreDataSourceReaderResponse readerInitResponse = reader.initCollection();
					if (readerInitResponse.isError()){
						return readerInitResponse;
					}
					if (!readerInitResponse.isNothingToCollect()){
						hasDataToCollect = true;
						readers.put(sourceKey, reader);
						StoreDataSourceReaderState sourceState = reader.currentState;
						if (sourceState != null){
							readerStates.put(sourceKey, sourceState);
							currentState.delta += sourceState.delta; 
						}
					}
				}// end while source keys
			}// end if source key data sources map  
		}// end if multi files data source
		if (!hasDataToCollect){
			response.setStatus(2);
		}
		return response;
	}
	
	/**
	 * Create an adapter collection request for the source
	 * based on the main collection adapter request
	 * @param request
	 * @param mfds
	 * @return
	 */
	protected AdapterCollectionRequest getSourceRequest(AdapterCollectionRequest request, MultiFilesDataSource mfds){
		// The clone gets the original's collect-all flag, adapter and filters, plus a new log data
		// source for this log id carrying the browsing manager, the limit reference and the online
		// and recollect flags of the original data source. init runs before updateRequest, and the
		// per-key MultiFilesDataSource is set on it afterwards. Returns null if the request can't
		// be cloned.
		try{
			AdapterCollectionRequest sourceRequest = (AdapterCollectionRequest) request.clone();
			// COPY MAIN DATA FROM ORIGINAL REQUEST INTO CLONED REQUEST
			sourceRequest.setCollectAllData(request.isCollectAllData());
			sourceRequest.setCollectionAdapter(request.getAdapter());
			sourceRequest.setFilterCollection(request.getFilterCollection());
			
			ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(this.lbmId);
			// Put log browsing manager if exists
			Object obj = request.getExtraData("lbm");
			if (obj instanceof LogBrowsingManager){
				zalmerioLogDs.setLbm((LogBrowsingManager) obj);
			}
			DataReference limitRef = (DataReference) sourceRequest.getExtraData("limitRef");
			if (limitRef != null){
				zalmerioLogDs.setLimitRef(limitRef);
			}
			zalmerioLogDs.setKeepTerminatingChars(false);
			CollectionDataSource collectionDs = request.getDs();
			if (collectionDs instanceof ZalmeRioCollectionLogDataSource){
				ZalmeRioCollectionLogDataSource collectionLogDs = (ZalmeRioCollectionLogDataSource) collectionDs;
				zalmerioLogDs.setUseOnlineDataSource(collectionLogDs.isUseOnlineDataSource());
				zalmerioLogDs.setRecollect(collectionLogDs.isRecollect());
			}
			zalmerioLogDs.init();
			zalmerioLogDs.setCreateDataSourceResults(true);
			zalmerioLogDs.updateRequest(sourceRequest);
			sourceRequest.setDs(zalmerioLogDs);
			// Set the source lds. Replaces the one created by updateRequest
			collectionDs = sourceRequest.getDs();
			if (collectionDs instanceof ZalmeRioCollectionLogDataSource){
				ZalmeRioCollectionLogDataSource collectionLogDs = (ZalmeRioCollectionLogDataSource) collectionDs;
				ZalmeRioCollectionLinearDataSource zalmerioCollectionLds = collectionLogDs.getZalmerioCollectionLds();
				zalmerioCollectionLds.setLds(mfds);
			}
			return sourceRequest;
		} catch (CloneNotSupportedException e){
			log.error("Failed to clone adapter collection request for log " + getLbmNameAndId(),e);
			return null;
		}
	}
	
	/**
	 * Each sub reader is a plain StoreDataSourceReader tagged with its source key.
	 */
	protected StoreDataSourceReader createSourceReader(String sourceKey){
		StoreDataSourceReader reader = new StoreDataSourceReader();
		reader.setSourceKey(sourceKey);
		reader.setCreateFileLock(false);// Prevent create another lock
		reader.setDataCommit(this.dataCommit);// Set common commit mechanism
		return reader;
	}

	/**
	 * Lookahead iterator over one wrapper's packets: peekElem holds the packet next() will return,
	 * and hasNext is false once it is null. compareTo orders iterators by their head packets
	 * through comp, so an iterator's queue position holds only until next() is called on it.
	 */
	protected static class CompIterator implements Iterator, Comparable {

		String sourceKey;
		DataPacket peekElem;
		Iterator<DataPacket> it;
		List<DataPacket> list;
		Comparator comp;
		
		public CompIterator(String sourceKey, List<DataPacket> list, Comparator comp) {
			this.sourceKey = sourceKey;
			this.list = list;
			this.it = list.iterator();
			this.comp = comp;
			if(it.hasNext()) {
				peekElem = it.next();
			} else {
				peekElem = null;
			}
		}
		
		@Override
		public boolean hasNext() {
			return peekElem != null;
		}
		
		@Override
		public Object next() {
			DataPacket ret = peekElem;
			if(it.hasNext()) {
				peekElem = it.next();
			} else {
				peekElem = null;
			}
			return ret;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo(Object o) {
			return comp.compare(peekElem, ((CompIterator)o).peekElem);
		}
	}

	public Comparator getComp() {
		return comp;
	}

	public void setComp(Comparator comp) {
		this.comp = comp;
	}
}// end class
