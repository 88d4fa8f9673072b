/*
 * Builds one node sequence per process from log records, finds two-node steps that recur within
 * each sequence, and uses them to cut sequences into path segments whose durations are checked
 * against stored statistics. analyze is called once per record: it appends a node to the sequence
 * for the record's processId and records that node's time-unit results. updateResults then runs
 * five stages in a fixed order, and they hand data to each other through shared fields. sequences
 * and analysisUnits feed segment generation and are set to null afterwards, so init must run
 * before the next batch of records. Segments with the same path string are grouped in
 * pathSequences, which is kept across updates, and segments much slower than their stored average
 * are reported as weighted time-exception errors.
 */
package zalmerio.eye.analytics.analyzer.impl.path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerError;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.ZalmeRioAbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequenceAnalysisUnit;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequenceNode;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequences;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

/**
 * PathAnalyzer class handles logs that are related to paths/scenarios/systemFlow
 * it generates statistics report about the different paths
 */
public class PathAnalyzer extends ZalmeRioAbstractAnalyzer {

	/**
	 * Field names passed with each record to getKey: the first picks the sequence a record joins,
	 * the second names the node it adds.
	 */
	public static final String KEY_PROCESS_ID = "processId";
	public static final String KEY_NODE_KEY = "nodeKey";
	public static final String ANALYZER_KEY = "path";
	
	public static final String PATH_ANALYZER_STATISTICS_ROOT_DIR = ANALYZER_STATISTICS_ROOT_DIR + "path/";
	public static final String PATH_ANALYZER_STATISTICS_FILE = "data.log";
	public static final String PATH_ANALYZER_STATISTICS_FILE_SEPERATOR = "$;$";
	
	/**
	 * Error type key for a slow path. Its string form, taken from AnalyzerError, is used as the
	 * error's id and name, and as its key in a result's data map.
	 */
	public static final String TIME_EXCEPTION_TYPE = "1";
	public static final String TIME_EXCEPTION_STRING = AnalyzerError.getErrorStringFromKey(TIME_EXCEPTION_TYPE);

	/**
	 * Maps processId to the PathSequence built by analyze. Set to null at the end of
	 * generatePathSequences.
	 */
	protected HashMap sequences;
	/**
	 * Maps a sequence id to its sorted list of recurring analysis units. Filled by
	 * analyzeSequences and read by generatePathSequences.
	 */
	protected HashMap analysisUnits;
	/**
	 * Groups of segments that share a path string. This list is never reset, so groups keep
	 * growing across updateResults calls.
	 */
	protected List pathSequences;
	/**
	 * Groups built during a single update, one per path string, before they are merged into
	 * pathSequences.
	 */
	protected List tmpPathSequences;
	/**
	 * Maps a path string to its group's position in pathSequences. Rebuilt after each merge
	 * because merging shifts positions.
	 */
	protected HashMap pathSequencesIndexing;
	/**
	 * Maps a path string to its group's position in tmpPathSequences, so addTempPathSequence can
	 * find an existing group without scanning.
	 */
	protected HashMap tmpPathSequencesIndexing;
	/**
	 * Maps each node object to its own map of per-time-unit AnalyzerResult objects. These are the
	 * results that addExceptionalSequenceToTimeResults marks.
	 */
	protected HashMap nodesToResultsByTimeUnit;

	public PathAnalyzer() {
		super();
		sequences 					= new HashMap();
		analysisUnits 				= new HashMap();
		pathSequences 				= new ArrayList();
		tmpPathSequences			= new ArrayList();
		pathSequencesIndexing 		= new HashMap();
		tmpPathSequencesIndexing 	= new HashMap();
		nodesToResultsByTimeUnit 	= new HashMap();
    }
	
	/**
	 * Only the per-batch maps are recreated here. pathSequences, both indexing maps and
	 * nodesToResultsByTimeUnit keep their contents.
	 */
	public void init(AnalyticsQuery analyticsQuery) {
		super.init(analyticsQuery);
		sequences 			= new HashMap();
		analysisUnits 		= new HashMap();
	}

	/**
	 * this function is called for every log that should be handled by path analyzer.
	 * the function does the basic analysis on the log.
	 */
	public void analyze(LogRecord record, AnalyticsMetaData metaData) {	
		String processId  			= getProcessId(record);
		String nodeKey				= getNodeKey(record);
		long nodeTimestamp			= getEventTimestamp(record);
		DataReference nodeDataReference = getDataReference(record);
		PathSequenceNode node;
		PathSequence sequence;
				
		// getSequence returns null for a null or empty processId as well as for an unseen one.
		// Such records therefore always start a fresh sequence, which then replaces whatever was
		// stored under that key.
		sequence = getSequence(processId);
		if (sequence == null) {
			sequence = new PathSequence(processId);
		}
		
		// Bundles the node's values into a request so that createSequenceNode, which is protected,
		// can be overridden with a different input.
		PathSequenceNodeRequest request = new PathSequenceNodeRequest();
		request.setNodeKey(nodeKey);
		request.setNodeTimestamp(nodeTimestamp);
		request.setNodeDataReference(nodeDataReference);
		node = createSequenceNode(request);
		
		addNodeKeyToSequence(sequence, node);
		// For a sequence that already exists this put stores the same object again. For a new
		// sequence it is what registers it.
		addSequence(processId, sequence);
		
		// to save the node and it's timeUnits statistics
		saveNodeToResultsByTime(node);
	}
	
	protected String getProcessId(LogRecord record) {
		return getKey(record, KEY_PROCESS_ID);
	}
	
	protected String getNodeKey(LogRecord record) {
		return getKey(record, KEY_NODE_KEY);
	}

	public HashMap getSequences() {
		return sequences;
	}
	
	protected PathSequence getSequence(String processId) {
		return getSequence(sequences, processId);
	}
	
	/**
	 * Takes the map as a parameter so other maps can be searched with the same empty-id rule.
	 */
	protected PathSequence getSequence(HashMap sequences, String processId) {
        PathSequence sequence = null;
        if (processId == null || processId.length() == 0) {
        	return null;
        }
        
        sequence = (PathSequence)sequences.get(processId);
        
        return sequence;    
	}
	
	protected void addNodeKeyToSequence(PathSequence sequence, PathSequenceNode node) {
		sequence.addSequenceNode(node);
	}
	
	protected PathSequenceNode createSequenceNode(PathSequenceNodeRequest request) {
		PathSequenceNode node = new PathSequenceNode();
		node.setKey(request.getNodeKey());
		node.setTimestamp(request.getNodeTimestamp());
		node.setDataReference(request.getNodeDataReference());
		return node;
	}

	public void setSequences(HashMap sequences) {
		this.sequences = sequences;
	}
	
	protected void addSequence(String processId, PathSequence sequence) {
		addSequence(sequences, processId, sequence);
	}
	
	protected void addSequence(HashMap sequences, String processId, PathSequence sequence) {
		sequences.put(processId, sequence);
	}
	
	public void setAnalysisUnits(HashMap analysisUnits) {
		this.analysisUnits = analysisUnits;
	}
	
	// maps each node to a list<AnalyzerResult> of it's timeunit
	protected void saveNodeToResultsByTime(PathSequenceNode node) {
		// get the timeunit map from the node map
		HashMap resultsByTime 	= (HashMap)nodesToResultsByTimeUnit.get(node);
        // The node's time-unit map is created on first sight. putAll then copies the current
        // resultsByTimeUnit mappings into it, and only the references are copied. Marking one of
        // these AnalyzerResult objects later is therefore seen through every map that holds it.
        if (resultsByTime == null) {
        	resultsByTime = new HashMap();
        	nodesToResultsByTimeUnit.put(node, resultsByTime);
        }

		//add the timeunit map of the current node to the map or create new and add
		resultsByTime.putAll(resultsByTimeUnit);
	}
	
	/**
	 * The order of the stages matters. generatePathSequences reads the analysisUnits that
	 * analyzeSequences filled and then nulls both maps. Merging shifts positions in pathSequences,
	 * so the indexing must be rebuilt after it. generateResults reads the merged groups.
	 */
	public void updateResults() {
		// analyze the different request paths
		analyzeSequences();
		
		// generate path sequences after analyze
		generatePathSequences();
		
		// merge all the path sequences together
		mergePathSequences();
		
		// update the indexing of path sequences by their path sequence key
		updatePathSequencesIndexing();
		
		// generate the analyzer results from the pathSequences
		generateResults();
	}
	
	
	protected void analyzeSequences() {
		analyzeSequences(getSequences());
	}
	
	/**
	 * function that loops on the different paths (requests) to generate their analysis units.
	 * an analysis unit is a short consecutive node list that demonstrates
	 * the nature of path sequence in a more abstract mode.
	 */
	protected void analyzeSequences(HashMap pathSequences) {
		// Despite the parameter name, the results go into the analysisUnits field, keyed by each
		// sequence's id.
		Collection pathSequencesCollection = pathSequences.values();
		Iterator it = pathSequencesCollection.iterator();
		PathSequence sequence = null;
		List reoccuringUnits = null;
		List sortedReocuringUnits = null;		
		
		while (it.hasNext()) {
			sequence = (PathSequence)it.next();
			reoccuringUnits = analyzeSequence(sequence);
			sortedReocuringUnits = getSortedReocuringUnits(reoccuringUnits); // sort by the indexes
			analysisUnits.put(sequence.getId(), sortedReocuringUnits);
		}
	}
	
	/**
	 * Slides a two-node window over the sequence and keeps only the steps that recur, merged into
	 * longer runs where possible. Example: nodes A B C A B C give units AB@0, BC@1, CA@2, AB@3 and
	 * BC@4. CA occurs once and is dropped. AB and BC merge into ABC@0 and ABC@3, and the method
	 * returns both ABC units.
	 */
	protected List analyzeSequence(PathSequence sequence) {
		List analysisUnits = new ArrayList();
		List reoccuringUnits = new ArrayList();
		List result = new ArrayList();
		
		List sequenceNodes = null;
		List subSequenceNodes = null;
		List unitIndexes = null;
		
		PathSequenceNode sequenceNode = null;
		PathSequenceNode n0 = null;
		PathSequenceNode n1 = null;
		PathSequenceAnalysisUnit analysisUnit = null;
		PathSequenceAnalysisUnit tmp = null;

		String analysisUnitShortString = null;
		
		HashMap analysisUnitsIndexes = new HashMap(); // analysisUnitId -> indexes(locations) on stream
		HashMap indexToReoccuringUnit = new HashMap(); // for fast reseek
		
		sequenceNodes = sequence.getSequenceNodes();
		// For n nodes this makes n-1 units, and none when there are fewer than two nodes. Unit i
		// covers nodes i and i+1, so i is both its position in the local analysisUnits list and
		// the node index where it starts.
		for (int i = 0; i + 2 <= sequenceNodes.size(); i += 1) {
			analysisUnit = new PathSequenceAnalysisUnit(sequence.getId());
			subSequenceNodes = sequenceNodes.subList(i, i + 2);
			for (int j = 0; j < subSequenceNodes.size(); j++) {
				sequenceNode = (PathSequenceNode)subSequenceNodes.get(j);
				analysisUnit.addSequenceNode(sequenceNode);
			}
			analysisUnit.addIndex(i);
			
			// save analysisUnit to overall stack - for later on stages
			analysisUnits.add(analysisUnit);
			
			// save the short analysisUnit string for final stages
			analysisUnitShortString = analysisUnit.toShortString();
			
			// save the current analysisUnit to stack
			if (!reoccuringUnits.contains(analysisUnitShortString)) {
				// reoccuringUnits holds each short string once, in the order it was first seen.
				reoccuringUnits.add(analysisUnitShortString);
			}
			
			// save the current reoccuringUnit to indexToReoccuring map
			indexToReoccuringUnit.put(new Integer(i), analysisUnit);
			
			// add location to analysis unit
			unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);
			// analysisUnitsIndexes collects every start index of each short string. A size above
			// one is what makes a step recurring.
			if (unitIndexes == null) {
				unitIndexes = new ArrayList();
				analysisUnitsIndexes.put(analysisUnitShortString, unitIndexes);
			}
			unitIndexes.add(new Integer(i));
		}
		
		// Loops backwards from the end of reoccuringUnits so that remove(i) never shifts an entry
		// that has not been visited yet.
		sequenceNodes = null;
		subSequenceNodes = null;
		
		// remove single indexed reoccuring units
		for (int i = reoccuringUnits.size() - 1; i >= 0; i--) {
			analysisUnitShortString = (String)reoccuringUnits.get(i);
			unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);
			// A step seen only once is removed from the candidates, and its single start index is
			// removed from the index map.
			if (unitIndexes.size() == 1) {
				reoccuringUnits.remove(i);
				indexToReoccuringUnit.remove(unitIndexes.get(0)); // remove form second index map
			}
			else { //remove repeating node together by the unitIndexes
				// Takes the first occurrence as a sample of the step. If both of its nodes have
				// the same short string (an A A step), every occurrence of that step is discarded.
				tmp = (PathSequenceAnalysisUnit)analysisUnits.get( ((Integer)unitIndexes.get(0)).intValue() );
				n0 = (PathSequenceNode)tmp.getSequence().getSequenceNodes().get(0);
				n1 = (PathSequenceNode)tmp.getSequence().getSequenceNodes().get(1);
				 
				if (n0.toShortString().equals(n1.toShortString())) {
					reoccuringUnits.remove(i);
					for (int j = 0; j < unitIndexes.size(); j++) {
						indexToReoccuringUnit.remove(unitIndexes.get(j)); // remove form second index map
					}
				}
			}
		}
		
		// handle mergeable units
		handleReoccuringUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit);
		
		// collect the analysis units of the remaining reoccuring units
		for (int i = 0; i < reoccuringUnits.size(); i++) {
			// Slots that handleMergeableUnits set to null are skipped. A merged unit was stored at
			// its first index, so analysisUnits.get returns the merged unit there.
			analysisUnitShortString = (String)reoccuringUnits.get(i);
			if (analysisUnitShortString != null) {
				unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);
				for (int j = 0; j < unitIndexes.size(); j += 1) {
					result.add(analysisUnits.get(((Integer)unitIndexes.get(j)).intValue()));
				}
			}	
		}
		
		return result;
	}
	
	/**
	 * The loop bound grows by the number of merged keys that get appended. Those new keys are
	 * visited in the same pass, so a merged run can be extended again, for example ABC into ABCD.
	 */
	protected void handleReoccuringUnits(List analysisUnits, HashMap analysisUnitsIndexes, List reoccuringUnits, HashMap indexToReoccuringUnit) {
		String reoccuringUnitShortString = null;
		List unitIndexes = null;
		
		List mergedUnitsList = new ArrayList(); // list<PathSequenceAnalysisUnit>
		List currentMergedUnitsList = null;
		
		HashMap mergedUnits = new HashMap(); // string(key0, key1) -> PathSequenceAnalysisUnit
		HashMap mergedUnitsIndexes = new HashMap(); // string(key0, key1) -> list<string(index1, index2)>
		
		HashMap currentMergedUnits = null;
		HashMap currentMergedUnitsIndexes = null;
		
		int numberOfReoccuringUnits = 0;
		int numberOfMergeableUnits = 0;
		int numberOfRemovedMergedUnits = 0;
		int numberOfAddedMergedUnits = 0;
		
		numberOfReoccuringUnits = reoccuringUnits.size();
		for (int i = 0; i < numberOfReoccuringUnits; i++) {
			reoccuringUnitShortString = (String)reoccuringUnits.get(i);
			if (reoccuringUnitShortString == null) {
				continue;
			}
			
			unitIndexes = (List)analysisUnitsIndexes.get(reoccuringUnitShortString);
			
			currentMergedUnitsList = new ArrayList();
			currentMergedUnits = new HashMap();
			currentMergedUnitsIndexes = new HashMap();
			
			// seek mergeable units
			numberOfMergeableUnits = seekMergeableUnits(analysisUnits, unitIndexes, indexToReoccuringUnit, 
					currentMergedUnitsList, currentMergedUnits, currentMergedUnitsIndexes);
			
			// A count of zero means no occurrence of this step is directly followed by another
			// recurring unit.
			if (numberOfMergeableUnits <= 0) {
				continue;
			}
			else {
				// remove mergeable units that appeared only once
				numberOfRemovedMergedUnits = removeSingleMergeUnits(currentMergedUnitsList, currentMergedUnits, currentMergedUnitsIndexes);
				// Each removed key had exactly one merged unit, so subtracting the number of
				// removed keys leaves the number of surviving merged units.
				numberOfMergeableUnits -= numberOfRemovedMergedUnits;
	
				if (numberOfMergeableUnits > 0) { //if there are mergeable units add them to the analyzer
					numberOfAddedMergedUnits = handleMergeableUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit, 
							currentMergedUnitsList, currentMergedUnits, currentMergedUnitsIndexes);
					numberOfReoccuringUnits += numberOfAddedMergedUnits;
					
					mergedUnitsList.addAll(currentMergedUnitsList);
					mergedUnits.putAll(currentMergedUnits);
					mergedUnitsIndexes.putAll(currentMergedUnitsIndexes);
				}
			}
		}
		
		// Runs once after every merge, on the final set of start indexes.
		handleOverlappingReoccuringUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit);
	}
	
	/**
	 * For each occurrence of a unit, looks for a recurring unit that starts on that unit's last
	 * node and, when the two share no node, builds their concatenation. Returns how many
	 * concatenations were built.
	 */
	protected int seekMergeableUnits(List analysisUnits, List unitIndexes, HashMap indexToReoccuringUnit, 
					List mergedUnitsList, HashMap mergedUnits, HashMap mergedUnitsIndexes) {
		int numberOfMergeableUnits = 0;
		
		Integer unitIndexInteger = null;
		int unitIndex = 0;
		int nextUnitIndex = 0;
		PathSequenceAnalysisUnit analysisUnit = null;
		PathSequenceAnalysisUnit tmp = null;
		PathSequenceAnalysisUnit merged = null;
		PathSequence sequence1 = null;
		PathSequence sequence2 = null;
		PathSequenceNode last = null;
		PathSequenceNode first = null;
		PathSequenceNode node = null;
		String mergedUnitsString = null;
		List mergedUnitList = null;
		List mergedUnitsIndexesList = null;
		
		for (int i = 0; i < unitIndexes.size(); i++) {
			unitIndexInteger = (Integer)unitIndexes.get(i);
			unitIndex = unitIndexInteger.intValue();;
			analysisUnit = (PathSequenceAnalysisUnit)analysisUnits.get(unitIndex);
			sequence1 = analysisUnit.getSequence();
			last = (PathSequenceNode)sequence1.getSequenceNodes().get( analysisUnit.getSequenceLength() - 1 );

			// The last node sits at unitIndex + length - 1, and that is also where a following
			// unit would start. Example: a two-node unit at 0 has next index 1, and a three-node
			// unit at 3 has next index 5.
			nextUnitIndex = unitIndex + analysisUnit.getSequenceLength() - 1;
			if (nextUnitIndex < analysisUnits.size()) {
				tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(new Integer(nextUnitIndex));
				if (tmp == null) {
					continue;
				}
				else { // tmp != null
					sequence2 = tmp.getSequence();
					first = (PathSequenceNode)sequence2.getSequenceNodes().get(0);
					// This is a reference comparison, so both units must hold the very same node
					// object from this sequence.
					if (last == first) {
						if (!hasCommonNode(sequence1, sequence2)) {
							numberOfMergeableUnits += 1;
	
							// create the new merged unit
							merged = new PathSequenceAnalysisUnit(analysisUnit.getId());
							// The merged unit takes all nodes of the first unit and the second
							// unit's nodes without its first one, which is the shared node. AB
							// with BC gives ABC, stored under the first unit's start index.
							for (int k = 0; k < sequence1.getSequenceNodes().size(); k++) {
								node = (PathSequenceNode)sequence1.getSequenceNodes().get(k);
								merged.addSequenceNode(node);
							}
							for (int k = 1; k < sequence2.getSequenceNodes().size(); k++) {
								node = (PathSequenceNode)sequence2.getSequenceNodes().get(k);
								merged.addSequenceNode(node);
							}
							merged.addIndex(unitIndex);
							
							// The key joins both short strings with a comma, and the matching
							// index entry joins both start indexes the same way, as in "0,1".
							mergedUnitsString 	= analysisUnit.toShortString() + "," + tmp.toShortString();
							// add merged unit to temporary mergedUnitsList
							mergedUnitsList.add(merged);
							
							// seek unit in the temporary mergedUnits map
							mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
							// mergedUnits lists and mergedUnitsIndexes lists for a key are
							// appended in the same step, so position i in one matches position i
							// in the other. handleMergeableUnits relies on this pairing.
							if (mergedUnitList == null) { // if it's get list of merged units, add current merged unit to it
								mergedUnitList = new ArrayList();
								mergedUnits.put(mergedUnitsString, mergedUnitList);
							}
							mergedUnitList.add(merged);
							
							// seek unit indexes in the temporary mergedUnitsIndexes map
							mergedUnitsIndexesList = (List)mergedUnitsIndexes.get(mergedUnitsString);
							if (mergedUnitsIndexesList == null) { // if it's get list of merged units indexes, add current merged unit index to it
								mergedUnitsIndexesList = new ArrayList();
								mergedUnitsIndexes.put(mergedUnitsString, mergedUnitsIndexesList);
							}
							mergedUnitsIndexesList.add(unitIndex + "," + nextUnitIndex);
						}
					}
				}
			}
		}
		
		return numberOfMergeableUnits;
	}

	/**
	 * determine if the given sequences has a common node (not the header/footer)
	 */
	protected boolean hasCommonNode(PathSequence sequence1, PathSequence sequence2) {
		// Returns true as soon as any node of the shorter sequence passes containsNode on the
		// longer one. When the lengths are equal, sequence1 is the one scanned.
		boolean hasCommonNode = false;

		PathSequence source = null;
		PathSequence target = null;
		List sourceNodes = null;
		PathSequenceNode sourceNode = null;
		
		// choose a source-shorter sequence, target-longer sequence
		if (sequence1.getSequenceLength() > sequence2.getSequenceLength()) {
			source = sequence2;
			target = sequence1;
		}
		else { // sequence1 is shorter
			source = sequence1;
			target = sequence2;
		}
			
		// iterate all nodes from source
		sourceNodes = source.getSequenceNodes();
		for (int i = 0; i < sourceNodes.size(); i++) {
			sourceNode = (PathSequenceNode)sourceNodes.get(i);
			if (target.containsNode(sourceNode, true)) {
				hasCommonNode = true;
				break;
			}
		}
		return hasCommonNode;
	}
	
	protected int removeSingleMergeUnits(List mergedUnitsList, HashMap mergedUnits, HashMap mergedUnitsIndexes) {
		Iterator it = mergedUnitsIndexes.entrySet().iterator();
		Map.Entry entry = null;
		String mergedUnitsString = null;
		List mergedUnitsIndexesList = null;
		List mergedUnitList = null;
		List mergedUnitsIndexesToRemove = new ArrayList();
		
		PathSequenceAnalysisUnit merged = null;
		int numberOfRemovedMergedUnits = 0;
		
		// Keys are gathered first and removed after the loop, because removing them from
		// mergedUnitsIndexes while iterating its entry set would throw
		// ConcurrentModificationException.
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			mergedUnitsString = (String)entry.getKey();
			
			mergedUnitsIndexesList = (List)entry.getValue();
			
			// A concatenation that appears only once is not a pattern, so its unit and key are
			// dropped.
			if (mergedUnitsIndexesList.size() == 1) {
				mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
				merged = (PathSequenceAnalysisUnit)mergedUnitList.get(0);
				mergedUnitsList.remove(merged);
				mergedUnits.remove(mergedUnitsString);
				mergedUnitsIndexesToRemove.add(mergedUnitsString);
			}
		}
		
		numberOfRemovedMergedUnits = mergedUnitsIndexesToRemove.size();
		for (int i = 0; i < mergedUnitsIndexesToRemove.size(); i++) {
			mergedUnitsIndexes.remove(mergedUnitsIndexesToRemove.get(i));
		}
		
		return numberOfRemovedMergedUnits;
	}
	
	/**
	 * Replaces each pair of merged occurrences with the merged unit. Both parts lose that index,
	 * the merged unit takes the first index, and the second slot is cleared. Returns the number of
	 * new merged keys appended to reoccuringUnits.
	 */
	protected int handleMergeableUnits(List analysisUnits, HashMap analysisUnitsIndexes, List reoccuringUnits, HashMap indexToReoccuringUnit, 
				List mergedUnitsList, HashMap mergedUnits, HashMap mergedUnitsIndexes) {
		Iterator it = mergedUnitsIndexes.entrySet().iterator();
		Map.Entry entry = null;
		String mergedUnitsString = null;
		String mergedUnitsShortString = null;
		List mergedUnitsIndexesList = null;
		List unitIndexes = null;
		int index1 = 0;
		int index2 = 0;
		int indexToRemove = 0;
		List mergedUnitList = null;
		
		String[] keys = null;
		String[] indexes = null;
		String k1 = null;
		String k2 = null;
		String indexesStr = null;
		String i1 = null;
		String i2 = null;
		
		PathSequenceAnalysisUnit merged = null;
		int numberOfAddedMergedUnits = 0;
		
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			mergedUnitsString = (String)entry.getKey();
			mergedUnitsIndexesList = (List)entry.getValue();
			
			// Relies on neither unit's short string containing a comma, because the key is split
			// back into its two parts here.
			keys = mergedUnitsString.split(",");
			k1 = keys[0];
			k2 = keys[1];
			
			mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
			
			for (int i = 0; i < mergedUnitsIndexesList.size(); i += 1) {
				indexesStr = (String)mergedUnitsIndexesList.get(i);
				indexes = indexesStr.split(",");
				i1 = indexes[0];
				index1 = Integer.parseInt(i1);
				
				// remove all indexed of the first node
				unitIndexes = (List)analysisUnitsIndexes.get(k1);
				// Example: with AB at [0,3], removing 0 leaves [3]. At that point AB's slot in
				// reoccuringUnits is set to null rather than removed, so positions in the caller's
				// loop stay valid.
				unitIndexes.remove( new Integer(index1) );
				indexToReoccuringUnit.remove( new Integer(index1) );
				if (unitIndexes.size() == 1) {
					indexToRemove = reoccuringUnits.indexOf(k1);
					if (indexToRemove != -1) {
						reoccuringUnits.set(indexToRemove, null);
					}
				}
				
				// remove all indexed of the second node
				i2 = indexes[1];
				index2 = Integer.parseInt(i2);
				unitIndexes = (List)analysisUnitsIndexes.get(k2);
				unitIndexes.remove( new Integer(index2) );
				indexToReoccuringUnit.remove( new Integer(index2) );
				if (unitIndexes.size() == 1) {
					indexToRemove = reoccuringUnits.indexOf(k2);
					if (indexToRemove != -1) {
						reoccuringUnits.set(indexToRemove, null);
					}
				}
				
				// The merged unit takes over the first index, and the second index's slot becomes
				// null. The parts' lists and the index map no longer point there, so it is not
				// collected.
				merged = (PathSequenceAnalysisUnit)mergedUnitList.get(i);
				analysisUnits.set(index1, merged);
				analysisUnits.set(index2, null);
				
				mergedUnitsShortString = merged.toShortString();
				unitIndexes = (List)analysisUnitsIndexes.get(mergedUnitsShortString);
				if (unitIndexes == null) {
					unitIndexes = new ArrayList();
					analysisUnitsIndexes.put(mergedUnitsShortString, unitIndexes);
				}
				unitIndexes.add(new Integer(index1));
				// A merged key is appended only once, however many pairs produce it.
				if (!reoccuringUnits.contains(mergedUnitsShortString)) {
					reoccuringUnits.add(mergedUnitsShortString);
					numberOfAddedMergedUnits += 1;
				}
				indexToReoccuringUnit.put(new Integer(index1), merged);
			}
		}
		
		return numberOfAddedMergedUnits;
	}
	
	/**
	 * In ascending index order, any recurring unit that starts on the last node of an earlier one
	 * is dropped. If its key is then left with a single occurrence, the key and that occurrence
	 * are dropped as well. Example: with units at 0 (AB) and 1 (BC) both still present, the one at
	 * 1 is removed.
	 */
	protected void handleOverlappingReoccuringUnits(List analysisUnits, HashMap analysisUnitsIndexes, List reoccuringUnits, HashMap indexToReoccuringUnit) {
		Set indexesSet = indexToReoccuringUnit.keySet();
		List indexesList = new ArrayList();
		List indexesToRemove = new ArrayList();
		List tmpIndexes = null;
		
		indexesList.addAll(indexesSet);
		// Sorting makes the earlier unit of an overlapping pair the one that survives.
		Collections.sort(indexesList);
	
		Integer indexInteger = null;
		int index = 0;
		int nextUnitIndex = 0;
		PathSequenceAnalysisUnit reoccuringUnit = null;
		PathSequenceAnalysisUnit tmp = null;
		String tmpShortString = null;
		
		for (int i = 0; i < indexesList.size(); i++) {
			indexInteger = (Integer)indexesList.get(i);
			// A unit already marked for removal does not mark its own successor, so the removals
			// do not cascade along a chain.
			if (indexesToRemove.contains(indexInteger)) {
				continue;
			}
			index = indexInteger.intValue();
			reoccuringUnit = (PathSequenceAnalysisUnit)analysisUnits.get(index);
			nextUnitIndex = index + reoccuringUnit.getSequenceLength() - 1;
			if (nextUnitIndex < analysisUnits.size()) {
				tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(
						new Integer(nextUnitIndex));
				if (tmp != null) {
					indexesToRemove.add(new Integer(nextUnitIndex));
				}
			}		
		}
		
		// The map entry is checked again because an earlier removal may already have dropped this
		// index as a key's last occurrence.
		for (int i = 0; i < indexesToRemove.size(); i++) {
			tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(indexesToRemove.get(i));
			if (tmp != null) {
				indexToReoccuringUnit.remove(indexesToRemove.get(i));
				
				tmpShortString = tmp.toShortString();
				tmpIndexes = (List)analysisUnitsIndexes.get(tmpShortString);
				tmpIndexes.remove(indexesToRemove.get(i));
				
				if (tmpIndexes.size() == 1) {
					indexToReoccuringUnit.remove(tmpIndexes.get(0));
					analysisUnitsIndexes.remove(tmpShortString);
					reoccuringUnits.remove(tmpShortString);
				}
			}
		}
	}
	
    /**
     * Expands each unit into one copy per start index, so every entry carries exactly one index.
     * Collections.sort requires PathSequenceAnalysisUnit to be Comparable.
     */
    protected List getSortedReocuringUnits(List reoccuringUnits) {
    	List sortedReocuringUnits = new ArrayList();
    	List reoccuringUnitIndexes = null;
    	PathSequenceAnalysisUnit reoccuringUnit = null;
    	PathSequenceAnalysisUnit tmp = null;
    	Integer index = null;
    	
    	for (int i = 0; i < reoccuringUnits.size(); i++) {
    		reoccuringUnit = (PathSequenceAnalysisUnit)reoccuringUnits.get(i);
    		reoccuringUnitIndexes = reoccuringUnit.getIndexes();
    		for (int j = 0; j < reoccuringUnitIndexes.size(); j++) {
    			index = (Integer)reoccuringUnitIndexes.get(j);
    			tmp = new PathSequenceAnalysisUnit(reoccuringUnit.getId());
    			tmp.addAllSequenceNodes(reoccuringUnit.getSequence());
    			tmp.addIndex(index);
    			sortedReocuringUnits.add(tmp);
    		}
    	}
    	Collections.sort(sortedReocuringUnits);
   	
    	return sortedReocuringUnits;
    }
	
	/**
	 * Cuts each sequence into segments: the gap before a recurring unit, the unit itself, and the
	 * tail after the last unit. Example: nodes A B C A B C X with ABC at 0 and 3 give segments
	 * ABC, ABC and X. This assumes every sequence id has an entry in analysisUnits, with units
	 * sorted and not overlapping.
	 */
	protected void generatePathSequences() {
		Set pathSequencesEntries = getSequences().entrySet();
		Iterator it = pathSequencesEntries.iterator();
		Map.Entry pathSequencesEntry = null;
		String processId 	= null;
		PathSequence sequence = null;
		List sequenceNodes 	= null;
		List subSequenceNodes = null;
		List reoccuringUnits = null;
		PathSequenceAnalysisUnit reoccuringUnit = null;
		int reoccuringUnitIndex = 0;
		int sequenceIndex 	= 0;
		
		while (it.hasNext()) {
			pathSequencesEntry 	= (Map.Entry) it.next();
			processId 			= (String)pathSequencesEntry.getKey();
			sequence 			= (PathSequence)pathSequencesEntry.getValue();
			
			sequenceNodes 		= sequence.getSequenceNodes();
			
			reoccuringUnits		= (List)analysisUnits.get(processId);
			
			reoccuringUnitIndex = 0;
			sequenceIndex 		= 0;
			for (int i = 0; i < reoccuringUnits.size(); i++) {
				reoccuringUnit = (PathSequenceAnalysisUnit)reoccuringUnits.get(i);
				reoccuringUnitIndex = ((Integer)reoccuringUnit.getIndexes().get(0)).intValue();
				
				// A gap segment is added only when there are nodes between the previous unit's end
				// and this unit's start.
				if (reoccuringUnitIndex > sequenceIndex) {
					subSequenceNodes = sequenceNodes.subList(sequenceIndex, reoccuringUnitIndex);
					addTempPathSequence(processId, subSequenceNodes);
				}
				addTempPathSequence(processId, reoccuringUnit.getSequence().getSequenceNodes());
				// sequenceIndex moves past every node the unit covers. For ABC at 0 it becomes 3.
				sequenceIndex = reoccuringUnitIndex + reoccuringUnit.getSequenceLength();
			}
			
			if (sequenceIndex < sequenceNodes.size()) {
				subSequenceNodes = sequenceNodes.subList(sequenceIndex, sequenceNodes.size());
				addTempPathSequence(processId, subSequenceNodes);
			}
		}
		
		// Both maps are nulled here, so another analyze or updateResults call needs init first.
		setSequences(null);
		setAnalysisUnits(null);
	}
	
	protected void addTempPathSequence(String processId, List sequenceNodes) {
		PathSequence tmp = new PathSequence(processId);
		tmp.setSequenceNodes(sequenceNodes);

		addTempPathSequence(processId, tmp);
	}
	
	/**
	 * Groups segments by path string. The index stored for a new group is its position in
	 * tmpPathSequences.
	 */
	protected void addTempPathSequence(String processId, PathSequence sequence) {
		if (sequence == null) {
			return;
		}
		
		String pathSequenceString = sequence.getPathSequenceString();
		
		PathSequences pathSequences = null;
		
		Integer pathSequenceIndex = (Integer)tmpPathSequencesIndexing.get(pathSequenceString);
		if (pathSequenceIndex == null) {
			pathSequences = new PathSequences();
			pathSequences.addPathSequence(sequence);
			tmpPathSequences.add(pathSequences);
			tmpPathSequencesIndexing.put(pathSequenceString, new Integer(tmpPathSequences.size() - 1));
		}
		else {
			pathSequences = (PathSequences)tmpPathSequences.get(pathSequenceIndex);
			pathSequences.addPathSequence(sequence);
		}
	}
	
	protected void mergePathSequences() {
		PathSequences pathSequences = null;
		// The loop runs from the end, and each group is removed after it is merged. Afterwards
		// both temporary structures are replaced, so positions from this update do not carry into
		// the next.
		for (int i = tmpPathSequences.size() - 1; i >= 0; i--) {
			pathSequences = (PathSequences)tmpPathSequences.get(i);
			mergePathSequences(pathSequences);
			tmpPathSequences.remove(pathSequences);
		}
		
		tmpPathSequences		= new ArrayList();
		tmpPathSequencesIndexing= new HashMap();
	}
	
	private void mergePathSequences(PathSequences pathSequences) {
		PathSequences tmpPathSequences = null;
		PathSequences mergedPathSequences = null;
		boolean shouldMergePathSequences = false;
		ArrayList pathSequencesToRemove = new ArrayList();
		
		mergedPathSequences = pathSequences;
		// The batch group absorbs every stored group with the same path string. Those groups are
		// removed after the loop rather than during it, so the index scan is not disturbed.
		for (int i = 0; i < this.pathSequences.size(); i++) {
			tmpPathSequences = (PathSequences)this.pathSequences.get(i);
			shouldMergePathSequences = shouldMergePathSequences(mergedPathSequences, tmpPathSequences);
			if (shouldMergePathSequences) {
				mergedPathSequences = mergeSimilarPathSequences(mergedPathSequences, tmpPathSequences);
				pathSequencesToRemove.add(tmpPathSequences);
			}
		}
		// The merged group is added at the end, which shifts the positions of other groups.
		// updatePathSequencesIndexing repairs this afterwards.
		for (int i = 0; i < pathSequencesToRemove.size(); i++) {
			tmpPathSequences = (PathSequences)pathSequencesToRemove.get(i);
			this.pathSequences.remove(tmpPathSequences);
		}
		// insert merged path sequences
		this.pathSequences.add(mergedPathSequences);
	}
	
	/**
	 * Groups are considered the same path only when their path strings are equal.
	 */
	private boolean shouldMergePathSequences(PathSequences pathSequences1, PathSequences pathSequences2) {
		boolean shouldMergePathSequences = false;
		if (pathSequences1.getPathSequenceString().equals(pathSequences2.getPathSequenceString())) {
			shouldMergePathSequences = true;
		}
		return shouldMergePathSequences;
	}
	
	
	/**
	 * Builds a new group holding the first group's members followed by the second's. Neither input
	 * group is changed here.
	 */
	private PathSequences mergeSimilarPathSequences(PathSequences pathSequences1, PathSequences pathSequences2) {
		PathSequences mergedPathSequences = new PathSequences();
		List pathSequences1Sequences = pathSequences1.getPathSequences();
		List pathSequences2Sequences = pathSequences2.getPathSequences();
		PathSequence sequence = null; 
		
		for (int i = 0; i < pathSequences1Sequences.size(); i++) {
			sequence = (PathSequence)pathSequences1Sequences.get(i);
			mergedPathSequences.addPathSequence(sequence);
		}
		for (int i = 0; i < pathSequences2Sequences.size(); i++) {
			sequence = (PathSequence)pathSequences2Sequences.get(i);
			mergedPathSequences.addPathSequence(sequence);
		}
		
		return mergedPathSequences;
	}
	
	/**
	 * Positions are written for the current groups only. Existing entries for other strings are
	 * overwritten or left in place, and the map is never cleared.
	 */
	protected void updatePathSequencesIndexing() {
		PathSequences sequences = null;
		for (int i = 0; i < pathSequences.size(); i++) {
			sequences = (PathSequences)pathSequences.get(i);
			pathSequencesIndexing.put(sequences.getPathSequenceString(), new Integer(i));
		}
	}
	
	protected void generateResults() {
		String logId = null;
		HashMap pathAverageTimeStats = null;
		
		PathSequences sequences = null;
		String pathSequenceString = null;
		
		PathAverageTimeStats oldAverageTimeStats = null;
		PathAverageTimeStats newAverageTimeStats = null;
		boolean compareToStandardDeviation = false;
		
		// load the pathAnalyzer stats from file
		logId = (String)analyticsQuery.getRequest().getLogIds().get(0);
		// Statistics are loaded and saved only for the first log id of the request, so that list
		// must not be empty.
		pathAverageTimeStats = AnalyzerHelper.loadPathAnalyzerStatistics(logId);

		for (int i = 0; i < pathSequences.size(); i++) {
			sequences = (PathSequences)pathSequences.get(i);
			pathSequenceString = sequences.getPathSequenceString();
			
			// A path not yet in the statistics gets a fresh entry, which is also saved. Only a
			// stored path with a count above zero is checked for slowness.
			oldAverageTimeStats = (PathAverageTimeStats)pathAverageTimeStats.get(pathSequenceString);
			compareToStandardDeviation = false;
			if (oldAverageTimeStats == null) { // the path is not in the stats yet
				oldAverageTimeStats = new PathAverageTimeStats();
				oldAverageTimeStats.setPathSequenceString(pathSequenceString);
				pathAverageTimeStats.put(pathSequenceString, oldAverageTimeStats);
			}
			else if (oldAverageTimeStats.getCount() > 0) { // if already in the stats register
				compareToStandardDeviation = true;
			}

			// This run's totals are collected separately and then handed to
			// updatePathStandardDeviation together with the stored stats.
			newAverageTimeStats = new PathAverageTimeStats();
			
			generatePathSequencesResults(sequences, oldAverageTimeStats, newAverageTimeStats, compareToStandardDeviation);
			
			// update the standard deviation of the path
			AnalyzerHelper.updatePathStandardDeviation(oldAverageTimeStats, newAverageTimeStats);
		}
		
		// save the stats file
		AnalyzerHelper.savePathAnalyzerStatistics(logId, pathAverageTimeStats);
    }
	
	/**
	 * generate the results for a PathSequences (a class of similar path sequences)
	 */
	protected void generatePathSequencesResults  (
			PathSequences sequences, 
			PathAverageTimeStats oldAverageTimeStats, 
			PathAverageTimeStats newAverageTimeStats, 
			boolean compareToStandardDeviation
			) {

		// Each sequence is checked against the stats stored before this run. Its own time then
		// goes into newAverageTimeStats as count, sum and sum of squares, the totals a mean and
		// variance can be derived from.
		List pathSequences 	= null;
		PathSequence sequence = null; 
    	
    	pathSequences 		= sequences.getPathSequences();
    	for (int j = 0; j < pathSequences.size(); j++) {
    		sequence = (PathSequence)pathSequences.get(j);
    		
    		// handle time exception (using the standardDeviation)
    		if (compareToStandardDeviation && isExceptional(oldAverageTimeStats, sequence)) {
    			addExceptionalSequence(sequence, oldAverageTimeStats);
    		}

    		// A total time of -1 marks a sequence whose duration is unknown, and such a sequence
    		// is left out of the totals.
    		long  totalTime = sequence.getTotalTime();
    		if (totalTime != -1) {
	    		newAverageTimeStats.addCount(1);
	    		newAverageTimeStats.addTotalTime(totalTime);
	    		newAverageTimeStats.addTotalTimeSquare(totalTime * totalTime);
    		}
    	}
	}

    /**
     * Treats the standard deviation as a fraction of the average. Example: an average of 200 with
     * a deviation of 0.5 gives a limit of 300, so a total of 350 is exceptional and a total of 300
     * is not.
     */
    protected boolean isExceptional(PathAverageTimeStats averageTimeStats, PathSequence sequence) {
    	boolean isExceptional = false;
    	
    	long totalTime = sequence.getTotalTime();
        double average = averageTimeStats.getAverage();
        double standardDeviation = averageTimeStats.getStandardDeviation();

        if (totalTime > (average + average * standardDeviation)) {
        	isExceptional = true;
        }

    	return isExceptional;
	}
    
	/**
	 * Records the slow sequence in two places: the time-unit results of its first node, and the
	 * analyzer's list of error data.
	 */
	protected void addExceptionalSequence(PathSequence sequence, PathAverageTimeStats averageTimeStats) {
		addExceptionalSequenceToTimeResults(sequence, averageTimeStats);
		addExceptionalSequenceToAnalyzerResults(sequence, averageTimeStats);
	}
	
	/**
	 * Marks every time-unit result stored for the sequence's first node with a time-exception
	 * error and adds one to its count. The weight is computed only when that error is first
	 * created, so later slow sequences change the count but not the weight.
	 */
	protected void addExceptionalSequenceToTimeResults(PathSequence sequence, PathAverageTimeStats averageTimeStats) {
		PathSequenceNode firstNode = null;
        HashMap resultsByTimeUnit = null; 					// the overall results of the node per timeunit
        Iterator it = null;
        AnalyzerResult resultByTimeUnit = null;		// result of the nodes per timeunit
        HashMap resultData = null; 							// the data of the analyzerResult
        AnalyzerError analyzerError = null;					// the acctual analyzerError type
        int weight = 0;
        int errorCount = 0;
        
		firstNode = (PathSequenceNode)sequence.getSequenceNodes().get(0);
        resultsByTimeUnit = (HashMap)nodesToResultsByTimeUnit.get(firstNode);
        // A node with no stored time-unit map has nothing to mark.
        if (resultsByTimeUnit == null) { // node not found
        	return;
        }
        
        // loop each analyzer resultByTimeUnit and add error
        it = resultsByTimeUnit.values().iterator();
        while (it.hasNext()) {
        	resultByTimeUnit = (AnalyzerResult)it.next();
        	resultData = (HashMap)resultByTimeUnit.getResultData();
        	if (resultData == null) {
        		resultData = new HashMap();
        		resultByTimeUnit.setResultData(resultData);
        	}
        	analyzerError  = (AnalyzerError)resultData.get(TIME_EXCEPTION_STRING);
        	// One error object per result holds the running count for all slow sequences that
        	// reach that result.
        	if (analyzerError == null) {
        		analyzerError = new AnalyzerError();
        		analyzerError.setType(TIME_EXCEPTION_TYPE);
        		analyzerError.setId(TIME_EXCEPTION_STRING);
        		analyzerError.setName(TIME_EXCEPTION_STRING);
        		
        		weight = getExceptionalSequenceWeight(sequence, averageTimeStats);
        		analyzerError.setWeight(weight);
        		resultData.put(TIME_EXCEPTION_STRING, analyzerError);
        	}
        	
        	errorCount = analyzerError.getCount();
        	analyzerError.setCount(errorCount + 1);
        }
	}
		
	/**
	 * Returns 1 when the total time or the average is -1. Otherwise the weight grows with how far
	 * the total exceeds average plus average times deviation.
	 */
	protected int getExceptionalSequenceWeight(PathSequence sequence, PathAverageTimeStats averageTimeStats) {
		int weight = 1;
		double totalTime = sequence.getTotalTime();
		if (totalTime != -1) {
			double average = averageTimeStats.getAverage();
			if (average != -1) {
				double normalTime =
					average + (average * averageTimeStats.getStandardDeviation());
				
				// percentage by which the total time exceeds the normal time
				double percentage = totalTime / normalTime;
				percentage *= 100;
				percentage -= 100;
				if (percentage <= 30) {
					weight = 3;
				}
				else if (percentage <= 60) {
					weight = 6;
				}
				else {
					weight = 8;
				}
			}
		}
		return weight;
	}
	
	/**
	 * The sequence and its stats travel in the error's data map under fixed keys, which
	 * getAnalyzerErrorData reads back.
	 */
	protected void addExceptionalSequenceToAnalyzerResults(PathSequence sequence, PathAverageTimeStats averageTimeStats) {
		HashMap data = new HashMap();
		data.put("pathSequence", sequence);
		data.put("pathAverageTimeStats", averageTimeStats);
		AnalyzerErrorData analyzerErrorData = getAnalyzerErrorData(data);
		if (analyzerErrorData != null) {
			results.add(analyzerErrorData);
		}
	}
	
	protected AnalyzerErrorData getAnalyzerErrorData(HashMap data) {
		PathSequence sequence = (PathSequence)data.get("pathSequence");
		PathAverageTimeStats averageTimeStats = (PathAverageTimeStats)data.get("pathAverageTimeStats");
		
		// Returns null when either entry is missing, and the caller then adds nothing.
		if (sequence == null || averageTimeStats == null) {
			return null;
		}
		
		// The error takes its timestamp from the segment's first node. Its weight is recomputed
		// with the same rule used for the time-unit results.
		AnalyzerErrorData errorData = new PathAnalyzerErrorData();
        PathSequenceNode firstNode 		= (PathSequenceNode)sequence.getSequenceNodes().get(0);
		int weight;
		
		// set error data
		errorData.setType			(TIME_EXCEPTION_TYPE);
		errorData.setTimestamp		(firstNode.getTimestamp());
    	errorData.setAnalyzerKey	(getKey());
    	errorData.setErrorKey		(TIME_EXCEPTION_STRING);
    	errorData.setData			(data);

    	weight = getExceptionalSequenceWeight(sequence, averageTimeStats);
		errorData.setWeight(weight);

    	return errorData;
	}
	
    /**
     * Carries the three values that createSequenceNode copies into a new node.
     */
    static class PathSequenceNodeRequest {
    	private String nodeKey;
    	private long nodeTimestamp;
    	private DataReference nodeDataReference;
    	
    	public PathSequenceNodeRequest() {
    	}
    	
		public String getNodeKey() {
			return nodeKey;
		}
		public void setNodeKey(String nodeKey) {
			this.nodeKey = nodeKey;
		}
		public long getNodeTimestamp() {
			return nodeTimestamp;
		}
		public void setNodeTimestamp(long nodeTimestamp) {
			this.nodeTimestamp = nodeTimestamp;
		}
		public DataReference getNodeDataReference() {
			return nodeDataReference;
		}
		public void setNodeDataReference(DataReference nodeDataReference) {
			this.nodeDataReference = nodeDataReference;
		}
    }
}
