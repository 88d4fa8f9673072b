package zalmerio.logic.detect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.util.similarity.strings.StringsBlocks;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityQuery;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.edge.SimpleEdgeParadigm;

/**
 * The TransactionDetectionResult class holds a result of a detection of transactions: 
 * a graph paradigm, the meta datas of all its instances and the child results which 
 * hold similar paradigms.
 */
public class TransactionDetectionResult implements XmlCofingFile, Cloneable {
	
	public static final String CURRENT_RESULT = "currentResult"; 
	
	public static final String CHILD_RESULTS_TAG = "ChildResults";
	public static final String TRANSACTION_DETECTION_RESULT_TAG = "TransactionDetectionResult";
	public static final String CHILD_RESULTS_INDEXING_TAG = "ChildResultsIndexing";
	public static final String CHILD_RESULT_INDEX_TAG = "ChildResultIndex";
	public static final String CHILD_RESULT_INDEX_KEY_ATT = "key";
	public static final String CHILD_RESULT_INDEX_INDEX_ATT = "index";
	public static final String NODES_OCCURENCES_TAG = "NodesOccurences";
	public static final String NODE_OCCURENCE_TAG = "NodeOccurence";
	public static final String NODE_OCCURENCE_KEY_ATT = "key";
	public static final String NODE_OCCURENCE_OCCURENCES_ATT = "occurences";
	public static final String TOTAL_TIME_ATT = "totalTime";
	public static final String NUMBER_OF_INSTANCES_ATT = "numberOfInstances";
	public static final String RESULT_METADATAS_TAG = "ResultMetaDatas";
	public static final String PARADIGM_WRAPPER_TAG = "ParadigmWrapper";

	
	/**
	 * The log4j Logger object used for logging inside this class. 
	 */
	protected static final Logger log = Logger.getLogger(TransactionDetectionResult.class);
	
  /**
   * The id of the process, to which the transactions detection result belongs.
   */
	private String processId;
  /**
   * The id of this detection result, also used as the name of its meta datas file.
   */
	private String resultId;	
	/**
   * The graph paradigm represented by this class. 
   * Holds both the graph paradigm and the head of the paradigm.
   */
	private GraphWrapper paradigmWrapper;
	/**
	 * A map which contains the total occurences of all node types who appear inside the
	 * instances of this transaction. The map is formatted according to node key -> node 
	 * occurences.
	 */
	private HashMap nodesOccurences = new HashMap();
	private HashMap nodesLogicTypes = new HashMap();
  /**
   * Holds all the result meta datas of all the instances of the result paradigm.
   * Each instance is represented by an instance of the inner ResultMetaData class.
   */
	private ArrayList resultMetaDatas = new ArrayList();
	/**
	 * Holds all the child transaction detection results of this transaction detection result.
	 */
	private ArrayList childResults = new ArrayList();
	/**
	 * Mapping between the paradigm string of every child result and its index in the
	 * childResults list.
	 */
	private HashMap childResultsIndexing = new HashMap();
	/**
	 * The total time of all the instances of this result paradigm.
	 */
	private long totalTime;
	/**
	 * The minimum time of an instance of this result paradigm.
	 */
	private long minInstanceTime = -1;
	/**
	 * The maximum time of an instance of this result paradigm.
	 */
	private long maxInstanceTime = -1;
	/**
	 * The total number of instances of the the result paradigm represented by this class, 
	 * including child results of this result.
	 */
  private int numberOfInstances;
  /**
   * The total number of events included in all the instances of the result paradigm 
   * represented by this class, including events which belong to instances of child results 
   * of this result.  
   */
  private int numberOfEvents;
  /**
   * The percentage of the current transaction, as set by the caller. 
   */
	private double transactionPercentage;
	/**
	 * The number of instances whose time is above the current transaction's average time 
	 * by up to certain percentage, made as a minimum/maximum thresholds pair, out of the 
	 * instances' distances from the average time. 
	 */
	private int aboveTimeInstances;
	/**
	 * A time from which above time instances will be counted, i.e, calculated from 
	 * the minimum threshold percentage out of the distance from the average time.
	 */
	private long minAboveTime;
	/**
	 * A time up until which above time instances will be counted, i.e, calculated from 
	 * the maximum threshold percentage out of the distance from the average time.
	 */
	private long maxAboveTime;
  /**
   * The number of instances whose time is below the current transaction's average time 
   * by up to certain percentage, made as a minimum/maximum thresholds pair, out of the 
   * instances' distances from the average time. 
   */
	private int belowTimeInstances;
	/**
	 * A time from which below time instances will be counted, i.e, calculated from 
	 * the maximum threshold percentage out of the distance from the average time.
	 */
	private long minBelowTime;
	/**
	 * A time up until which below time instances will be counted, i.e, calculated from 
	 * the minimum threshold percentage out of the distance from the average time.
	 */
	private long maxBelowTime;
	
	/**
	 * Mapping between edge key (source node key plus target node key) and an aggragated 
	 * time of all instances.
	 */
  private HashMap edgesTime;
  
	/**
	 * Mapping between edge key (source node key plus target node key) and the number of 
	 * occurences of the edge in all instances.
	 */
  private HashMap edgesOccurences;
  
	/**
	 * The total number of hosts which are represented in the result.
	 */
	private int numberOfHosts;

	/**
   * C'tor.
   * 
   * @param processId The id of the process, to which the transactions detection result  
   *        belongs.
	 */
	public TransactionDetectionResult(String processId) {
		this.processId = processId;
	}
	
	/**
	 * Builds a transaction detection result according to the nodes sequence requested.
	 * 
	 * @param nodesSequence The requested nodes sequence.
	 */
	public void addNodesSequence(TransactionDetectionNodesSequence nodesSequence) {
		TransactionDetectionNode node = null;
		Integer origNodesOccurencesInteger = null;
		ResultMetaData resultMetaData = null;
		HashMap edgesTime = new HashMap();
		String edgeKey = null;
		long sourceTimestamp = -1;
		long nodeTimestamp = -1;
		long edgeTime = -1;
		// Counting the occurences for each node in the paradigm.
		for (int i = 0; i < nodesSequence.getNodes().size(); i++) {
      node = (TransactionDetectionNode)nodesSequence.getNodes().get(i);
      origNodesOccurencesInteger = (Integer)nodesOccurences.get(node.getKey());
      int origNodesOccurences = 0;
      if (origNodesOccurencesInteger == null) {
      	origNodesOccurences = 0;
      }
      else {
      	origNodesOccurences = origNodesOccurencesInteger.intValue();
      }
      int currentNodesOccurences = nodesSequence.getNodeOccurences(node.getKey());
      origNodesOccurences += currentNodesOccurences;
      // Occurences accumulate across every sequence added. For example, a node key seen 2 times in
      // one sequence and 3 times in another ends at 5.
      nodesOccurences.put(node.getKey(), new Integer(origNodesOccurences));	
      // An edge is recorded only between consecutive nodes in the sequence. Its time is target
      // timestamp minus source timestamp, so it can be negative if the timestamps are out of
      // order. For example, timestamps 100 then 250 give an edge time of 150.
      if (i > 0) {
      	TransactionDetectionNode source = (TransactionDetectionNode)
      	    nodesSequence.getNodes().get(i - 1);
      	edgeKey = getEdgeKey(source, node);
      	sourceTimestamp = nodesSequence.getNodeTimestamp(source.getKey());
      	nodeTimestamp = nodesSequence.getNodeTimestamp(node.getKey());
      	edgeTime = nodeTimestamp - sourceTimestamp;
      	// If the same source and target key pair appears twice in one sequence, the later edge
      	// time overwrites the earlier one in this instance's map.
      	edgesTime.put(edgeKey, new Long(edgeTime));
      }
		}
		/* 
		 * Creating a result meta data object according to the parameters which were passed 
		 * to this method.
		 */
		/*
		 * TODO: This only calculates the result from the beginning of the first node to 
		 * the end of the last node in the sequence. 
		 */
		resultMetaData = new ResultMetaData(nodesSequence.getStartTimestamp(), 
										        				nodesSequence.getEndTimestamp(),
										        				nodesSequence.getNodesOccurences(),
										        				nodesSequence.getNodesDataReferences(), 
										        				nodesSequence.getIdentifier());
		// The per-instance edge map is attached here. updateAverageEdgesTime reads it later, and
		// it relies on the map never being null for instances created by this method.
		resultMetaData.setEdgesTime(edgesTime);
		resultMetaDatas.add(resultMetaData);
		/* Setting the result's graph paradigm only if one wasn't set before, or his length 
		 * if higher than the one currently held inside the result.
		 */
		if (paradigmWrapper == null || nodesSequence.getLength() > getParadigmLength()) {
			paradigmWrapper = getGraphWrapperFromNodesSequence(nodesSequence);
		}
	}
	
	/**
	 * Returns a key for an edge, given the source and the target of that edge.
	 * 
	 * @param source The source of the edge.
	 * @param target The target of the edge.
	 * @return A string which represents a key for the edge.
	 */
  protected String getEdgeKey(TransactionDetectionNode source, 
			                        TransactionDetectionNode target) {
		StringBuffer edgeKey = new StringBuffer();
		edgeKey.append(source.getKey());
		edgeKey.append("->");
		edgeKey.append(target.getKey());
		return edgeKey.toString();
	}
	
	/**
	 * Adds a child result, or merges it into an existing child result with the same 
	 * paradigm.
	 * 
	 * @param result The child result to add.
	 */
	public void addChildResult(TransactionDetectionResult result) {
		String paradigmString = getGraphParadigmString(result.paradigmWrapper);
		Integer index = (Integer)childResultsIndexing.get(paradigmString);
		TransactionDetectionResult tmp = null;
		// Check if there's already a child result with this paradigm.
		if (index == null) {
			// If there wasn't, add the new child result.
			childResults.add(result);
			// The index stored is the position just appended. childResults is only ever appended
			// to by this method, so existing indexes stay valid. Removing or reordering children
			// would break this map.
			childResultsIndexing.put(paradigmString, new Integer(childResults.size() - 1));			
		}
		else {
			/* 
			 * If there was, just update it's elements. Otherwise, if several child results 
			 * with the same paradigm will be in the list, it would be impossible to keep 
			 * the same indexes inside the indexing map.
			 */
			tmp = (TransactionDetectionResult)childResults.get(index.intValue());
			// A child with an already-known paradigm is merged into the existing child instead of
			// being added. This keeps one child per paradigm string, so each key in the indexing
			// map points to a single list slot.
			tmp.updateFromResult(result);
		}
		/* Set the current result's, if one wasn't set before, or the paradigm of the child 
		 * result is longer than the result's paradigm which is currently set. 
		 */
		if (paradigmWrapper == null || result.getParadigmLength() > getParadigmLength()) {
			// XXX: Is this correct? do I need a clone of the wrapper? 
			paradigmWrapper = result.paradigmWrapper;
		}
	}
	
	/**
	 * Updates the current result from another result.
	 * 
	 * @param result Another result, form which to update this result from.
	 */
	protected void updateFromResult(TransactionDetectionResult result) {
		// Only the nodes occurences and the instance meta datas are merged from the other result.
		// Times, counts and edges are not merged and must be recomputed through the update methods
		// afterwards.
		HashMap resultNodesOccurences = result.getNodesOccurences();
		Iterator it = resultNodesOccurences.keySet().iterator();
		String key = null;
		int origNodesOccurences = 0;
		Integer origNodesOccurencesInteger = null;
		/*
		 *  Go over the nodes occurences map of the paradigm from which we want to update 
		 *  the current result.
		 *  Add each entry's occurences to the result's current entry of the same node.
		 */
		while (it.hasNext()) {
			key = (String)it.next();
			origNodesOccurencesInteger = (Integer)nodesOccurences.get(key);
			if (origNodesOccurencesInteger == null) {
	    	origNodesOccurences = 0;
	    }
	    else {
	    	origNodesOccurences = origNodesOccurencesInteger.intValue();
	    }
			int currentNodesOccurences = 
				((Integer)resultNodesOccurences.get(key)).intValue();
			/* Add the occurences of the current result instance's node to the result of
			 * all instances.
		 	 */
			origNodesOccurences += currentNodesOccurences;
			nodesOccurences.put(key, new Integer(origNodesOccurences));	
		}
		// Updating the result instances with the child result instances.
		resultMetaDatas.addAll(result.getResultMetaDatas());
	}
	
	/**
	 * Filters the result by the id filter of a result query. <br>
   * Explanatory note: by using this method, no new object and no clone is returned instead
   * of the current result. Instead, the current ResultMetaData and nodesOccurences are 
   * filtered according to the specified query.
	 * 
	 * @param resultQuery A transaction detection result query which holds everything needed
	 *        for the filtering.
	 */
	protected void filterResultById(TransactionDetectionResultQuery resultQuery) {
		ResultMetaData resultMetaData = null;
		// Iterate backwards over all result instances, since instances may be removed.
		for (int j = resultMetaDatas.size() - 1; j >= 0; j--) {
	  	resultMetaData = (ResultMetaData)resultMetaDatas.get(j);
	  	/*
	  	 * If the id of the result meta data doesn't match the result query's id filter,
	  	 * then remove it from the current result's meta datas.
	  	 */
	  	if (!resultMetaData.accept(resultQuery)) {
  			// removeResultMetaData subtracts the instance's node occurences from the result's
  			// totals, so nodesOccurences keeps matching the remaining instances. Totals can go
  			// negative if the instance was never counted in them.
  			removeResultMetaData(resultMetaData);
	  	}
		}		
	}

	/**
   * Filters the result by the time thresholds of a result query. <br>
   * Explanatory note: by using this method, no new object and no clone is returned instead
   * of the current result. Instead, the current ResultMetaData and nodesOccurences are 
   * filtered according to the specified query.
	 * 
	 * @param resultQuery A transaction detection result query which holds everything needed
	 *        for the filtering.
	 */
	protected void filterResultByTime(TransactionDetectionResultQuery resultQuery) {
		ResultMetaData resultMetaData = null;
		long resultTime = -1;
		// Check if the time elements in the result query are valid.
		if (resultQuery.getMinTimeThreshold() == -1 ||
				resultQuery.getMaxTimeThreshold() == -1) {
			/* Either the min or the max or both time thresholds are invalid, 
			 * don't filter and leave the result as it is.
			 */
			return;
		}
		// Iterate backwards over all result instances, since instances may be removed.
		for (int j = resultMetaDatas.size() - 1; j >= 0; j--) {
	  	resultMetaData = (ResultMetaData)resultMetaDatas.get(j);
	  	// Check the time of this result meta data by the result query time filter.
	  	resultTime = resultMetaData.getTotalTime();
	  	if (resultTime < resultQuery.getMinTimeThreshold() ||
	  			resultTime > resultQuery.getMaxTimeThreshold()) {
	  		/* The time of this result meta data isn't relevant by the result query, 
	  		 * remove it from the current result's meta data
	  		 */
  			removeResultMetaData(resultMetaData);
	  	}
		}
	}
	
	/**
	 * Removes the given result meta data. This is done by performing some updates to the
	 * current result according to this meta data.
	 * 
	 * @param resultMetaData The result meta data to remove.
	 */
	private void removeResultMetaData(ResultMetaData resultMetaData) {
		// Remove it from the result meta datas container.
		resultMetaDatas.remove(resultMetaData);
		/*
		 *  Update the nodes occurences with the occurences of the result meta data.
		 */
  	Iterator it = resultMetaData.nodesOccurences.keySet().iterator();
  	String key = null;
  	Integer resultMetaDataNodesOccurencesInteger = null;
  	Integer nodesOccurencesInteger = null;
  	
  	while (it.hasNext()) {
  		key = (String)it.next();
  		resultMetaDataNodesOccurencesInteger = (Integer)resultMetaData.
  																				nodesOccurences.get(key);
  		nodesOccurencesInteger = (Integer)nodesOccurences.get(key);
  		// Keys missing from either map are skipped rather than treated as zero, so a removal never
  		// adds a new key to nodesOccurences.
  		if (resultMetaDataNodesOccurencesInteger == null || 
  				nodesOccurencesInteger == null) {
  			continue;
  		}
  		int newNodesOccurences = nodesOccurencesInteger.intValue() - 
  				                      		resultMetaDataNodesOccurencesInteger.intValue();
  		nodesOccurences.put(key, new Integer(newNodesOccurences));
  	}
	}
	
  public GraphWrapper getParadigmWrapper() {
		return paradigmWrapper;
	}

	/**
	 * Returns the length of the paradigm held inside this result.
	 * 
	 * @return The length of the paradigm held inside this result, 0 if the result 
	 *         doesn't hold a graph paradigm yet.
	 */
	public int getParadigmLength() {
		return getParadigmLength(this.paradigmWrapper);
	}
	
	/**
	 * Returns the length of the paradigm held inside the given paradigm wrapper.
	 * 
	 * @param graphWrapper A graph paradigm wrapper. 
	 * @return The length of the paradigm held inside the wrapper, 0 if the wrapper 
	 *         is null.
	 */
	public int getParadigmLength(GraphWrapper graphWrapper) {
		if (graphWrapper == null) {
			return 0;
		}
 		return graphWrapper.graph.getMaxLength(graphWrapper.head);
	}
	
  
	/**
	 * Updates the total time of this result, by summing all the time of all it's instances,
	 * including the instances of its' child results.
	 */
  public void updateTotalTime() {
  	// Running this again starts from zero, so repeated calls do not double the total. Note that
  	// minInstanceTime and maxInstanceTime are not reset here, so they only ever widen across
  	// calls.
  	totalTime = 0;
  	ResultMetaData resultMetaData = null;
  	// Sum the time of all result instances.
		for (int i = 0; i < this.resultMetaDatas.size(); i++) {
			resultMetaData = (ResultMetaData)resultMetaDatas.get(i);
			totalTime += resultMetaData.getTotalTime();
			// TODO: remove or not, depends if time should include child instances' time.
			handleInstanceTime(resultMetaData.getTotalTime());
		}
		// Now add the total time of all the instances belonging to child results.
		TransactionDetectionResult childResult = null;
		for (int i = 0; i < childResults.size(); i++) {
			childResult = (TransactionDetectionResult)childResults.get(i);
			// Children are updated recursively before their totals are added, so one call on the
			// root refreshes the whole tree.
			childResult.updateTotalTime();
			totalTime += childResult.getTotalTime();
			// The min and max are folded in from each child. A child with no instances still
			// reports -1, which can pull minInstanceTime down to -1.
			handleInstanceTime(childResult.getMaxInstanceTime());
			handleInstanceTime(childResult.getMinInstanceTime());
		}
	}
  
  /**
   * Performs minimum time and maximum time updates according to the given instance time.
   * 
   * @param instanceTime The instance time according to which to handle the minimum and 
   *                     maximum times for the result.
   */
  private void handleInstanceTime(long instanceTime) {
  	// -1 stands for "not set yet", so the first time seen always becomes the minimum.
  	if (minInstanceTime == -1 || instanceTime < minInstanceTime) {
  		minInstanceTime = instanceTime;
  	}
  	
  	if (instanceTime > maxInstanceTime) {
  		maxInstanceTime = instanceTime;
  	}
  }
  
  /**
   * Returns the total time of this result.
   * 
   * @return The total time of this result, as calculated by updateTotalTime.
   */
  public long getTotalTime() {
  	return totalTime;
  }

  public long getMinInstanceTime() {
		return minInstanceTime;
	}

  public long getMaxInstanceTime() {
		return maxInstanceTime;
	}

  /**
   * Returns the average time of this result.
   * 
   * @return The average time of an instance, -1 if it can't be calculated.
   */
  public long getAverageTime() {
  	// The average uses integer division, so it truncates. For example, a total of 10 over 3
  	// instances gives 3. numberOfInstances must be refreshed with updateNumberOfInstances first,
  	// or it stays 0 and this returns -1.
  	if (getTotalTime() == -1 || getNumberOfInstances() == 0) {
  		return -1;
  	}
  	return (getTotalTime() / getNumberOfInstances());
  }
  
  /**
   * Aggregates the edges times and edges occurences of all the instances of this result,
   * and of its child results.
   */
  public void updateAverageEdgesTime() {
  	ResultMetaData resultMetaData = null;
  	HashMap edgesTime = null;
  	Iterator it = null;
  	String edgeKey = null;
  	Long currentEdgeTimeLong = null;
  	HashMap edgesTimes = new HashMap();
  	Long edgeTimeLong = null;
  	long edgeTime = 0;
  	HashMap edgesOccurences = new HashMap();
  	Integer edgeOccurencesInteger = null;
  	int edgeOccurences = 0;
  	
  	// Each edge's times are summed and its occurences counted across this result's own instances
  	// only. Children keep their own maps, filled in by the recursive calls below.
  	for (int i = 0; i < resultMetaDatas.size(); i++) {
  		resultMetaData = (ResultMetaData)resultMetaDatas.get(i);
  		edgesTime = resultMetaData.getEdgesTime();
  		it = edgesTime.keySet().iterator();
  		while (it.hasNext()) {
  			edgeKey = (String)it.next();
  			// The per-instance edge maps must be non-null. Instances loaded from a file, or
  			// created in addNodesSequence, always get one.
  			currentEdgeTimeLong = (Long)edgesTime.get(edgeKey);
  			edgeTimeLong = (Long)edgesTimes.get(edgeKey);
  			if (edgeTimeLong == null) {
  				edgeTime = 0;
  			}
  			else {
  				edgeTime = edgeTimeLong.longValue();
  			}
  			edgeTime += currentEdgeTimeLong.longValue();
  			edgesTimes.put(edgeKey, new Long(edgeTime));
  			
  			edgeOccurencesInteger = (Integer)edgesOccurences.get(edgeKey);
  			if (edgeOccurencesInteger == null) {
  				edgeOccurences = 0;
  			}
  			else {
  				edgeOccurences = edgeOccurencesInteger.intValue();
  			}
  			edgeOccurences++;
  			edgesOccurences.put(edgeKey, new Integer(edgeOccurences));
  		}
  	}
  	
  	// The fields are replaced, not merged, so recomputing after a filter does not keep edges from
  	// removed instances.
  	this.edgesTime = new HashMap();
  	this.edgesTime.putAll(edgesTimes);
  	
  	this.edgesOccurences = new HashMap();
  	this.edgesOccurences.putAll(edgesOccurences);

  	TransactionDetectionResult childResult = null;
  	for (int i = 0; i < childResults.size(); i++) {
  		childResult = (TransactionDetectionResult)childResults.get(i);
  		childResult.updateAverageEdgesTime();
  	}  	
  }
  
  /**
   * Returns the average time of the edge between the given nodes. If this result doesn't
   * hold the edge, the average is calculated over the child results.
   * 
   * @param source The source of the edge.
   * @param target The target of the edge.
   * @return The average time of the edge, -1 if the edge has no occurences.
   */
  public long getAverageEdgeTime(TransactionDetectionNode source, 
			                           TransactionDetectionNode target) {
  	long averageEdgeTime = -1;
  	String edgeKey = getEdgeKey(source, target);
  	// updateAverageEdgesTime must have run on this result and its children first, otherwise the
  	// edge maps are null and this throws a NullPointerException.
  	Long edgeTimeLong = (Long)edgesTime.get(edgeKey);
  	Integer edgeOccurencesInteger = (Integer)edgesOccurences.get(edgeKey);
  	if (edgeTimeLong != null && edgeOccurencesInteger != null) {
  		long edgeTime = edgeTimeLong.longValue();
  		int edgeOccurences = edgeOccurencesInteger.intValue();
  		// The average uses integer division, for example 450 over 4 gives 112.
  		averageEdgeTime = edgeTime / edgeOccurences;
  	}
  	else {
    	TransactionDetectionResult childResult = null;
    	HashMap edgesTime = null;
    	HashMap edgesInstances = null;
    	long totalEdgeTime = 0;
    	int totalEdgesOccurences = 0;
    	long edgeTime;
    	int edgeOccurences;
    	// Only direct children are consulted, not deeper descendants.
    	for (int i = 0; i < childResults.size(); i++) {
    		childResult = (TransactionDetectionResult)childResults.get(i);
    		edgesTime = childResult.edgesTime;
    		edgesInstances = childResult.edgesOccurences;
    		edgeTimeLong = (Long)edgesTime.get(edgeKey);
    		if (edgeTimeLong == null) {
    			edgeTime = 0;
    		}
    		else {
    			edgeTime = edgeTimeLong.longValue();
    		}
    		totalEdgeTime += edgeTime;
    	
    		edgeOccurencesInteger = (Integer)edgesInstances.get(edgeKey);
    		if (edgeOccurencesInteger == null) {
    			edgeOccurences = 0;
    		}
    		else {
    			edgeOccurences = edgeOccurencesInteger.intValue();
    		}
    		totalEdgesOccurences += edgeOccurences;
    	}
    	if (totalEdgesOccurences > 0) {
    		// The fallback pools all children together. For example, child times 100 and 300 with
    		// occurences 1 and 3 give 400 / 4 = 100, which is not the mean of the children's own
    		// averages.
    		averageEdgeTime = totalEdgeTime / totalEdgesOccurences;
    	}
  	}
  	
  	return averageEdgeTime;
  }
  
  /**
   * Updates the total number of instances for this result. This numbers sums all the 
   * instances for the same result which is kept inside the current container, 
   * and the instances of all it's child results.
   */
  public void updateNumberOfInstances() {
  	this.numberOfInstances = 0;
  	// Instances are counted from this result's own list first, then every child subtree is added
  	// recursively.
  	this.numberOfInstances += resultMetaDatas.size();
		// Now add the number of instances belonging to child results.
		TransactionDetectionResult childResult = null;
		for (int i = 0; i < childResults.size(); i++) {
			childResult = (TransactionDetectionResult)childResults.get(i);
			childResult.updateNumberOfInstances();
			this.numberOfInstances += childResult.getNumberOfInstances();
		}
  }
  
  /**
   * Returns the total number of instances of the result paradigm represented by this 
   * class, including it's child results.
   * 
   * @return The total number of instances of the result paradigm represented by this class, 
   *         including it's child results.
   */
  public int getNumberOfInstances() {
  	return this.numberOfInstances;
  }
  
  /**
   * Updates the total number of events included in all the instances of the result paradigm 
   * represented by this class, including events which belong to instances of child results 
   * of this result.
   */
  public void updateNumberOfEvents() {
  	this.numberOfEvents = 0;
  	
  	Set keys = this.nodesOccurences.keySet();
  	Iterator it = keys.iterator();
  	String key = null;
  	Integer occurences = null;

  	while (it.hasNext()) {
  		key = (String)it.next();
  		occurences = (Integer)this.nodesOccurences.get(key);
  		// This sums node occurences rather than counting instances, so it reflects how many events
  		// occurred, including repeats of the same node key.
  		this.numberOfEvents += occurences.intValue();
  	}

  	
  	TransactionDetectionResult childResult = null;
  	for (int i = 0; i < childResults.size(); i++) {
  		childResult = (TransactionDetectionResult)childResults.get(i);
  		childResult.updateNumberOfEvents();
  		this.numberOfEvents += childResult.getNumberOfEvents();
  	}
  }
  
  /**
   * Returns the total number of events included in all the instances of the result paradigm
   * represented by this class, including events which belong to instances of child results.
   * 
   * @return The total number of events included in all the instances of the result 
   *         paradigm represented by this class, including events which belong to instances 
   *         of child results.
   */
  public int getNumberOfEvents() {
  	return this.numberOfEvents; 
  }
  
  public HashMap getNodesOccurences() {
		return nodesOccurences;
	}

  /**
   * Returns the lbm ids of all the nodes in the paradigm graph.
   * 
   * @return The lbm ids of all the nodes in the paradigm graph.
   */
  public String[] getNodes() {
  	// This throws a NullPointerException if no paradigm has been set yet.
  	Set vertices = this.paradigmWrapper.graph.vertexSet();
  	String[] nodes = new String[vertices.size()];
  	Iterator it = vertices.iterator();
  	int index = 0;
  	TransactionDetectionNode node = null;
  	while (it.hasNext()) {
  		node = (TransactionDetectionNode)it.next();
  		// Entries come in vertex-set order and can repeat when several nodes share an lbm id. The
  		// result is a list of logs, not a set of distinct ones.
  		nodes[index ++] = node.getLbmId();
  	}
  	return nodes;
  }
  
  public int getNumberOfLogs() {
  	return getNodes().length;
  }

	/**
	 * Updates the number of hosts which are represented in this result.
	 * 
	 * @param logToHost A mapping between log id to it's host name in a map representation.
	 */
  public void updateNumberOfHosts(HashMap logToHost) {
  	String[] nodes = getNodes();
  	HashSet hosts = new HashSet();
  	String host = null;
  	// Go over the logs in the current paradigm and map them to hosts by the given mapping.
  	for (int j = 0; j < getNumberOfLogs(); j++) {
  		host = (String)logToHost.get(nodes[j]);
  		if (host == null) {
  			continue;
  		}
  		/* If the host name is valid, and wasn't added yet into the hosts container,
  		 * then add it.
  		 */
  		if (!hosts.contains(host)) {
  			hosts.add(host);
  		}
  	}
  	// The total number of hosts is the size of the hosts container.
  	numberOfHosts = hosts.size();
  	/* If this result has child results, then update them by going 
  	 * recursively after they update themselves as above.
  	 */
  	TransactionDetectionResult childResult = null;
  	for (int i = 0; i < childResults.size(); i++) {
  		childResult = (TransactionDetectionResult)childResults.get(i);
  		childResult.updateNumberOfHosts(logToHost);
  	}
	}
  
  /**
   * The total number of hosts which are represented in this result.
   * 
   * @return The total number of hosts which are represented in this result.
   */
  public int getNumberOfHosts() {
  	return this.numberOfHosts;
  }

  /**
   * Returns a list of all result meta datas which represent a all instances of the result's
   * paradigm.
   * 
   * @return A list of all result meta datas which represent a all instances of the result's
   * paradigm.
   */
	public ArrayList getResultMetaDatas() {
		return resultMetaDatas;
	}
	
	/**
	 * Returns a list of all child results.
	 * 
	 * @return A list of all child results of the transaction detection result.
	 */
  public ArrayList getChildResults() {
		return childResults;
	}
	
	/**
	 * Returns the percentage of the current transaction.
	 * 
	 * @return The percentage of the current transaction.
	 */ 
	public double getTransactionPercentage() {
		return transactionPercentage;
	}
	
	/**
	 * Sets the percentage of the current transaction.
	 * 
	 * @param transactionPercentage The percentage of the current transaction.
	 */
  public void setTransactionPercentage(double transactionPercentage) {
		this.transactionPercentage = transactionPercentage;
	}
  
	/**
	 * Updates the above and below time instances and the above and below time ranges,
	 * according to the time distance thresholds of the given query.
	 * 
	 * @param resultQuery The query which holds the time distance thresholds.
	 */
	public void updateTimeInstances(TransactionDetectionResultQuery resultQuery) {
		long averageTime = getAverageTime();
		// The distances are measured on each side of the average separately. maxDistance is the
		// larger of the two and is used to compute instance percentages. The per-side distances
		// scale the reported ranges below.
		long maxAboveDistance = getMaxInstanceTime() - averageTime;
		long maxBelowDistance = averageTime - getMinInstanceTime();
		
		long maxDistance = Math.max(maxAboveDistance, maxBelowDistance);
		
		// This overload resets the counters and recurses into the children before the range fields
		// below are set, so each child's ranges come from its own average and min/max.
		updateTimeInstances(resultQuery, averageTime, maxDistance);
	
		// Min above time
		long deltaAboveTime = (long)(resultQuery.getMinTimeDistanceThreshold() / 100.0 * 
				                     maxAboveDistance);
		// For example, with average 100, max 200 and thresholds 10 and 50, the above range is 110
		// to 150. With min 40, the below distance is 60, so the below range is 70 to 94.
		this.minAboveTime = deltaAboveTime + averageTime;
		
		// Max above time
		deltaAboveTime = (long)(resultQuery.getMaxTimeDistanceThreshold() / 100.0 * 
				                    maxAboveDistance);
		this.maxAboveTime = deltaAboveTime + averageTime;
		
		// Max below time 
		long deltaBelowTime = (long)(resultQuery.getMinTimeDistanceThreshold() / 100.0 * 
				                         maxBelowDistance);
		this.maxBelowTime = averageTime - deltaBelowTime;
		

		// Min below time
		deltaBelowTime = (long)(resultQuery.getMaxTimeDistanceThreshold() / 100.0 * 
				                    maxBelowDistance);
		this.minBelowTime = averageTime - deltaBelowTime;
	}
	
	public void updateTimeInstances(TransactionDetectionResultQuery resultQuery, 
																	long averageTime, long maxDistance) {
		int minTimePercentageThreshold = resultQuery.getMinTimeDistanceThreshold();
		int maxTimePercentageThreshold = resultQuery.getMaxTimeDistanceThreshold();
		
		// Calculate the above time instances and below time instances from average time.
		this.aboveTimeInstances = 0;
		this.belowTimeInstances = 0;
		// This value is not reset per instance. An instance exactly at the average, with distance
		// 0, reuses the previous instance's percentage, or 0 for the first instance.
		double currentInstanceDistancePercentage = 0;
		ResultMetaData resultMetaData = null;
		for (int i = 0; i < this.resultMetaDatas.size(); i ++) {
			resultMetaData = (ResultMetaData)resultMetaDatas.get(i);
			// The current instance's time is above the average time.
			if (resultMetaData.getTotalTime() >= averageTime) {
				long currentInstanceDistance = resultMetaData.getTotalTime() - averageTime;
				if (currentInstanceDistance > 0) {
					currentInstanceDistancePercentage = TransactionDetectionHelper.getPercentage(
						  currentInstanceDistance, maxDistance);
				}
				/*
				 * If the current distance percentage match those thresholds containing the 
				 * time of the transaction representation according to the user's request.
				 */
				if (currentInstanceDistancePercentage >= minTimePercentageThreshold && 
					  currentInstanceDistancePercentage <= maxTimePercentageThreshold) {
					aboveTimeInstances ++;
				}
			}
			// The current instance's time is below the average time.
			else {
				long currentInstanceDistance = averageTime - resultMetaData.getTotalTime();
				if (currentInstanceDistance > 0) {
					currentInstanceDistancePercentage = TransactionDetectionHelper.getPercentage(
					  currentInstanceDistance, maxDistance);
				}
				/*
				 * If the current distance percentage match those thresholds containing the 
				 * time of the transaction representation according to the user's request.
				 */
				if (currentInstanceDistancePercentage >= minTimePercentageThreshold && 
				  currentInstanceDistancePercentage <= maxTimePercentageThreshold) {
					belowTimeInstances ++;
				}
			}
		}
	
		TransactionDetectionResult childResult = null;
		for (int i = 0; i < childResults.size(); i++) {
			childResult = (TransactionDetectionResult)childResults.get(i);
			childResult.updateTimeInstances(resultQuery);
			// Children add to the counters after this result's own instances are counted. The
			// counts therefore cover the whole subtree, while the percentages are still measured
			// against each result's own average.
			aboveTimeInstances += childResult.getAboveTimeInstances();
			belowTimeInstances += childResult.getBelowTimeInstances();
		}
	}
	
	public int getAboveTimeInstances() {
		return aboveTimeInstances;
	}
	
	public long getMinAboveTime() {
		return minAboveTime;
	}

	public long getMaxAboveTime() {
		return maxAboveTime;
	}

	public int getBelowTimeInstances() {
		return belowTimeInstances;
	}
	
	public long getMinBelowTime() {
		return minBelowTime;
	}
	
	public long getMaxBelowTime() {
		return maxBelowTime;
	}
	
	private GraphWrapper getGraphWrapperFromNodesSequence(
			  TransactionDetectionNodesSequence nodesSequence) {
		GraphWrapper wrapper = new GraphWrapper();
		// Every graph is built with a factory that creates SimpleEdgeParadigm. The casts of edges
		// back to SimpleEdgeParadigm, here and in the XML code, depend on this.
		LogicDirectedGraph graph = new LogicDirectedGraph(new EdgeFactory() {
  		  public Edge createEdge(Object sourceVertex, Object targetVertex) {
  		  	return new SimpleEdgeParadigm(sourceVertex, targetVertex);
  		  }
  	  });

		ArrayList nodes = nodesSequence.getNodes();
		TransactionDetectionNode node = null;
		SimpleEdgeParadigm edge = null;
		for (int i = 0; i < nodes.size(); i++) {
			node = (TransactionDetectionNode)nodes.get(i);
			// If a node repeats in the sequence, addVertex does not create a second vertex, and
			// the chain may loop back onto an earlier node.
			graph.addVertex(node);
			// The first node becomes the head. The resulting graph is a simple chain, with each
			// node linked to the one before it in the sequence.
			if (i == 0) {
				wrapper.head = node;
				continue;
			}
			edge = (SimpleEdgeParadigm)graph.getEdgeFactory().createEdge(nodes.get(i - 1), 
					                                                         node);
			graph.addEdge(edge);
		}
		wrapper.graph = graph;
		return wrapper;
	}
	
	/**
	 * Returns the graph paradigm held inside this result in a string format.
	 * 
	 * @return The graph paradigm held inside this result in a string format.
	 */
	public String getParadigmString() {
		return getGraphParadigmString(paradigmWrapper);
	}
	
	private String getGraphParadigmString(GraphWrapper wrapper) {
		if (wrapper == null) {
			return "";
		}
		return getGraphParadigmString(wrapper.graph, wrapper.head);
	}
	
	/**
	 * Creates a graph paradigm's string representation according to the paradigm in the graph 
	 * and the given head. 
	 * 
	 * @param graph A graph from which to create the graph paradigm string according to. 
	 * @param head The start of the paradigm.
	 * @return The string representation of the graph paradigm represented by the graph and 
	 * its' head. Returns a "" if the head or the graph are null.
	 */
	private String getGraphParadigmString(LogicDirectedGraph graph, 
			                                  TransactionDetectionNode head) {
		// The string is built by recursion over the outgoing edges, in the format key ( child ,
		// child ). A chain a, b, c gives "a ( b ( c ) ) ", including the spaces. This string is
		// the key used in childResultsIndexing, so changing the format breaks indexes that were
		// saved.
		if (graph == null || head == null) {
			return "";
		}
		StringBuffer paradigmString = new StringBuffer();
		List edges = null;
		SimpleEdgeParadigm edge = null;
		TransactionDetectionNode target = null;
		paradigmString.append(head.getKey());
		edges = graph.outgoingEdgesOf(head);
		if (edges.size() > 0) {
			paradigmString.append(" ( ");
			for (int i = 0; i < edges.size(); i++) {
				edge = (SimpleEdgeParadigm)edges.get(i);
				target = (TransactionDetectionNode)edge.getTarget();
				// There is no visited check, so a graph with a cycle reachable from the head
				// recurses without end.
				paradigmString.append(getGraphParadigmString(graph, target));
				if (i < edges.size() - 1) {
					paradigmString.append(" , ");
				}
			}
			paradigmString.append(" ) ");
		}
		return paradigmString.toString();
	}
	
	/**
	 * Creates and returns a clone of the current transaction detection result.
	 * 
	 * @return A clone of the current transaction detection result.
	 */
	public Object clone() throws CloneNotSupportedException {
		TransactionDetectionResult result = 
			(TransactionDetectionResult)super.clone();
		// Get a copy of all the current result instances' meta datas.
		result.nodesOccurences = new HashMap(this.nodesOccurences);
		result.resultMetaDatas = new ArrayList(this.resultMetaDatas);
		result.childResults = new ArrayList();
		TransactionDetectionResult child = null;
		for (int i = 0; i < this.childResults.size(); i++) {
			child = (TransactionDetectionResult)this.childResults.get(i);
			result.childResults.add(child.clone());
		}
		result.childResultsIndexing = new HashMap(this.childResultsIndexing);
		return result;
	}
	
	public String toString() {
  	if (this.paradigmWrapper == null) {
  		return "";
  	}
  	
  	StringBuffer buffer = new StringBuffer();
  	buffer.append("paradigm: ");
  	buffer.append(getGraphParadigmString(this.paradigmWrapper.graph, 
  			                                 this.paradigmWrapper.head));
  	buffer.append(", totalTime: ");
  	buffer.append(this.totalTime);
  	buffer.append(", numberOfInstances: ");
  	buffer.append(this.numberOfInstances);
  	
  	return buffer.toString();
  }
	
	public Element getConfiguration(Document doc) {
		Element elem = null;
		Element e = null;
		Element paradigmWrapperElement = null;
		Element nodesOccurencesElement = null;
		Element childResultsElement = null;
		Element childResultsIndexingElement = null;

		// Create the configuration fragment.
		elem = doc.createElement(TRANSACTION_DETECTION_RESULT_TAG);
		if (elem != null) {
  		paradigmWrapperElement = doc.createElement(PARADIGM_WRAPPER_TAG);
  		if (paradigmWrapperElement != null) {
  			// paradigmWrapper must be non-null here, or this throws a NullPointerException. A
  			// result that has never received a nodes sequence or a child result cannot be
  			// serialized.
  			e = paradigmWrapper.getConfiguration(doc);
  			if (e !=  null) {
  				paradigmWrapperElement.appendChild(e);
  			}
  			elem.appendChild(paradigmWrapperElement);
  		}
  		
			nodesOccurencesElement = doc.createElement(NODES_OCCURENCES_TAG);
			if (nodesOccurencesElement != null) {
    		if (this.nodesOccurences.size() > 0) {
    			Iterator it = this.nodesOccurences.keySet().iterator();
    			String key = null;
    			Integer occurences = null;
    			while (it.hasNext()) {
    				key = (String)it.next();
    				occurences = (Integer)this.nodesOccurences.get(key);
    				e = doc.createElement(NODE_OCCURENCE_TAG);
    				if (e != null) {
    					e.setAttribute(NODE_OCCURENCE_KEY_ATT, key);
    					e.setAttribute(NODE_OCCURENCE_OCCURENCES_ATT, occurences.toString());	
    					nodesOccurencesElement.appendChild(e);
    				}
    			}
    		}
    		elem.appendChild(nodesOccurencesElement);
			}
			
			childResultsElement = doc.createElement(CHILD_RESULTS_TAG); 
			if (childResultsElement != null) {
    		if (childResults.size() > 0) {
    			for (int i = 0; i < childResults.size(); i ++) {
    				TransactionDetectionResult childResult = 
    					(TransactionDetectionResult)childResults.get(i);
    				// Each child's id is overwritten before it is serialized, because the id names
    				// the child's meta datas file. For example, with parent id "r" the children
    				// become "r_0", "r_1" and so on, and setConfiguration recomputes the same ids
    				// from element order when loading.
    				childResult.setResultId(resultId + "_" + Integer.toString(i));
    				e = childResult.getConfiguration(doc);
    				if (e != null) {
    					childResultsElement.appendChild(e);
    				}
    			}
    		}
    		elem.appendChild(childResultsElement);
			}
			
			childResultsIndexingElement = doc.createElement(CHILD_RESULTS_INDEXING_TAG); 
			if (childResultsIndexingElement != null) {
    		if (childResultsIndexing.size() > 0) {
    			Iterator it = childResultsIndexing.keySet().iterator();
    			String key = null;
    			Integer index = null;
    			while (it.hasNext()) {
    				key = (String)it.next();
    				index = (Integer)childResultsIndexing.get(key);
    				e = doc.createElement(CHILD_RESULT_INDEX_TAG);
    				if (e != null) {
    					e.setAttribute(CHILD_RESULT_INDEX_KEY_ATT, key);
    					e.setAttribute(CHILD_RESULT_INDEX_INDEX_ATT, index.toString());
    					childResultsIndexingElement.appendChild(e);
    				}
    			}
    		}
    		elem.appendChild(childResultsIndexingElement);
			}
    	
			// The result meta datas are kept in a separate file.
			saveResultMetaDatas();
		}
		
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		/**
		 * Load the paradigm wrapper.
		 */
		List paradigmWrapperElements = 
			XMLUtil.getChildsElementsByTagName(elem, PARADIGM_WRAPPER_TAG);
		Element paradigmWrapperElement = null;
		if (paradigmWrapperElements != null && paradigmWrapperElements.size() > 0) {
      paradigmWrapperElement = (Element)paradigmWrapperElements.get(0);
      paradigmWrapper = new GraphWrapper();
      paradigmWrapper.setConfiguration(paradigmWrapperElement);
		}

		/**
		 * Load the nodes occurences.
		 */
		List nodesOccurencesElements = 
			XMLUtil.getChildsElementsByTagName(elem, NODES_OCCURENCES_TAG);
		Element nodesOccurencesElement = null;
		List nodesOccurenceElements = null;
		Element nodesOccurenceElement = null;
		String key = null;
		String occurences = null;
		if (nodesOccurencesElements != null && nodesOccurencesElements.size() > 0) {
      nodesOccurencesElement = (Element)nodesOccurencesElements.get(0);
      nodesOccurenceElements = 
      	XMLUtil.getChildsElementsByTagName(nodesOccurencesElement, NODE_OCCURENCE_TAG);
      if (nodesOccurenceElements != null && nodesOccurenceElements.size() > 0) {
    		for (int i = 0; i < nodesOccurenceElements.size(); i++) {
    			nodesOccurenceElement = (Element)nodesOccurenceElements.get(i);
    			key = nodesOccurenceElement.getAttribute(NODE_OCCURENCE_KEY_ATT);
    			occurences = 
    				nodesOccurenceElement.getAttribute(NODE_OCCURENCE_OCCURENCES_ATT);
    			// new Integer(String) throws NumberFormatException on a missing or non-numeric
    			// attribute, and nothing here catches it, so the whole load fails. Entries are
    			// added to any existing map, so calling this twice on one object doubles nothing
    			// but overwrites keys with the stored values.
    			this.nodesOccurences.put(key, new Integer(occurences));
    		}
      }
		}

		/**
		 * Load the child results wrapper.
		 */
		List childResultsElements = 
			XMLUtil.getChildsElementsByTagName(elem, CHILD_RESULTS_TAG);
		Element childResultsElement = null;
		List childResultElements = null;
		Element childResultElement = null;
		TransactionDetectionResult childResult = null;
		if (childResultsElements != null && childResultsElements.size() > 0) {
      childResultsElement = (Element)childResultsElements.get(0);
      childResultElements = 
      	XMLUtil.getChildsElementsByTagName(childResultsElement, 
      			                               TRANSACTION_DETECTION_RESULT_TAG);
      if (childResultElements != null && childResultElements.size() > 0) {
    		for (int i = 0; i < childResultElements.size(); i++) {
    			childResultElement = (Element)childResultElements.get(i);
    			childResult = new TransactionDetectionResult(processId);
    			// The child id must be set before setConfiguration runs, because the child loads
    			// its meta datas file by that id at the end of setConfiguration. This also
    			// requires the parent's resultId to be set before its own setConfiguration is
    			// called.
    			childResult.setResultId(resultId + "_" + Integer.toString(i));
    			childResult.setConfiguration(childResultElement);
    			
    			childResults.add(childResult);
    		}
      }
		}

		/**
		 * Load the child results indexing map.
		 */
		List childResultsIndexingElements = 
			XMLUtil.getChildsElementsByTagName(elem, CHILD_RESULTS_INDEXING_TAG);
		Element childResultsIndexingElement = null;
		List childResultIndexingElements = null;
		Element childResultIndexingElement = null;
		String index = null;
		if (childResultsIndexingElements != null && 
				childResultsIndexingElements.size() > 0) {
      childResultsIndexingElement = 
      	(Element)childResultsIndexingElements.get(0);
      childResultIndexingElements = 
      	XMLUtil.getChildsElementsByTagName(childResultsIndexingElement, 
      			                               CHILD_RESULT_INDEX_TAG);
      if (childResultIndexingElements != null && childResultIndexingElements.size() > 0) {
    		for (int i = 0; i < childResultIndexingElements.size(); i++) {
    			childResultIndexingElement = (Element)childResultIndexingElements.get(i);
    			key = childResultIndexingElement.getAttribute(CHILD_RESULT_INDEX_KEY_ATT);
    			index = childResultIndexingElement.getAttribute(CHILD_RESULT_INDEX_INDEX_ATT);
					// The indexing map is restored as stored rather than rebuilt from
					// childResults. It therefore matches the child list only if the child elements
					// were read back in the order they were written.
					childResultsIndexing.put(key, new Integer(index));
    		}
      }
		}
  
		/**
		 * Load the result meta datas from their separate file.
		 */
		loadResultMetaDatas();
	}
	
	public void setResultId(String resultId) {
		this.resultId = resultId;
	}
	
	/**
	 * Saves the result meta datas in a separate directory.
	 */
	private void saveResultMetaDatas() {
		final String METADATAS_DIRECTORY = "metaDatas";
		PrintWriter pw = null;
		
		String baseDirectory = TransactionDetectionManager.
			                      getBaseDirectoryForProcess(processId);
		if (baseDirectory == null) {
			return;
		}

		if (this.resultMetaDatas.size() > 0) {
			// Sort the result meta datas by their start time.
    	Collections.sort(this.resultMetaDatas, new Comparator() {
    		public int compare(Object o1, Object o2) {
    			ResultMetaData r1 = (ResultMetaData)o1;
    			ResultMetaData r2 = (ResultMetaData)o2;
    			// Instances with start time -1 (unknown) sort first. If both instances are -1,
    			// they compare as equal, so unknown-start instances keep their relative order.
    			if (r1.getStartTime() == -1 && r2.getStartTime() == -1) {
    				return 0;
    			}
    			if (r1.getStartTime() == -1) {
    				return -1;
    			}
    			if (r2.getStartTime() == -1) {
    				return 1;
    			}
    			return Long.compare(r1.getStartTime(), r2.getStartTime());
    		}
    	});

			File dir = null;
			File f = null;
			try {
  			dir = new File(baseDirectory +  METADATAS_DIRECTORY);
  			dir.mkdirs();
  			// The file name is resultId plus ".md". Child ids are derived as parentId_index in
  			// both getConfiguration and setConfiguration, so a child's file is found again only if
  			// the child keeps the same position in childResults.
  			f = new File(dir, resultId + ".md");
  			pw = new PrintWriter(new FileOutputStream(f), true);
       	ResultMetaData resultMetaData = null;
       	String metaDataStr = null;
      	for (int i = 0; i < this.resultMetaDatas.size(); i++) {
      		resultMetaData = (ResultMetaData)this.resultMetaDatas.get(i);
      		metaDataStr = resultMetaData.toString();
      		pw.println(metaDataStr);
      	}
			}
			catch (Exception e) {
				log.error("Failed to save result meta datas, process id is " + processId + 
						      ", result id is " + resultId, e);
			}
			finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}
	
	private void loadResultMetaDatas() {
		final String METADATAS_DIRECTORY = "metaDatas";
		
		String baseDirectory = TransactionDetectionManager.
			  getBaseDirectoryForProcess(processId);
		if (baseDirectory == null) {
			return;
		}

		final File dir = new File(baseDirectory +  METADATAS_DIRECTORY);
		File f = new File(dir, resultId + ".md");
		if (f.exists()) {
			loadResultMetaData(f);
		}
	}
	
	private void loadResultMetaData(File f) {
		BufferedReader br = null;
		final int START_TIME_INDEX = 0;
		final int END_TIME_INDEX = 1;
		final int NODES_OCCURENCES_INDEX = 2;
		final int NODES_DATA_REFERENCES_INDEX = 3;
		final int ID_INDEX = 4;
		final int EDGES_TIME_INDEX = 5;
		
		String currentLine = null;
		String[] data = null;
		ResultMetaData current = null;
		String startTime = null;
		String endTime = null;
		String nodesOccurencesStr = null;
		String nodesDataReferencesStr = null;
		String id = null;
		String edgesTimeStr = null;
		HashMap nodesOccurences = null;
		HashMap nodesDataReferences = null;
		HashMap edgesTime = null;
		
		try {
			br = new BufferedReader(new FileReader(f));
			
			while ((currentLine = br.readLine()) != null) {
				// Each line is split on DELIM. String.split takes a regex, so every '$' is escaped
				// first; without that, '$' would be read as an end-of-line anchor and no line
				// would split into fields.
				data = currentLine.split(ZalmerioUtil.replaceAll(ResultMetaData.DELIM, "$", "\\$"));
				// split never returns an empty array for a non-empty line, so this guard passes
				// for any line read. A line with fewer than six fields throws
				// ArrayIndexOutOfBoundsException, which the catch below turns into one log entry.
				// Lines already read stay in resultMetaDatas, and the rest of the file is skipped.
				if (data.length > 0) {
					// Extract the data.
					startTime = data[START_TIME_INDEX];
					endTime = data[END_TIME_INDEX];
					nodesOccurencesStr = data[NODES_OCCURENCES_INDEX];
					nodesOccurences = new HashMap();
					TransactionDetectionHelper.populateMapFromString(nodesOccurencesStr, 
							                                             nodesOccurences, 2);
					nodesDataReferencesStr = data[NODES_DATA_REFERENCES_INDEX];
					nodesDataReferences = new HashMap();
					TransactionDetectionHelper.populateMapFromString(nodesDataReferencesStr, 
                                                           nodesDataReferences);
					id = data[ID_INDEX];
					
					// Create the result meta data.
		    	current = new ResultMetaData(Long.parseLong(startTime), Long.parseLong(endTime), 
					                                 nodesOccurences, nodesDataReferences, id);
		    		
		    	edgesTimeStr = data[EDGES_TIME_INDEX];
		    	edgesTime = new HashMap();
		    	// This field is parsed with a different last argument (4) than the nodes
		    	// occurences field (2). The two must stay paired with the value types that
		    	// getMapAsString writes for each map.
		    	TransactionDetectionHelper.populateMapFromString(edgesTimeStr, edgesTime, 4);
		    	current.setEdgesTime(edgesTime);
		    	
		    	// Add it to the result meta datas container.
		    	this.resultMetaDatas.add(current);
				}
			}
		}
		catch (Exception e) {
			log.error("Failed to load result meta datas, process id is " + processId + 
					      ", result id is " + resultId);
		}
		finally {
			if (br != null) {
				try { br.close(); } catch (Exception e) {};
			}
		}
	}
	
	/**
	 * The ResultMetaData class is a chunk class which holds the data of a single instance
	 * of the result's paradigm.
	 */
	public class ResultMetaData {
	 	/**
	 	 * The start time of the instance.
	 	 */
		private long startTime;
    /**
     * The end time of the instance.
     */
	  private long endTime;	
	  /**
    * A mapping of node key to number of occurences of such nodes type according to 
    * the current instance of transactions.
    */
	  private HashMap nodesOccurences;
	  /**
	   * A mapping between a node key and a data ref key of a certain node instance.
	   */
	  private HashMap nodesDataReferences;
	  /**
	   * The id of the instance of transactions.
	   */
	  private String id;
	  /**
	   * A mapping between an edge key and the time difference between the target and the
	   * source of the edge in this instance.
	   */
	  private HashMap edgesTime;
	  
	  public static final String RESULT_METADATA_TAG = "ResultMetaData";
	  public static final String START_TIME_ATT = "startTime";
	  public static final String END_TIME_ATT = "endTime";
	  /**
	   * The string that will be used as a delimiter inside our result meta datas file.
	   */
	  public static final String DELIM = "$;$";
	  public static final String EMPTY_DATA = "-";
	  	  
	  /**
	   * C'tor.
	   * 
	   * @param startTime The start time of the instance.
	   * @param endTime The end time of the instance.
	   * @param nodesOccurences A mapping of node key to number of occurences of such nodes 
	   *                        type according to the current instance of transactions.
	   * @param nodesDataReferences A mapping between a node key and a data ref key.
	   * @param id The id of the instance of transactions.
	   */
	  ResultMetaData(long startTime, long endTime, HashMap nodesOccurences, 
			             HashMap nodesDataReferences, String id) {
	  	this.startTime = startTime;
	  	this.endTime = endTime;
	  	this.nodesOccurences = nodesOccurences;
	  	this.nodesDataReferences = nodesDataReferences;
	  	this.id = id;
	  }
	  
	  /**
	   * Returns the start time of the instance.
     * 
	   * @return The start time of the instance.
	   */
	  public long getStartTime() {
	  	return this.startTime;
	  }
	  
	  /**
	   * Returns the end time of the instance.
     * 
	   * @return The end time of the instance.
	   */
	  public long getEndTime() {
	  	return this.endTime;
	  }
	  
	  public long getTotalTime() {
	  	if (startTime != -1 && endTime != -1) {
	  		return endTime - startTime;
	  	}
	  	// An instance with an unknown start or end counts as taking 0 time, not -1, so it stays in
	  	// time filters whose minimum is 0.
	  	return 0;
  	}
	  
	  /**
	   * Returns the instance id.
	   * 
	   * @return The instance id.
	   */
	  public String getId() {
	  	return this.id;
	  }
	  
	  /**
	   * Returns the node occurences of the requested node key.
	   * 
	   * @param key The node key.
	   * @return The node occurences of this node in the current instance of the transaction,
	   *         -1 if unknown.
	   */
	  public int getNodeOccurences(String key) {
	  	int nodeOccurences = -1;
	  	Integer nodeOccurencesInteger = null;
	  	if (nodesOccurences != null) {
	  	  nodeOccurencesInteger = (Integer)nodesOccurences.get(key);
	  	  if (nodeOccurencesInteger != null) {
	  	  	nodeOccurences = nodeOccurencesInteger.intValue();
	  	  }
	  	}
	  	return nodeOccurences;
	  }
	  
	  public String getNodeDataReferenceKey(String key) {
	  	String dataReferenceKey = null;
	  	if (nodesDataReferences != null) {
	  		dataReferenceKey = (String)nodesDataReferences.get(key);
	  	}
	  	return dataReferenceKey;
	  }
	  
	  public boolean accept(TransactionDetectionResultQuery resultQuery) {
	  	String idFilter = resultQuery.getIdfilter();
	  	// The id filter is a substring match, so an empty filter accepts every instance.
	  	if (getId().indexOf(idFilter) == -1) {
	  		return false;
	  	}
	  	return true;
	  }
	  
	  public void addEdgeTime(String key, long time) {
	  	edgesTime.put(key, new Long(time));
	  }
	  
	  /**
	   * Returns the time of the edge with the given key.
	   * 
	   * @param key The edge key.
	   * @return The time of the edge, -1 if the key is null or unknown.
	   */
	  public long getEdgeTime(String key) {
	  	if (key == null) {
	  		return -1;
	  	}
	  	Long edgeTimeLong = (Long)edgesTime.get(key);
	  	if (edgeTimeLong == null) {
	  		return -1;
	  	}
	  	return edgeTimeLong.longValue();
	  }
	  
	  public HashMap getEdgesTime() {
			return edgesTime;
		}

		public void setEdgesTime(HashMap edgesTime) {
			this.edgesTime = edgesTime;
		}

		/**
		 * This is the line format of the meta datas file: start, end, nodes occurences, nodes data
		 * references, id and edges time, in that order and each followed by DELIM.
		 * loadResultMetaData reads the fields back by position, so the order and the indexes there
		 * must change together. A field whose text contains DELIM shifts every field after it.
		 */
		public String toString() {
		  StringBuffer buffer = new StringBuffer();
		  buffer.append(startTime);
		  buffer.append(DELIM);
		  buffer.append(endTime);
		  buffer.append(DELIM);
		  String nodesOccurencesString = TransactionDetectionHelper.getMapAsString(nodesOccurences);
		  buffer.append(nodesOccurencesString);
		  buffer.append(DELIM);
		  String nodesDataReferencesString = TransactionDetectionHelper.
		  																			getMapAsString(nodesDataReferences);
		  buffer.append(nodesDataReferencesString);
		  buffer.append(DELIM);
		  buffer.append(id);
		  buffer.append(DELIM);
		  String edgesTimeString = TransactionDetectionHelper.
		  																			getMapAsString(edgesTime);
		  buffer.append(edgesTimeString);
		  buffer.append(DELIM);
		  return buffer.toString();
		}
	}
	
  /**
   * A simple holder for a graph paradigm in the form of a graph and the head of the graph
   * paradigm.
   */
  public class GraphWrapper implements XmlCofingFile {
  	
  	public static final String GRAPH_WRAPPER_TAG = "GraphWrapper";
  	public static final String HEAD_TAG = "Head";
  	public static final String HEAD_ID_ATT = "id";
  	public static final String NODES_TAG = "Nodes";
  	public static final String EDGES_TAG = "Edges";
  	public static final String EDGE_TAG = "Edge";
  	public static final String EDGE_SOURCE_ATT = "source";
  	public static final String EDGE_TARGET_ATT = "target";
  	
  	/**
     * The head (start) of the graph paradigm held inside this result.
     */
	  public TransactionDetectionNode head;
	  /**
	   * The graph which represents a paradigm. 
	   */
	  public LogicDirectedGraph graph;
	  
	  public Element getConfiguration(Document doc) {
	  	Element elem = null;
	  	Element e = null;
	  	Element headElement = null;
	  	Element nodesElement = null;
	  	Element edgesElement = null;
	  	Element edgeElement = null;
	  	
	  	elem = doc.createElement(GRAPH_WRAPPER_TAG);
	  	if (elem != null) {
	  		headElement = doc.createElement(HEAD_TAG);
	  		if (headElement != null) {
	  			// head must be set, or this throws a NullPointerException.
	  			headElement.setAttribute(HEAD_ID_ATT, head.getKey());
	  			elem.appendChild(headElement);
	  		}
	  		
	  		nodesElement = doc.createElement(NODES_TAG);
	  		if (nodesElement != null) {
		  		Set nodes = graph.vertexSet();
		  		if (nodes.size() > 0) {
		  			Iterator it = nodes.iterator();
		  			TransactionDetectionNode node = null;
		  			while (it.hasNext()) {
		  				node = (TransactionDetectionNode)it.next();
		  				e = node.getConfiguration(doc);
		  				if (e != null) {
		  					nodesElement.appendChild(e);
		  				}
		  			}
		  		}
	  			elem.appendChild(nodesElement);
	  		}
	  		
	  		edgesElement = doc.createElement(EDGES_TAG);
	  		if (edgesElement != null) {
		  		Set edges = graph.edgeSet();
		  		if (edges.size() > 0) {
		  			Iterator it = edges.iterator();
		  			SimpleEdgeParadigm edge = null;
		  			TransactionDetectionNode source = null;
		  			TransactionDetectionNode target = null;
		  			while (it.hasNext()) {
		  				edge = (SimpleEdgeParadigm)it.next();
		  				edgeElement = doc.createElement(EDGE_TAG);
		  				if (edgeElement != null) {
		  					source = (TransactionDetectionNode)edge.getSource();
		  					if (source != null) {
		  						edgeElement.setAttribute(EDGE_SOURCE_ATT, source.getKey());	
		  					}
		  					target = (TransactionDetectionNode)edge.getTarget();
		  					if (target != null) {
		  						edgeElement.setAttribute(EDGE_TARGET_ATT, target.getKey());
		  					}
		  					edgesElement.appendChild(edgeElement);
		  				}
		  			}
		  		}
	  			elem.appendChild(edgesElement);
	  		}
	  	}
	  	
	  	return elem;
	  }
	  
	  public void setConfiguration(Element elem) {
	  	Element graphWrapperElement = XMLUtil.getElementByTagName(elem, GRAPH_WRAPPER_TAG);
	  	if (graphWrapperElement != null) {
	  		graph = new LogicDirectedGraph(new EdgeFactory() {
	  		  public Edge createEdge(Object sourceVertex, Object targetVertex) {
	  		  	return new SimpleEdgeParadigm(sourceVertex, targetVertex);
	  		  }
	  	  });
	  		Element nodesElement = XMLUtil.getElementByTagName(graphWrapperElement, NODES_TAG);
	  		List nodeElements = null;
	  		Element nodeElement = null;
	  		TransactionDetectionNode node = null;
	  		HashMap nodesMapping = new HashMap();
	  		if (nodesElement != null) {
		  		nodeElements = 
		  			XMLUtil.getChildsElementsByTagName(nodesElement, "TransactionDetectionNode");
		  		if (nodeElements != null && nodeElements.size() > 0) {
		  			for (int i = 0; i < nodeElements.size(); i++) {
		  				nodeElement = (Element)nodeElements.get(i);
		  				node = new TransactionDetectionNode();
		  				node.setConfiguration(nodeElement);
		  				graph.addVertex(node);
		  				nodesMapping.put(node.getKey(), node);
		  			}
		  		}
	  		}
	  		
	  		Element edgesElement = XMLUtil.getElementByTagName(graphWrapperElement, EDGES_TAG);
	  		List edgeElements = null;
	  		Element edgeElement = null;
	  		String sourceKey = null;
	  		String targetKey = null;
	  		TransactionDetectionNode source = null;
	  		TransactionDetectionNode target = null;
	  		SimpleEdgeParadigm edge = null;
	  		if (edgesElement != null) {
		  		edgeElements = XMLUtil.getChildsElementsByTagName(edgesElement, EDGE_TAG);
		  		if (edgeElements != null && edgeElements.size() > 0) {
		  			for (int i = 0; i < edgeElements.size(); i++) {
		  				edgeElement = (Element)edgeElements.get(i);
		  				sourceKey = edgeElement.getAttribute(EDGE_SOURCE_ATT);
		  				// Edges are rebuilt by node key. Keys that are duplicated in the saved
		  				// nodes collapse to the last node read, and edges whose endpoints are
		  				// unknown are dropped.
		  				source = (TransactionDetectionNode)nodesMapping.get(sourceKey);
		  				targetKey = edgeElement.getAttribute(EDGE_TARGET_ATT);
		  				target = (TransactionDetectionNode)nodesMapping.get(targetKey);
		  				if (source == null || target == null) {
		  					continue;
		  				}
		  				edge = new SimpleEdgeParadigm(source, target);
		  				graph.addEdge(edge);
		  			}
		  		}
	  		}
	  		
	  		Element headElement = XMLUtil.getElementByTagName(graphWrapperElement, HEAD_TAG);
	  		String headId = null;
	  		if (headElement != null) {
	  			headId = headElement.getAttribute(HEAD_ID_ATT);
	  			// A head id that matches no loaded node leaves head null, and the paradigm string
	  			// and length then fall back to "" and 0.
	  			head = (TransactionDetectionNode)nodesMapping.get(headId);
	  		}
	  	}
	  }
	  
	  public boolean isSimilarTo(GraphWrapper other) {
	  	// Compares the paradigm strings block by block; differing blocks may only be empty on one side.
	  	String thisParadigmString = getGraphParadigmString(paradigmWrapper.graph, 
	  			                                               paradigmWrapper.head);
	  	String otherParadigmString = getGraphParadigmString(other.graph, other.head);
	  	StringsSimilarityComputation computation = new StringsSimilarityComputation();
	  	StringsSimilarityQuery query = new StringsSimilarityQuery(thisParadigmString, 
	  			                                                      otherParadigmString);
	  	StringsSimilarityResult result = 
	  		(StringsSimilarityResult)computation.computeSimilarity(query);
	  	ArrayList blocks = result.getStringsBlocks();
	  	int string1EmptyBlocks = 0;
	  	int string2EmptyBlocks = 0;
	  	if (blocks != null) {
	  		for (int i = 0; i < blocks.size(); i++) {
	  			boolean string1BlockEmpty = false;
	  			boolean string2BlockEmpty = false;
		  		StringsBlocks stringsBlocks = (StringsBlocks)blocks.get(i);
		  		String string1Block = stringsBlocks.getString1Block().trim();
		  		String string2Block = stringsBlocks.getString2Block().trim();
		  		if (string1Block.equals(string2Block)) {
		  			continue;
		  		}
		  		string1BlockEmpty = string1Block.length() == 0;
		  		string2BlockEmpty = string2Block.length() == 0;
		  		if (!string1BlockEmpty && !string2BlockEmpty) {
		  			return false;
		  		}
		  		if (string1BlockEmpty) {
		  			string1EmptyBlocks ++;
		  		}
		  		if (string2BlockEmpty) {
		  			string2EmptyBlocks ++;
		  		}
		  		// Blocks that are empty on only one side are allowed, as long as it is always the
		  		// same side. One paradigm must extend the other without the other adding anything
		  		// of its own.
		  		if (string1EmptyBlocks > 0 && string2EmptyBlocks > 0) {
		  			return false;
		  		}
	  		}
	  	}
	  	return true;
	  }
	  
	  public String toString() {
	  	// This prints the outer result's paradigm, not this wrapper's own graph.
	  	return getGraphParadigmString(paradigmWrapper);
	  }
  }
}
