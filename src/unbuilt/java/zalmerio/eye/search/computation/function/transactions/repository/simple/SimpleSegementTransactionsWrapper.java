/*
 * Serializes a list of transaction wrappers in a custom two-part stream format and reads it back.
 * The basic part writes a count, then each transaction's node fields, state and key. The data part
 * then writes, per transaction and in the same order, its routine list and its name-keyed routine
 * map, each routine followed by its source event or a marker. Both parts can be written and read
 * separately, but data must follow basic, and the reader must hold the wrappers the basic read
 * produced. Read and write policies choose reduced record sources, conversion on read, and when
 * large routine lists move to side files behind one loader-backed routine.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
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

/**
 * A simple manager for writing and reading transactions to segment file.
 */
public class SimpleSegementTransactionsWrapper implements Serializable {

	private static final long serialVersionUID = 3898820671630068347L;

	/**
	 * Marker written in place of a null key or a missing or repeated source event, so each routine
	 * is still followed by exactly one object; readers compare against it to restore null.
	 */
	protected static final String NULL_STRING = new String(new byte[]{0x01,0x02});

	protected static final boolean doPrint = false;
	protected transient Logger log = Logger.getLogger(getClass());

	protected List<SimpleTransactionWrapper> wrappers = new ArrayList<SimpleTransactionWrapper>();

	protected boolean readTransactionsData = true;


	protected boolean keepDataSourceBasic = true;
	protected SimpleTransactionsRepositoryWritePolicy writePolicy = null;
	protected ReadTransactionRepositoryPolicy readPolicy = null;

	public SimpleSegementTransactionsWrapper() {
		
	}
	
	public SimpleSegementTransactionsWrapper(List<SimpleTransactionWrapper> wrappers) {
		this.wrappers = wrappers;
	}
	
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
	 * Java serialization calls this instead of default field writing, so the stream holds only the
	 * custom transaction format; policies and flags are not written.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		writeTransactionsObject(out);
	}

	public void writeTransactionsObject(java.io.ObjectOutputStream out) throws IOException {
		writeTransactions(out, wrappers);
	}

	/**
	 * Writes only the basic half; a reader must call readTransactionsObjectBasic at the same
	 * stream position.
	 */
	public void writeTransactionsObjectBasic(java.io.ObjectOutputStream out) throws IOException {
		writeTransactionsBasic(out, wrappers);
	}

	/**
	 * Writes only the data half; it must come after the basic half, for the same wrappers in the
	 * same order.
	 */
	public void writeTransactionsObjectData(java.io.ObjectOutputStream out) throws IOException {
		writeTransactionsData(out, wrappers);
	}



	protected void writeTransactions(java.io.ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers
		) throws IOException {
		// The order must match readTransactions, which rebuilds the wrappers from the basic half
		// before filling them from the data half.
		writeTransactionsBasic(out, wrappers);
		writeTransactionsData(out, wrappers);
	} 

	/**
	 * The count includes only wrappers with a transaction event, matching the non-null events
	 * written after it.
	 */
	protected void writeTransactionsBasic(java.io.ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers
			) throws IOException {
		int count = 0;
		for (SimpleTransactionWrapper wrapper : wrappers) {
			if (wrapper.getTranEvent() != null) {
				count++;
			}
		}
		out.writeInt(count);
		for (SimpleTransactionWrapper wrapper : wrappers) {
			SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
			if (tranEvent != null) {
				writeTransactionsBasic(out, tranEvent);
			}			
		}
	}

	/**
	 * Writes the node fields, then state, then key; readTransactionsBasic reads them back in this
	 * same order.
	 */
	protected void writeTransactionsBasic(java.io.ObjectOutputStream out, SearchDataModelTransactionEvent tranEvent
		) throws IOException {
		writeTransactionNode(out, tranEvent);
		out.writeInt(tranEvent.getState());
		// writeUTF cannot take null, so a missing key is written as the marker and read back as
		// null.
		out.writeUTF(tranEvent.getKey() == null ? NULL_STRING : tranEvent.getKey());

	}

	protected void writeTransactionsData(java.io.ObjectOutputStream out, List<SimpleTransactionWrapper> wrappers
		) throws IOException {

		int eventsCount = 0;
		int sourcesCount = 0;

		SearchDataModelRecordEventHelper helper = new SearchDataModelRecordEventHelper();
		// Created lazily, once per call, from the segment of the first transaction whose list
		// overflows; it is then reused for every later transaction in the same write.
		File multEventFilePath = null;
		for (SimpleTransactionWrapper simpleTransactionWrapper : wrappers) {
			SearchDataModelTransactionEvent tranEvent = simpleTransactionWrapper.getTranEvent();
			if (tranEvent == null) {
				continue;
			}


			// Node ids written in the list section. The map section writes the marker for these
			// ids instead of repeating their source, and the reader fills them back in from its id
			// map.
			HashSet<String> set = new HashSet<String>(); 
			// Defaults from the write policy; a loader-backed "multi" routine forces a full write
			// so its source is not reduced.
			boolean writeDataSourceOnly = isWriteDataSourceBasic();
			ArrayList<SearchDataModelNodeEvent> list = null;
			// Nodes still held by a lazy loader are not loaded; their routine loader is reused by
			// writing one "multi" routine that wraps it.
			if ((!tranEvent.isNodesLoaded()) && (tranEvent.getDataLoader() instanceof SearchEventTransactionNodesLoader)) {
				SearchEventTransactionNodesLoader transactionNodesLoader = (SearchEventTransactionNodesLoader)tranEvent.getDataLoader();
				SearchDataModelRoutinesEventsLoader routineLoader = transactionNodesLoader.getRoutineLoader();
				SearchDataModelRoutineEvent routineForMultiEvent = createRoutineForMultiEvent(
						simpleTransactionWrapper, routineLoader, list);
				list = new ArrayList<>();
				list.add(routineForMultiEvent);
				writeDataSourceOnly = false;
			}
			else {
				list = tranEvent.getNodes();
				int numOfEventsForPersistency = getNumOfEventsForPersistency();
				// Offload only when a threshold is set and exceeded. With a threshold of 100 and
				// 150 nodes, the list goes to a side file and one routine is written; with no
				// write policy the threshold is -1 and offloading is off.
				if ((numOfEventsForPersistency >= 0) 
					&& (list != null) && (list.size() > numOfEventsForPersistency)) {
					if (multEventFilePath == null) {
						multEventFilePath = createMultiEventFilePath(simpleTransactionWrapper.getSegment());
					}
					// Null when the events folder could not be obtained; the full list is then
					// written inline.
					SearchDataModelRoutinesEventsLoader loader = createSearchDataModelRoutinesEventsLoader(simpleTransactionWrapper, multEventFilePath);
					
					if (loader != null) {
						// If writing the side file throws, the exception is ignored and the
						// original node list is written inline.
						try {
							loader.writeRoutines(list);
							SearchDataModelRoutineEvent routineForMultiEvent = createRoutineForMultiEvent(
								simpleTransactionWrapper, loader, list);
							list = new ArrayList<>();
							list.add(routineForMultiEvent);
							writeDataSourceOnly = false;
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
				
			// The routine count comes before the routines; a null list is written as zero.
			out.writeInt(list == null ? 0 : list.size());			
			if ((list != null) && (list.size() > 0)) {
				for (SearchDataModelNodeEvent searchDataModelNodeEvent : list) {
					// Every node must be a SearchDataModelRoutineEvent; any other type throws
					// ClassCastException.
					SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent)searchDataModelNodeEvent;
					writeRoutineNode(out, routineEvent);
					eventsCount++;
					SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
					if (sourceEvent != null) {
						// Only record events are reduced to their basic form; other source types
						// are written as they are.
						if (writeDataSourceOnly) {
							if (sourceEvent instanceof SearchDataModelRecordEvent) {
								SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent)sourceEvent;
								sourceEvent = helper.toBasicRecordEvent(recordEvent);
							}
						}
						out.writeObject(sourceEvent);
						sourcesCount++;

					}
					else {
						out.writeObject(NULL_STRING);
					}
					set.add(routineEvent.getNodeId());
				}
			}

			// The name-keyed map is written in full even when the list section was replaced by a
			// single "multi" routine.
			HashMap<String, SearchDataModelNodeEvent> map = tranEvent.getNodesNamesMap();
			out.writeInt(map == null ? 0 : map.size());
			if ((map != null) && (map.size() > 0)) {
				for (SearchDataModelNodeEvent searchDataModelNodeEvent : map.values()) {
					SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent)searchDataModelNodeEvent;
					writeRoutineNode(out, routineEvent);
					eventsCount++;
    							
					// Each source is written at most once per transaction; a routine already
					// written in the list section gets the marker here.
					if (!set.contains(routineEvent.getNodeId())) {
						SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
						if (sourceEvent != null) {
							
							if (writeDataSourceOnly) {
								if (sourceEvent instanceof SearchDataModelRecordEvent) {
									SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent)sourceEvent;
									sourceEvent = helper.toBasicRecordEvent(recordEvent);
								}
							}
							out.writeObject(sourceEvent);
							sourcesCount++;
						}
						else {
							out.writeObject(NULL_STRING);
						}
					}
					else {
						out.writeObject(NULL_STRING);
					}
				
				}
			}

		} 
	}

	/**
	 * Returns an "events" folder next to the segment file, creating that single level if needed.
	 * For example, a segment at /data/seg/s1.bin gives /data/seg/events. Returns null when the
	 * segment or its path is missing, or when mkdir fails.
	 */
	protected File createMultiEventFilePath(SimpleTransactionsSegment segment) {
		if (segment != null) {
			String filePath = segment.getFilePath();
			if (filePath != null) {
				File multEventFilePath = new File(filePath).getParentFile();
				multEventFilePath = new File(multEventFilePath, "events");
				if ((multEventFilePath.exists()) || (multEventFilePath.mkdir())) {
					return multEventFilePath;
				}
				
			}
		}
		return null;
	}

	/**
	 * Create a routine event whose source is a RoutineMultiEvent backed by the given loader.
	 * @param simpleTransactionWrapper
	 * @param loader
	 * @param list
	 * @return
	 */
	protected SearchDataModelRoutineEvent createRoutineForMultiEvent(
			SimpleTransactionWrapper simpleTransactionWrapper,
			SearchDataModelRoutinesEventsLoader loader, ArrayList<SearchDataModelNodeEvent> list) {
		// The reader recognises this routine by the type of its source, not by its "multi" node
		// id.
		SearchDataModelRoutineMultiEvent multiEvent = createSSearchDataModelRoutineMultiEvent(simpleTransactionWrapper, loader, list);
		SearchDataModelRoutineEvent routine = new SearchDataModelRoutineEvent();
		routine.setNodeId("multi");
		routine.setSourceEvent(multiEvent);
		return routine;
	}

	protected SearchDataModelRoutineMultiEvent createSSearchDataModelRoutineMultiEvent(
			SimpleTransactionWrapper simpleTransactionWrapper,
			SearchDataModelRoutinesEventsLoader loader, ArrayList<SearchDataModelNodeEvent> list) {
		SearchDataModelRoutineMultiEvent result = new SearchDataModelRoutineMultiEvent();
		result.setNodeId("multi");
		// The routines are left null so that only the loader is serialized; the reader takes the
		// loader branch whenever the loader is non-null.
		result.setRoutines(null);
		result.setRoutinesLoader(loader);
		return result;
	}

	protected SearchDataModelRoutinesEventsLoader createSearchDataModelRoutinesEventsLoader(
		SimpleTransactionWrapper simpleTransactionWrapper, File multiEventFilePath) {
		if (multiEventFilePath == null) {
			return null;
		}
		SearchDataModelRoutinesEventsLoader result = null;
		// Side file named after the transaction's node id; for example, node T42 gives T42.list
		// inside the events folder.
		File f = new File(multiEventFilePath, simpleTransactionWrapper.getTranEvent().getNodeId() + ".list");
		SearchDataModelRoutinesFileEventsLoader multiEventLoader = new SearchDataModelRoutinesFileEventsLoader(f.getAbsolutePath());
		result = multiEventLoader;
		return result;
	}

	/**
	 * The field order must match readTransactionNode. A null paradigm id is written as an empty
	 * string and read back as null, so an empty paradigm id also comes back as null. The node id
	 * must be non-null, since writeUTF rejects null.
	 */
	protected void writeTransactionNode(java.io.ObjectOutputStream out,
			SearchDataModelNodeEvent event) throws IOException {
		out.writeUTF(event.getNodeId());
		out.writeUTF(event.getParadigmId() == null ? "" : event.getParadigmId());
		out.writeLong(event.getTime());
		out.writeLong(event.getStartTime());
		out.writeLong(event.getEndTime());
		out.writeInt(event.getEventsCount());
	}

	protected void writeRoutineNode(java.io.ObjectOutputStream out,
			SearchDataModelRoutineEvent event) throws IOException {
		// Override point for per-routine fields; any change here needs a matching change in
		// readRoutineNode.
		writeTransactionNode(out, event);
	}

	

	/**
	 * Java serialization calls this on deserialization, and it replaces the wrapper list with what
	 * it reads from the stream.
	 */
	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		readTransactionsObject(in);
	}

	public void readTransactionsObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		wrappers = readTransactions(in);
	}

	public void readTransactionsObjectBasic(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		wrappers = readTransactionsBasic(in);
	}
	
	/**
	 * Fills the wrappers currently held, in list order, so they must be the ones returned by
	 * readTransactionsObjectBasic on the same stream.
	 */
	public void readTransactionsObjectData(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		if (wrappers != null) {
			readTransactionsData(in, wrappers);
		}
	}


	protected List<SimpleTransactionWrapper> readTransactions(java.io.ObjectInputStream in
			) throws IOException, ClassNotFoundException {
		
		List<SimpleTransactionWrapper> result = readTransactionsBasic(in);
		
		readTransactionsData(in, result);
		

		return result;
	}

	/**
	 * Factory that subclasses can override to read into their own transaction event type.
	 */
	protected SearchDataModelTransactionEvent createDefaultTransactionEvent() {
		return new SearchDataModelTransactionEvent();
	}

	protected List<SimpleTransactionWrapper> readTransactionsBasic(java.io.ObjectInputStream in
		) throws IOException, ClassNotFoundException {
		ArrayList<SimpleTransactionWrapper> result = new ArrayList<SimpleTransactionWrapper>(); 
		// Count written by writeTransactionsBasic. Each wrapper gets a fresh event and no segment.
		int length = in.readInt();
		for (int i=0; i<length; i++) {
			SimpleTransactionWrapper wrapper = new SimpleTransactionWrapper();
			SearchDataModelTransactionEvent tranEvent = createDefaultTransactionEvent();
			readTransactionsBasic(in, tranEvent);
			wrapper.setTranEvent(tranEvent);
			result.add(wrapper);
		}
		return result;
	}

	protected void readTransactionsBasic(java.io.ObjectInputStream in, SearchDataModelTransactionEvent tranEvent
		) throws IOException, ClassNotFoundException {
		
		readTransactionNode(in, tranEvent);
		tranEvent.setState(in.readInt());
		String key = in.readUTF();
		tranEvent.setKey(key == null ? null : (key.equals(NULL_STRING) ? null : key));
	}

	protected void readTransactionsData(java.io.ObjectInputStream in,  List<SimpleTransactionWrapper> result) throws IOException, ClassNotFoundException {
		int eventsCount = 0;
		int sourcesCount = 0;

		SearchDataModelRecordEventHelper helper = new SearchDataModelRecordEventHelper();
		// When both options are set, converting to a full data source wins over reducing to basic,
		// because the later check is an else-if.
		boolean convertToFullDataSource = isConvertToFullDataSource();	

		// With this policy, closed transactions keep only their basic fields. Their routines are
		// still read, so the stream stays in step, and are then discarded.
		boolean basicCloseTransactionOnly = false;
		if (this.readPolicy != null) {
			basicCloseTransactionOnly = this.readPolicy.isBasicCloseTransactionOnly();
		}

		try {
			for (SimpleTransactionWrapper wrapper : result) {
				SearchDataModelTransactionEvent tranEvent =  wrapper.getTranEvent();			
				// Maps each node id to the source read in the list section, so that map routines
				// written with the marker can reuse the same source instance.
				HashMap<String, SearchDataModelEvent> idsMap 
					= new HashMap<String, SearchDataModelEvent>();

				ArrayList<SearchDataModelNodeEvent> list 
					= new ArrayList<SearchDataModelNodeEvent>();
				int len = in.readInt();
				boolean addRoutines = true;
				for (int j=0; j<len; j++) {
					SearchDataModelRoutineEvent routineEvent = createRoutineEvent();
					// Subclasses may return the routine's object themselves; the base version
					// returns null, so the next stream object is read here.
					Object obj = readRoutineNode(in, routineEvent);
					if (obj == null) {
						obj = in.readObject();
					}
					if (obj instanceof SearchDataModelRoutineMultiEvent) {
						SearchDataModelRoutineMultiEvent multiEvent = (SearchDataModelRoutineMultiEvent)obj;
						if (multiEvent.getRoutinesLoader() != null) {
							// The loader is bound to the wrapper being read before it is installed
							// on the transaction.
							multiEvent.getRoutinesLoader().updateWithTransactionWrapper(wrapper);
						}
						// if loader
						if (multiEvent.getRoutinesLoader() != null) {
							// The nodes are left to be loaded later through the loader, so
							// addRoutines stays false and no node list is set.
							tranEvent.setDataLoader(new SearchEventTransactionNodesLoader(multiEvent.getRoutinesLoader()));
							addRoutines = false;
						}
						else {
							// Without a loader, the multi event's routines become the node list
							// only when they are held in an ArrayList; other list types are
							// ignored.
							List<SearchDataModelNodeEvent> routines = multiEvent.getRoutines();
							if (routines instanceof ArrayList<?>) {
								list = (ArrayList<SearchDataModelNodeEvent>)routines;
								eventsCount += list.size();
								sourcesCount += list.size();
							}
						}
					}
					else {
						eventsCount++;
						SearchDataModelEvent sourceEvent = null;
						// The marker is a String, not a SearchDataModelEvent, so a routine written
						// with the marker ends up with a null source.
						if (obj instanceof SearchDataModelEvent) {
							sourceEvent = (SearchDataModelEvent)obj;
							if (convertToFullDataSource) {
								sourceEvent = helper.fromBasicEvent(sourceEvent);
							}
							else if (isReadDataSourceBasic()) {
								sourceEvent = helper.toBasicRecordEvent(sourceEvent);
							}
							sourcesCount++;
						}
						routineEvent.setSourceEvent(sourceEvent);
						
						list.add(routineEvent);
						// The id is stored even when its source is null, so the containsKey check
						// below still matches it.
						idsMap.put(routineEvent.getNodeId(), sourceEvent);
					}
				}
				
				// For example, a closed transaction read with basicCloseTransactionOnly set gets
				// neither its node list nor its names map.
				boolean isBasicOnly = false;
				if (basicCloseTransactionOnly) {
					if (tranEvent.isClosed()) {
						isBasicOnly = true;
					}
				}
				if (addRoutines && ! isBasicOnly) {
					tranEvent.setNodes(list);
				}
				
				HashMap<String, SearchDataModelNodeEvent> routineToId 
					= new HashMap<String, SearchDataModelNodeEvent>();
				len = in.readInt();
				for (int j=0; j<len; j++) {
					SearchDataModelRoutineEvent routineEvent = createRoutineEvent();
					eventsCount++;
					Object obj = readRoutineNode(in, routineEvent);
					if (obj == null) {
						obj = in.readObject();
					}
					SearchDataModelEvent sourceEvent = null;
					// An id not seen in the list section takes the object just read; a seen id
					// ignores the marker read here and reuses the list section's source.
					if (!idsMap.containsKey(routineEvent.getNodeId())) {
						if (obj instanceof SearchDataModelEvent) {
							sourceEvent = (SearchDataModelEvent)obj;	
							if (convertToFullDataSource) {
								sourceEvent = helper.fromBasicEvent(sourceEvent);
							}
							else if (isReadDataSourceBasic()) {
								sourceEvent = helper.toBasicRecordEvent(sourceEvent);
							}
							sourcesCount++;
						}
					}
					else {
						sourceEvent = idsMap.get(routineEvent.getNodeId());
					}
					
					routineEvent.setSourceEvent(sourceEvent);
					// Routines without a paradigm id are read but not kept. If two routines share
					// a paradigm id, the later one wins.
					if (routineEvent.getParadigmId() != null) {
						routineToId.put(routineEvent.getParadigmId(), routineEvent);
					}
				}
				if (! isBasicOnly) {
					tranEvent.setNodesNamesMap(routineToId);
				}

			} 
		}
		finally {
			// The helper is disposed even when reading throws, and errors from dispose are
			// swallowed so they do not replace the reading exception.
			try {
				helper.dispose();
			}
			catch (Throwable ex) {
				
			}
		}
	}

	protected SearchDataModelRoutineEvent createRoutineEvent() {
		return new SearchDataModelRoutineEvent();
	}

	/**
	 * Override point: a subclass can read extra fields and return the routine's object. Returning
	 * null tells the caller to read the next object itself.
	 */
	protected Object readRoutineNode(ObjectInputStream in,
		SearchDataModelRoutineEvent event) throws IOException, ClassNotFoundException {
		readTransactionNode(in, event);
		return null;
	}	

	protected void readTransactionNode(java.io.ObjectInputStream in,
			SearchDataModelNodeEvent event) throws IOException {
		event.setNodeId(in.readUTF());
		String paradigmId = in.readUTF();
		event.setParadigmId(paradigmId == null ? null : (paradigmId.length() == 0 ? null : paradigmId));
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

	public void removeTransactionEvent(SearchDataModelTransactionEvent event) {
		if ((wrappers == null) || (wrappers.isEmpty())) {
			return;
		}
		// Matches by identity, not equals, and removes only the first wrapper holding this exact
		// event.
		SimpleTransactionWrapper wrapper = wrappers.stream().filter(w -> w.getTranEvent()==event).findFirst().orElse(null);
		if (wrapper != null) {
			wrappers.remove(wrapper);
		}
	}

	/**
	 * False when no write policy is set.
	 */
	public boolean isWriteDataSourceBasic() {
		boolean result = false;
		if (writePolicy != null) {
			result = writePolicy.isWriteDataSourceBasic();
		}
		return result;
	}

	/**
	 * -1 when no write policy is set, which turns off offloading routine lists to side files.
	 */
	protected int getNumOfEventsForPersistency() {
		int numOfEventsForPersistency = -1;
		if (writePolicy != null) {
			numOfEventsForPersistency = writePolicy.getNumberOfEventsForInnerPersistency();
		}
		return numOfEventsForPersistency;
	}

	/**
	 * False when no read policy is set.
	 */
	public boolean isReadDataSourceBasic() {
		boolean result = false;
		if (readPolicy != null) {
			result = readPolicy.isBasicDataSourceOnly();
		}
		return result;
	}

	/**
	 * False when no read policy is set; when true, it takes precedence over reducing sources to
	 * basic on read.
	 */
	public boolean isConvertToFullDataSource() {
		boolean result = false;
		if (readPolicy != null) {
			result = readPolicy.isConvertToFullDataSource();
		}
		return result;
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
}
