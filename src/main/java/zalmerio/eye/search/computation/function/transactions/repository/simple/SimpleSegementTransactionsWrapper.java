/*
 * Serializes a segment's transaction wrappers in two sections: a basic section with each
 * transaction's header fields, then a data section with each transaction's routine nodes, their
 * source events and its paradigm-name map. The write and read methods mirror each other field for
 * field, and they must run in the same order over the same wrapper order. A write policy can
 * reduce record sources to basic form, or move a transaction's routines to a list file under an
 * events directory once they pass an event-count threshold, writing one multi routine in their
 * place. A read policy can convert sources back to full form or skip attaching nodes to closed
 * transactions.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineMultiEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutinesEventsLoader;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SimpleSegementTransactionsWrapper implements Serializable {
	private static final long serialVersionUID = 3898820671630068347L;
	
	// marker written in place of a missing key or source event
	protected final static String NULL_STRING = new String(new byte[] {1, 2});
	
	protected final static boolean doPrint = false;
	
	protected transient Logger log = Logger.getLogger(getClass());
	
	/**
	 * Held by reference: the constructor and setWrappers keep the caller's list, and getWrappers
	 * returns that same live list, so addWrappers and removeTransactionEvent need a mutable list.
	 */
	protected List<SimpleTransactionWrapper> wrappers = new ArrayList<>();
	
	protected boolean readTransactionsData = true;
	protected boolean keepDataSourceBasic = true;
	
	/**
	 * When null, sources are not reduced to basic form and the spill threshold is -1, which
	 * disables spilling.
	 */
	protected SimpleTransactionsRepositoryWritePolicy writePolicy = null;
	
	/**
	 * When null, no source conversion takes place and closed transactions still get their nodes
	 * attached.
	 */
	protected ReadTransactionRepositoryPolicy readPolicy = null;
	
	protected transient SimpleSegementTransactionsWrapperBytes bytes = null;
	
	public SimpleSegementTransactionsWrapper() {
		
	}
	
	public SimpleSegementTransactionsWrapper(List<SimpleTransactionWrapper> wrappers) {
		this.wrappers = wrappers;
	}
	
	/**
	 * Returns a new array, so changes to the array do not reach the list.
	 */
	public SimpleTransactionWrapper[] getWrappersArr() {
		return wrappers.toArray(new SimpleTransactionWrapper[0]);
	}
	
	public void setWrappers(List<SimpleTransactionWrapper> wrappers) {
		this.wrappers = wrappers;
	}
	
	public void addWrappers(List<SimpleTransactionWrapper> wrappers) {
		this.wrappers.addAll(wrappers);
	}
	
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper) {
		this.wrappers.add(wrapper);
	}
	
	public int getWrappersCount() {
		return wrappers.size();
	}
	
	public List<SimpleTransactionWrapper> getWrappers() {
		return wrappers;
	}
	
	/**
	 * Java serialization hook that writes only the wrappers and never calls defaultWriteObject, so
	 * the policies and flags are not in the stream; readObject restores only wrappers, and both
	 * policies are null while it reads.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeTransactionsObject(out);
	}	
		
	public void writeTransactionsObject(ObjectOutputStream out) throws IOException {
		writeTransactions(out, wrappers);
	}
	
	/**
	 * Writes only the header section; read it back with readTransactionsObjectBasic.
	 */
	public void writeTransactionsObjectBasic(ObjectOutputStream out) throws IOException {		
		writeTransactionsBasic(out, wrappers);
	}
	
	/**
	 * Writes only the data section; readTransactionsObjectData reads it into wrappers already
	 * rebuilt from the header section, in the same order.
	 */
	public void writeTransactionsObjectData(ObjectOutputStream out) throws IOException {		
		writeTransactionsData(out, wrappers);
	}
	
	protected void writeTransactions(ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers) throws IOException {		
		writeTransactionsBasic(out, wrappers);
		
		writeTransactionsData(out, wrappers);
	}
		
	protected void writeTransactionsBasic(ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers) throws IOException {		
		// The count comes first so the reader knows how many records follow, and it skips null
		// events just as the loop below does; for example, three wrappers with one null event
		// write 2 and then two records.
		int count = 0;
		for (SimpleTransactionWrapper wrapper: wrappers) {
			if (wrapper.getTranEvent() != null) {
				count++;
			}
		}
		out.writeInt(count);
		for (SimpleTransactionWrapper wrapper: wrappers) {
			SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
			if (tranEvent == null) {
				continue;
			}			
			
			writeTransactionsBasic(out, tranEvent);			
		}		
	}
	
	/**
	 * Record layout: the node header, then the state int, then the key.
	 */
	protected void writeTransactionsBasic(ObjectOutputStream out, SearchDataModelTransactionEvent tranEvent) throws IOException {
		writeTransactionNode(out, tranEvent);
		out.writeInt(tranEvent.getState());
		
		// writeUTF cannot take null, so the marker stands in, and readTransactionsBasic turns it
		// back into null.
		out.writeUTF(tranEvent.getKey() == null ? NULL_STRING : tranEvent.getKey());
	}
	
	/**
	 * Per transaction the layout is an int n, then n pairs of routine header and source object (or
	 * marker), then an int m and m more such pairs from the names map. Wrappers with a null event
	 * are skipped, as in the basic section, so both sections list the same transactions.
	 */
	protected void writeTransactionsData(ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers) throws IOException {
		int eventsCount = 0;
		int sourcesCount = 0;
		SearchDataModelRecordEventHelper helper = new SearchDataModelRecordEventHelper();
		File multEventFilePath = null;
		for (SimpleTransactionWrapper simpleTransactionWrapper: wrappers) {
			SearchDataModelTransactionEvent tranEvent = simpleTransactionWrapper.getTranEvent();
			if (tranEvent == null) {
				continue;
			}			
						
			// Node ids written with their source in the list section, so the map section can write
			// the marker instead of the same source twice.
			HashSet<String> set = new HashSet<>();
			
			boolean writeDataSourceOnly = isWriteDataSourceBasic();

			ArrayList<SearchDataModelNodeEvent> list = null;
			// The nodes are already held in a list file behind a nodes loader, so its routine
			// loader is wrapped again as one multi routine instead of loading the nodes; list is
			// still null when it is passed here.
			if ((!tranEvent.isNodesLoaded()) && (tranEvent.getDataLoader() instanceof SearchEventTransactionNodesLoader)) {
				SearchEventTransactionNodesLoader dataLoader = (SearchEventTransactionNodesLoader) tranEvent.getDataLoader();
				SearchDataModelRoutinesEventsLoader routineLoader = dataLoader.getRoutineLoader();
				SearchDataModelRoutineEvent routineForMultiEvent = createRoutineForMultiEvent(simpleTransactionWrapper, routineLoader, list);
				list = new ArrayList<>();
				list.add(routineForMultiEvent);
				writeDataSourceOnly = false;
			} else {
				list = tranEvent.getNodes();
				// Spilling applies only when the threshold is zero or more and the list is larger.
				// For example, with a threshold of 10 and 25 nodes, the routines go to
				// events/<nodeId>.list and the stream gets a count of 1 with one multi routine.
				int numOfEventsForPersistency = getNumOfEventsForPersistency();
				if (numOfEventsForPersistency >= 0) {
					if ((list != null) && (list.size() > numOfEventsForPersistency)) {
						// The directory is resolved from the first spilling wrapper's segment and
						// reused for the rest of this call; if it cannot be created it stays null
						// and is tried again for the next wrapper.
						if (multEventFilePath == null) {
						multEventFilePath = createMultiEventFilePath(simpleTransactionWrapper.getSegment());
						}
						SearchDataModelRoutinesEventsLoader loader = createSearchDataModelRoutinesEventsLoader(simpleTransactionWrapper, multEventFilePath);
						if (loader != null) {
							// If writing the list file throws, list keeps the original nodes and
							// they are written inline below.
							try {
								loader.writeRoutines(list);
								SearchDataModelRoutineEvent routineForMultiEvent = createRoutineForMultiEvent(simpleTransactionWrapper, loader, list);
								list = new ArrayList<>();
								list.add(routineForMultiEvent);
								writeDataSourceOnly = false;
							} catch (Exception ignored) {					
							}
						}
					}
				}
			}
			out.writeInt(list == null ? 0 : list.size());
			if ((list != null) && (list.size() > 0)) {
				for (SearchDataModelNodeEvent searchDataModelNodeEvent: list) {
					// Every node is expected to be a routine event; any other type throws
					// ClassCastException here.
					SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent) searchDataModelNodeEvent;					
					writeRoutineNode(out, routineEvent);
					
					eventsCount++;
					
					SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
					if (sourceEvent != null) {
						// Only record events are reduced to basic form; other source types are
						// written unchanged.
						if (writeDataSourceOnly) {
							if (sourceEvent instanceof SearchDataModelRecordEvent) {
								SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent) sourceEvent;
								sourceEvent = helper.toBasicRecordEvent(recordEvent);
							}
						}

						out.writeObject(sourceEvent);
						sourcesCount++;										
					} else {
						// One object is written per node even without a source, which keeps the
						// reader's readObject calls aligned.
						out.writeObject(NULL_STRING);
					}		
					
					set.add(routineEvent.getNodeId());
				}
			}
			
			// The reader rebuilds this map keyed by paradigm id, so entries whose paradigm id is
			// null or empty are not restored.
			HashMap<String, SearchDataModelNodeEvent> map = tranEvent.getNodesNamesMap();
			out.writeInt(map == null ? 0 : map.size());
			if ((map != null) && (map.size() > 0)) {
				for (SearchDataModelNodeEvent searchDataModelNodeEvent: map.values()) {
					SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent) searchDataModelNodeEvent;					
					writeRoutineNode(out, routineEvent);
					
					eventsCount++;
					
					// If this node id was already written with its source in the list section, the
					// marker goes out instead, and the reader takes the source from its idsMap.
					if (!set.contains(routineEvent.getNodeId())) { // optimization
						SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
						if (sourceEvent != null) {
							if (writeDataSourceOnly) {
								if (sourceEvent instanceof SearchDataModelRecordEvent) {
									SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent) sourceEvent;
									sourceEvent = helper.toBasicRecordEvent(recordEvent);
								}
							}

							out.writeObject(sourceEvent);
							sourcesCount++;
						} else {
							out.writeObject(NULL_STRING);
						}		
					} else {
						out.writeObject(NULL_STRING);
					}					
					
					
				}
			}
		}						
	}
	
	/**
	 * Spills one transaction's nodes to a list file; its transaction event must not be null. With
	 * no write policy the threshold is -1, so any count of zero or more passes. A null basePath
	 * means the events directory next to the segment's file; otherwise it is an events directory
	 * under basePath. On success the nodes are replaced by a loader over the file and true is
	 * returned; otherwise nothing changes and the result is false.
	 */
	public boolean updateTransactionWrapperPersistency(SimpleTransactionWrapper simpleTransactionWrapper, File basePath) {
		SearchDataModelTransactionEvent tranEvent = simpleTransactionWrapper.getTranEvent();
		if (tranEvent.getEventsCount() > getNumOfEventsForPersistency()) {
			ArrayList<SearchDataModelNodeEvent> nodes = tranEvent.getNodes();		
			if (basePath == null) {
				basePath = createMultiEventFilePath(simpleTransactionWrapper.getSegment());
			} else {
				basePath = createMultiEventFilePath(basePath);
			}
			SearchDataModelRoutineMultiEvent multiEvent = updateTransactionWrapperPersistency(simpleTransactionWrapper, basePath, nodes);
			if ((multiEvent != null) && (multiEvent.getRoutinesLoader() != null)) {
				tranEvent.setDataLoader(new SearchEventTransactionNodesLoader(multiEvent.getRoutinesLoader()));
				tranEvent.setNodes(null);
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Writes the routines to <nodeId>.list in the given directory and returns a multi event
	 * carrying the loader. Returns null if the directory is null or the write throws.
	 */
	public SearchDataModelRoutineMultiEvent updateTransactionWrapperPersistency(SimpleTransactionWrapper simpleTransactionWrapper, File multEventFilePath, ArrayList<SearchDataModelNodeEvent> list) {
		SearchDataModelRoutinesEventsLoader loader = createSearchDataModelRoutinesEventsLoader(simpleTransactionWrapper, multEventFilePath);
		if (loader != null) {
			try {
				loader.writeRoutines(list);
				return createSSearchDataModelRoutineMultiEvent(simpleTransactionWrapper, loader, list);
			} catch (Exception ignored) {					
			}
		}
		return null;
	}
	
	/**
	 * Builds the events subdirectory of the directory that holds the segment's file; returns null
	 * when the segment or its path is missing or the directory cannot be made.
	 */
	protected File createMultiEventFilePath(SimpleTransactionsSegment segment) {
		if (segment != null) {
			String filePath = segment.getFilePath();
			if (filePath != null) {
				File multEventFilePath = new File(filePath).getParentFile();
				multEventFilePath = createMultiEventFilePath(multEventFilePath);
				return multEventFilePath;
			}
		}
		return null;
	}
	
	/**
	 * mkdir creates only the last level, so the parent must already exist. A null result makes
	 * loader creation return null, and callers then keep the nodes inline. With a null baseFile,
	 * java.io.File resolves "events" against the working directory.
	 */
	protected File createMultiEventFilePath(File baseFile) {
		File multEventFilePath;
		multEventFilePath  = new File(baseFile, "events");
		if (!multEventFilePath.exists()) {
			if (!multEventFilePath.mkdir()) {
				return null;
			}
		}
		return multEventFilePath;
	}
	
	/**
	 * Wraps the multi event as an ordinary routine so it fits the routine list in the stream; the
	 * reader detects it by the type of its source, not by the "multi" id.
	 */
	protected SearchDataModelRoutineEvent createRoutineForMultiEvent(SimpleTransactionWrapper simpleTransactionWrapper, SearchDataModelRoutinesEventsLoader loader, ArrayList<SearchDataModelNodeEvent> list) {								
		SearchDataModelRoutineMultiEvent multiEvent = createSSearchDataModelRoutineMultiEvent(simpleTransactionWrapper, loader, list);
		SearchDataModelRoutineEvent routine = new SearchDataModelRoutineEvent();
		routine.setNodeId("multi");
		routine.setSourceEvent(multiEvent);				
		return routine;
	}

	/**
	 * Routines are left null, so the nodes can be reached only through the loader; the list
	 * argument is not stored.
	 */
	protected SearchDataModelRoutineMultiEvent createSSearchDataModelRoutineMultiEvent(SimpleTransactionWrapper simpleTransactionWrapper, SearchDataModelRoutinesEventsLoader loader, ArrayList<SearchDataModelNodeEvent> list) {
		SearchDataModelRoutineMultiEvent result = new SearchDataModelRoutineMultiEvent();
		result.setNodeId("multi");
		result.setRoutines(null);
		result.setRoutinesLoader(loader);
		return result;
	}

	protected SearchDataModelRoutinesEventsLoader createSearchDataModelRoutinesEventsLoader(SimpleTransactionWrapper simpleTransactionWrapper, File multiEventFilePath) {
		if (multiEventFilePath == null) {
			return null;
		}
		
		SearchDataModelRoutinesEventsLoader result = null;			
		// The file is named after the transaction's node id, so each transaction needs a distinct
		// node id within one directory to get its own file.
		File f = new File(multiEventFilePath, simpleTransactionWrapper.getTranEvent().getNodeId() + ".list");

		SearchDataModelRoutinesFileEventsLoader multiEventLoader = new SearchDataModelRoutinesFileEventsLoader(f.getAbsolutePath());
		
		result = multiEventLoader;			
		
		return result;
	}
	
	/**
	 * Header layout: node id, paradigm id ("" for null, which the reader turns back into null),
	 * time, start and end as longs, then the events count. The node id must not be null, because
	 * writeUTF rejects null.
	 */
	protected void writeTransactionNode(ObjectOutputStream out, SearchDataModelNodeEvent event) throws IOException {
		out.writeUTF(event.getNodeId());
		out.writeUTF(event.getParadigmId() == null ? "" : event.getParadigmId());
		out.writeLong(event.getTime());
		out.writeLong(event.getStartTime());
		out.writeLong(event.getEndTime());
		out.writeInt(event.getEventsCount());
	}
	
	/**
	 * Hook for subclasses to extend the routine header; any change must be mirrored in
	 * readRoutineNode.
	 */
	protected void writeRoutineNode(ObjectOutputStream out, SearchDataModelRoutineEvent event) throws IOException {
		writeTransactionNode(out, event);
	}	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readTransactionsObject(in);
	}	
	
	public void readTransactionsObject(ObjectInputStream in) throws IOException, ClassNotFoundException {		
		wrappers = readTransactions(in);
	}		
	
	public void readTransactionsObjectBasic(ObjectInputStream in) throws IOException, ClassNotFoundException {		
		wrappers = readTransactionsBasic(in);
	}
	
	/**
	 * Does nothing when wrappers is null; otherwise it must follow readTransactionsObjectBasic on
	 * matching stream data.
	 */
	public void readTransactionsObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (wrappers != null) {
			readTransactionsData(in, wrappers);
		}
	}
	
	protected List<SimpleTransactionWrapper> readTransactions(ObjectInputStream in) throws IOException, ClassNotFoundException {
		List<SimpleTransactionWrapper> result = readTransactionsBasic(in);
		
		readTransactionsData(in, result);
		
		return result;
	}

	protected SearchDataModelTransactionEvent createDefaultTransactionEvent() {
		return new SearchDataModelTransactionEvent();
	}
	
	/**
	 * Each event is marked unchanged because it has just been loaded from persisted state.
	 */
	protected List<SimpleTransactionWrapper> readTransactionsBasic(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ArrayList<SimpleTransactionWrapper> result = new ArrayList<>();
		
		int length = in.readInt();
		
		for (int i = 0; i < length; i++) {			
			SimpleTransactionWrapper wrapper = new SimpleTransactionWrapper();
			
			SearchDataModelTransactionEvent tranEvent = createDefaultTransactionEvent();
			readTransactionsBasic(in, tranEvent);
			tranEvent.setChanged(false);
			wrapper.setTranEvent(tranEvent);
			
			result.add(wrapper);
		}
		
		return result;
	}
	
	protected void readTransactionsBasic(ObjectInputStream in, SearchDataModelTransactionEvent tranEvent) throws IOException, ClassNotFoundException {			
		readTransactionNode(in, tranEvent);
		
		tranEvent.setState(in.readInt());
		String key = in.readUTF();
		tranEvent.setKey(key == null || (key.equals(NULL_STRING)) ? null: key);		
	}
	
	/**
	 * Walks result in order and reads both sections for each transaction, even when the policy
	 * discards them, so the stream stays aligned for the next transaction.
	 */
	protected void readTransactionsData(ObjectInputStream in, List<SimpleTransactionWrapper> result) throws IOException, ClassNotFoundException {
		int eventsCount = 0;
		int sourcesCount = 0;
		SearchDataModelRecordEventHelper helper = new SearchDataModelRecordEventHelper();
		
		// When both read options are set, conversion to full form wins over basic reduction.
		boolean convertToFullDataSource = isConvertToFullDataSource();
		
		boolean basicCloseTransactionOnly = false; 
		if (readPolicy != null) {
			basicCloseTransactionOnly = readPolicy.isBasicCloseTransactionOnly(); 
		}
		
		try {
			for (SimpleTransactionWrapper wrapper: result) {
				SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
				
				HashMap<String, SearchDataModelEvent> idsMap = new HashMap<>();
				
				ArrayList<SearchDataModelNodeEvent> list = new ArrayList<>();
				
				int len = in.readInt();
				
				boolean addRoutines = true;
				
				for (int j = 0; j < len; j++) {
					SearchDataModelRoutineEvent routineEvent = createRoutineEvent();
					
					// The default readRoutineNode returns null, so the source object is read here;
					// an override may instead return the object itself.
					Object obj = readRoutineNode(in, routineEvent);
					if (obj == null) {
						obj = in.readObject();
					}					
					// With a loader, the nodes stay in the file and are loaded through a nodes
					// loader, so the list is not set on the transaction. Without one, an embedded
					// ArrayList of routines replaces the list.
					if (obj instanceof SearchDataModelRoutineMultiEvent) {
						SearchDataModelRoutineMultiEvent multiEvent = (SearchDataModelRoutineMultiEvent) obj;
						if (multiEvent.getRoutinesLoader() != null) {
							multiEvent.getRoutinesLoader().updateWithTransactionWrapper(wrapper);
						}
						
						if (multiEvent.getRoutinesLoader() != null) {
							tranEvent.setDataLoader(new SearchEventTransactionNodesLoader(multiEvent.getRoutinesLoader()));
							addRoutines = false;
						} else {
							List<SearchDataModelNodeEvent> routines = multiEvent.getRoutines();
							if (routines instanceof ArrayList<?>) {
								list = (ArrayList<SearchDataModelNodeEvent>) routines;
								eventsCount += list.size();
								sourcesCount += list.size();
							}
						}
						
					} else {					
						eventsCount++;								
						
						SearchDataModelEvent sourceEvent = null;						
						// The marker is a String, not an event, so the source stays null for it.
						if (obj instanceof SearchDataModelEvent) {
							sourceEvent = (SearchDataModelEvent) obj;
							if (convertToFullDataSource) {
								sourceEvent = helper.fromBasicEvent(sourceEvent);
							} else if (isReadDataSourceBasic()) {
								sourceEvent = helper.toBasicRecordEvent(sourceEvent);
							}
							
							sourcesCount++;
						}
						routineEvent.setSourceEvent(sourceEvent);
						
						list.add(routineEvent);
										
						// Records each node's source, null included, for the map section to reuse.
						idsMap.put(routineEvent.getNodeId(), sourceEvent);			
					}
				}
				// Under the basic-close-only policy, closed transactions still have both sections
				// read, but neither nodes nor the names map are attached.
				boolean isBasicOnly = false;
				if (basicCloseTransactionOnly) {
					if (tranEvent.isClosed()) {
						isBasicOnly = true;
					}
				}
				if (addRoutines && (!isBasicOnly)) {
					tranEvent.setNodes(list);
				}
				
				
	
				HashMap<String, SearchDataModelNodeEvent> routineToId = new HashMap<>();	
				
				len = in.readInt();
				for (int j = 0; j < len; j++) {
					SearchDataModelRoutineEvent routineEvent = createRoutineEvent();						
					eventsCount++;
					Object obj = readRoutineNode(in, routineEvent);
					if (obj == null) {
						obj = in.readObject();
					}					
									
					SearchDataModelEvent sourceEvent = null;
					// The writer sent the marker for ids seen in the list section, so their source
					// comes from idsMap, even when it is null.
					if (!idsMap.containsKey(routineEvent.getNodeId())) {
						if (obj instanceof SearchDataModelEvent) {
							sourceEvent = (SearchDataModelEvent) obj;
							if (convertToFullDataSource) {
								sourceEvent = helper.fromBasicEvent(sourceEvent);
							} else if (isReadDataSourceBasic()) {
								sourceEvent = helper.toBasicRecordEvent(sourceEvent);
							}
							
							sourcesCount++;
						}											
					} else {
						sourceEvent = idsMap.get(routineEvent.getNodeId());
					}

					routineEvent.setSourceEvent(sourceEvent);								
					
					// The rebuilt map is keyed by paradigm id: nodes without one are dropped, and
					// for a repeated id the last node wins.
					if (routineEvent.getParadigmId() != null) {
						routineToId.put(routineEvent.getParadigmId(), routineEvent);
					}
				}
				
				if (!isBasicOnly) {
					tranEvent.setNodesNamesMap(routineToId);
				}
			}
		} finally {
			// Failures in dispose are swallowed so they do not replace an exception thrown while
			// reading.
			try {
				helper.dispose();
			} catch (Throwable ignored) {
			}
		}		
	}
	
	protected SearchDataModelRoutineEvent createRoutineEvent() {
		return new SearchDataModelRoutineEvent();
	}
	
	/**
	 * Reads the routine header; returning null tells readTransactionsData to read the source
	 * object itself.
	 */
	protected Object readRoutineNode(ObjectInputStream in, SearchDataModelRoutineEvent event) throws IOException, ClassNotFoundException {
		readTransactionNode(in, event);
		
		return null;
	}
	
	
	
	protected void readTransactionNode(ObjectInputStream in, SearchDataModelNodeEvent event) throws IOException {				
		event.setNodeId(in.readUTF());
		String paradigmId = in.readUTF();
		event.setParadigmId(((paradigmId == null) || (paradigmId.length() == 0)) ? null : paradigmId); 		
		event.setTime(in.readLong());
		event.setStartTime(in.readLong());
		event.setEndTime(in.readLong());
		event.setEventsCount(in.readInt());
	}

	public boolean isReadTransactionsData() {
		return readTransactionsData;
	}

	public void setReadTransactionsData(boolean readTransactionsData) {
		this.readTransactionsData = readTransactionsData;
	}

	/**
	 * Removes the first wrapper holding this same event instance (compared with ==); the break
	 * stops the for-each right after the removal, which avoids a ConcurrentModificationException.
	 */
	public void removeTransactionEvent(SearchDataModelTransactionEvent event) {
		if ((wrappers != null) && (!wrappers.isEmpty())) {
			for (SimpleTransactionWrapper simpleTransactionWrapper: wrappers) {
				if (simpleTransactionWrapper.getTranEvent() == event) {
					wrappers.remove(simpleTransactionWrapper);
					break;
				}
			}
		}		
	}

	public boolean isWriteDataSourceBasic() {
		return (writePolicy == null) ? false : writePolicy.isWriteDataSourceBasic();
	}

	/**
	 * Returns -1 when there is no write policy, and writeTransactionsData then never spills.
	 */
	protected int getNumOfEventsForPersistency() {
		int numOfEventsForPersistency = -1;
		
		if (writePolicy != null) {
			numOfEventsForPersistency = writePolicy.getNumberOfEventsForInnerPersistency();  
		}
		return numOfEventsForPersistency;
	}
	
	public boolean isReadDataSourceBasic() {
		return (readPolicy == null) ? false : readPolicy.isBasicDataSourceOnly();
	}

	public boolean isConvertToFullDataSource() {
		return (readPolicy == null) ? false : readPolicy.isConvertToFullDataSource();
	}
	
	public void setKeepDataSourceBasic(boolean keepDataSourceBasic) {
		this.keepDataSourceBasic = keepDataSourceBasic;
	}

	
	public SimpleTransactionsRepositoryWritePolicy getWritePolicy() {
		return writePolicy;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	
	public ReadTransactionRepositoryPolicy getReadPolicy() {
		return readPolicy;
	}

	public void setReadPolicy(ReadTransactionRepositoryPolicy readPolicy) {
		this.readPolicy = readPolicy;
	}

	
	public SimpleSegementTransactionsWrapperBytes getBytes() {
		return bytes;
	}

	public void setBytes(SimpleSegementTransactionsWrapperBytes bytes) {
		this.bytes = bytes;
	}

	public void clearBytes() {
		setBytes(null);
	}
	
}
