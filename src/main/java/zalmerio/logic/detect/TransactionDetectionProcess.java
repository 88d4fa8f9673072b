/*
 * Runs one transaction detection pass over a set of logs, answers later queries on its results,
 * and saves itself to and loads itself from XML. run calls start, which opens one sampler per log
 * named in the query, then reads records one at a time. Each record's fields are matched against
 * the active detection id patterns, and the resulting nodes are grouped by identifier value into
 * sequences. Those sequences are split, grouped by paradigm string into results, then merged into
 * similarity groups and indexed. The results list and its paradigm index are shared by detection,
 * querying and persistence, so detection must finish (optimizeGraphs) before querying or saving
 * gives a complete picture.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.sources.xplg.XplgModelSampler;

public class TransactionDetectionProcess implements XmlCofingFile
{
	/**
	 * The logger is obtained for the manager class, so messages from this class appear under that
	 * category.
	 */
	static Logger log = Logger.getLogger(TransactionDetectionManager.class);
	
	/**
	 * Combined with the start time in milliseconds to form processId, for example a start time of
	 * 12345 gives "detectionProcess_12345".
	 */
	public final static String PROCESS_ID_PREFIX = "detectionProcess_";
	public final static String TRANSACTION_DETECTION_PROCESS_ID = "TRANSACTION_DETECTION_PROCESS_ID";
	
	/**
	 * Tag and attribute names read and written by getConfiguration, setConfiguration and
	 * setBasicConfiguration; changing them stops saved processes from loading.
	 */
	public final static String TRANSACTION_DETECTION_PROCESS_TAG = "TransactionDetectionProcess";
	public final static String PROCESS_NAME_ATT = "processName";
	public final static String PROCESS_ID_ATT = "processId";
	public final static String PROCESS_START_TIME_ATT = "processStartTime";
	public final static String PROCESS_END_TIME_ATT = "processEndTime";
	
	public final static String TRANSACTION_DETECTION_RESULTS_TAG = "TransactionDetectionResults";
	public final static String TRANSACTION_DETECTION_RESULTS_INDEXING_TAG = "TransactionDetectionResultsIndexing";
	public final static String TRANSACTION_DETECTION_RESULT_INDEX_TAG = "TransactionDetectionResultIndex";
	
	/**
	 * Attributes of each index entry element, holding a paradigm string and its position in
	 * results.
	 */
	public final static String RESULT_INDEX_KEY_ATT = "key";
	public final static String RESULT_INDEX_INDEX_ATT = "index";
	
	/**
	 * Identity and timing of the process; the id, name and start time are set by the two-argument
	 * constructor or restored from XML, and the end time is set when run completes.
	 */
	protected String processId;
	protected String processName;
	protected long processStartTime;
	protected long processEndTime;
	
	/**
	 * Holds the module members, time filter, search list and log-to-host map that drive detection
	 * and statistics.
	 */
	protected TransactionDetectionQuery query;
	
	/**
	 * Final results after mergeResults; each top-level entry acts as a parent whose children are
	 * the paradigm results. tmpResults holds one result per paradigm while detection runs, and
	 * mergeResults empties it.
	 */
	protected ArrayList results = new ArrayList();
	protected ArrayList tmpResults = new ArrayList();
	
	/**
	 * Maps a top-level result's paradigm string to its position in results; filled by
	 * updateResultsIndexing or setConfiguration. tmpResultsIndexing maps a paradigm string to its
	 * position in tmpResults during detection.
	 */
	protected HashMap resultsIndexing = new HashMap();
	protected HashMap tmpResultsIndexing = new HashMap();
	
	/**
	 * Created in initDataSources and released in disposeDataSources; sampler reads through all
	 * entries of samplers.
	 */
	protected TransactionDetectionSampler sampler = null;
	protected ArrayList samplers = null;
	
	/**
	 * jobStatus carries progress and the finished flag; isStopped is polled by the loops in
	 * initDataSources and detectTransactions.
	 */
	protected JobStatus jobStatus;
	protected boolean isStopped;
	
	//CPU limitation
	CPULimitation cpuLimitation = null;
	/**
	 * Copied from the manager's constants when the object is built; a cpuLimit of zero or less
	 * means no CPULimitation is created and no throttling happens.
	 */
	double cpuLimit = TransactionDetectionManager.CPU_LIMITATION;
	long cpuLimitMinCalls = TransactionDetectionManager.CPU_LIMITATION_MIN_CALLS;
	long cpuLimitMinTime = TransactionDetectionManager.CPU_LIMITATION_MIN_TIME;
	
	/**
	 * Leaves the id, name, times and query unset; setConfiguration or setBasicConfiguration is
	 * expected to fill them.
	 */
	public TransactionDetectionProcess()
	{
		jobStatus = new JobStatus();
	}
	
	/**
	 * The id comes only from the start time, so two processes created in the same millisecond get
	 * the same id.
	 */
	public TransactionDetectionProcess(TransactionDetectionQuery query, String processName)
	{
		this();
		
		this.processStartTime = System.currentTimeMillis();
		this.processId = PROCESS_ID_PREFIX + processStartTime;
		this.processName = processName;
		this.query = query;
	}
	
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}
	
	/**
	 * Audits the start, runs detection, marks the process finished, persists it through the
	 * manager, disposes the data sources and audits the end. Any exception from start is logged
	 * and swallowed, so the process is still marked finished, saved and disposed with whatever
	 * results were produced.
	 */
	public void run(UserContext userContext)
	{
		//save audit
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "transaction detection", 
				"TRANSACTION_DETECTION", "started transaction detection process " + processId + 
				", query is " + query.toString());
		
		//detect transactions
		try 
		{
			start();
		}
		catch(Exception e){ log.error("An error occurred while running detection process", e); }
		
		// The process is saved before disposeProcess runs; disposal resets only the temporary
		// collections, so the saved results and index stay intact.
		processEndTime = System.currentTimeMillis();
		setFinished(true);
		
		//save process
		TransactionDetectionManager.getInstance().saveTransactionDetectionProcessPersistency(this);
		
		//dispose process
		disposeProcess();
		
		//save audit
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "transaction detection", 
				"TRANSACTION_DETECTION", "finished transaction detection process " + processId);
	}
	
	/**
	 * The order is required: detectTransactions reads from the sampler that initProcess creates,
	 * and optimizeGraphs consumes the tmpResults that detection fills.
	 */
	public void start()
	{
		//init process
		initProcess();
		
		//detect transactions
		detectTransactions();
		
		//optimize graphs
		optimizeGraphs();
	}
	
	//***************************************** Init Process ****************************************
	
	private void initProcess()
	{
		initDataSources();		//open the data sources
	}
	
	/**
	 * Builds one XplgModelSampler per module member and wraps them all in a
	 * TransactionDetectionSampler. Ids containing a dash are kept only when the text before the
	 * first dash is "Log", and that prefix is stripped: "Log-web1" becomes "web1", "Db-x" is
	 * skipped, and "plain" is used as is. If the process is stopped mid-loop, the sampler is still
	 * built over the members gathered so far.
	 */
	private void initDataSources()
	{
		XplgDataSource dataSource = null;
		LogBrowsingManager lbm = null;
		XplgModelSampler modelSampler = null;
		
		samplers = new ArrayList();
		HashSet moduleMembers = query.getModuleMembers();
		Iterator it = moduleMembers.iterator();
		String id = null;
		int index = -1;
		
		//Get Filters
		FilterCollection fc = getFilterCollection();
		
		//For each module, open it's data sources for detection
		while(it.hasNext() && !isStopped)
		{
			id = (String)it.next();
			
			// indexOf finds the first dash, so "Log-a-b" becomes "a-b".
			index = id.indexOf("-");
			if(index > -1)
			{
				if(!id.substring(0, index).equals("Log"))
				{
					continue;
				}
				else
				{
					id = id.substring(index + 1);
				}
			}
			
			dataSource = new XplgDataSource();
			dataSource.setId(id);
			dataSource.setLbmId(id);
			
			lbm = dataSource.createLogBrowsingManager();
			// Each log browsing manager is set to ignore unparsed records before any reading
			// starts.
			LogAdminHelper.setIgnoreUnparsedRecords(lbm, true);
			
			modelSampler = new XplgModelSampler();
			modelSampler.setXplgDataSource(dataSource);
			modelSampler.setLogBrowsingManager(lbm);
			// getFilterCollection always returns a collection, so this branch is always taken and
			// every sampler gets the same rules.
			if(fc != null)
			{
				modelSampler.setDataRules(fc);
			}
			samplers.add(modelSampler);
		}
		
		sampler = new TransactionDetectionSampler(samplers);
		
		//CPU limitation
		if(cpuLimit > 0)
		{
			// The CPULimitation is attached before initSamplerWithRules, so throttling is active
			// from the first sampling call.
			cpuLimitation = new CPULimitation(cpuLimit, cpuLimitMinCalls, cpuLimitMinTime);
			sampler.setCpuLimitation(cpuLimitation);
		}
		
		//Init sampler with filter rules
		sampler.initSamplerWithRules();
		
		// Passing true sums the samplers' total sizes once; later calls pass false and update only
		// the position.
		updateCurrentStatus(true);
	}
	
	/**
	 * Builds the sampler rules from the query: the time filter when present, plus a string filter
	 * when the search list is non-empty. With no time filter and no search terms, an empty
	 * collection is returned.
	 */
	private FilterCollection getFilterCollection()
	{
		FilterCollection fc = new FilterCollection();
		
		//Add Time Filter
		if(query.getTimeFilter() != null)
		{
			fc.addFilter((DateFilter)query.getTimeFilter().clone());
		}
		
		//Add strings filter
		StringFilter strFilter = null;
		List searchList = query.getSearchList();
		if(searchList != null && searchList.size() > 0)
		{
			strFilter = new StringFilter();
			FilterField field = null;
			// A single term is passed as is with the third FilterField flag false.
			if(searchList.size() == 1) //1 filter
			{
				String str = (String)searchList.get(0);
				field = new FilterField(str, false, false);
				strFilter.addField(field);
			}
			else
			{
				// Several terms are joined in regex alternation form and passed with the third
				// flag true; for example ["err", "timeout"] becomes "(err)|(timeout)".
				StringBuffer buffer = new StringBuffer();
				for(int i = 0; i < searchList.size(); i ++)
				{
					String str = (String)searchList.get(i);
					if(i > 0)buffer.append("|");
					buffer.append("(").append(str).append(")");
				}
				field = new FilterField(buffer.toString(), false, true);
				strFilter.addField(field);
			}
			
			fc.addFilter(strFilter);
		}
		
		return fc;
	}
	
	/**
	 * The CPULimitation is detached from the sampler before it is disposed, then the sampler is
	 * closed. Only the temporary results are reset, so results and resultsIndexing survive for
	 * querying and saving.
	 */
	private void disposeProcess()
	{
		if(cpuLimitation != null)
		{
			sampler.setCpuLimitation(null);
			cpuLimitation.dispose();
		}
		
		disposeDataSources();
		
		tmpResults = new ArrayList();
		tmpResultsIndexing = new HashMap();
	}
	
	/**
	 * Closes the combined sampler and drops the list of per-log samplers; both are rebuilt only by
	 * initDataSources.
	 */
	private void disposeDataSources()
	{
		if(sampler != null)
		{
			sampler.close();
			sampler = null;
		}
		
		if(samplers != null)
		{
			samplers = null;
		}
	}
	
	//***************************************** Detect transactions ****************************************
	
	//Build Nodes Map
	private void detectTransactions()
	{
		HashMap nodesSequences = new HashMap();
		DataObj dataObj = null;
		Record record = null;
		ArrayList nodes = null;
		TransactionDetectionNode node = null;
		TransactionDetectionNode tmp = null;
		TransactionDetectionNodesSequence nodesSequence = null;
		ArrayList nodesSequenceNodes = null;
		boolean foundNode = false;
		
		// A MAX_OPEN_EVENTS of -1 turns off both the access-order tracking and the flushing.
		boolean useEventsCounter = TransactionDetectionManager.MAX_OPEN_EVENTS > -1;
		LinkedList nodesSequencesEventsOrder = new LinkedList(); 
		long eventsCounter = 0;
		
		while((dataObj = sampler.buildNextDataObj()) != null && !isStopped)
		{
			//Build node list from data obj
			record = dataObj.getModel().getRecordAt(0);
			// Only the first row of each data object's model is examined.
			nodes = getRecordNodes(record);
			
			if(nodes.size() > 0)
			{
				// The counter increases once per record that produced at least one node, not once
				// per node.
				eventsCounter ++;
				
				// The log browsing manager comes from the sub-sampler at sampler.samplerIndex; its
				// mask supplies the date column and the column names copied into each node.
				LogBrowsingManager lbm = ((XplgModelSampler)sampler.getSampleByIndex(sampler.samplerIndex)).getLogBrowsingManager();
				RecordMask mask = lbm.getRecordMask();
				int dateIndex = lbm.getRecordMask().getDateColumnIndex(record);
				long recordTimestamp = record.getDate(dateIndex);
				DataReference dataReference = null;
				if(record instanceof LinearRecord)
				{
					dataReference = ((LinearRecord)record).getDataReference();
				}
				
				if(nodes.size() > 0)
				{
					for(int i = 0; i < nodes.size(); i ++)
					{
						//for each node, add it to the nodesSequences map
						node = (TransactionDetectionNode)nodes.get(i);
						
						//set lbm details
						node.setLbmId(lbm.getId());
						node.setLbmName(lbm.getName());
						node.setTimestamp(recordTimestamp);
						node.setColumnName(mask.getMaskColumn(node.getColumnIndex()).getName());
						node.setDataReference(dataReference);
						
						// Sequences are keyed by node value; the first node for a value creates
						// the sequence and is added without any check.
						nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(node.getValue());
						if(nodesSequence == null)
						{
							nodesSequence = new TransactionDetectionNodesSequence(node.getValue());
							nodesSequence.addNode(node, false);
							
							nodesSequences.put(node.getValue(), nodesSequence);
						}
						else
						{
							//add Node to the nodesSequence only if no other node from the same data reference already in list 
							foundNode = false;
							// The duplicate check runs only when this record produced more than
							// one node. For example, if two detection ids both match "123" in one
							// record, both nodes share the record's data reference; the first is
							// added and the second is skipped.
							if(nodes.size() > 1)
							{
								nodesSequenceNodes = nodesSequence.getNodes();
								for(int j = 0; j < nodesSequenceNodes.size(); j ++)
								{
									tmp = (TransactionDetectionNode)nodesSequenceNodes.get(j);
									// Nodes without a LinearRecord carry a null data reference,
									// which never matches here.
									if(tmp.getDataReference() != null && tmp.getDataReference().equals(node.getDataReference()))
									{
										foundNode = true;
										break;
									}
								}
							}
							
							if(!foundNode)
							{
								nodesSequence.addNode(node, false);
							}
						}
						
						
						//close open events policy
						if(useEventsCounter)
						{
							String id = nodesSequence.getIdentifier();
							if(nodesSequencesEventsOrder.contains(id))
							{
								nodesSequencesEventsOrder.remove(id);
								nodesSequencesEventsOrder.addLast(id);
							}
							else
							{
								nodesSequencesEventsOrder.addLast(id);
							}
						}
					}
				}
				
				// The counter is reduced by the total length of the sequences closeOpenEvents
				// flushed, not by a record count.
				if(useEventsCounter && eventsCounter > TransactionDetectionManager.MAX_OPEN_EVENTS)
				{
					eventsCounter -= closeOpenEvents(nodesSequences, nodesSequencesEventsOrder);
				}
			}
			
			// Progress is refreshed for every data object, including records that produced no
			// nodes.
			updateCurrentStatus(false);
			
			if(cpuLimitation != null)
			{
				try
				{
					// processCPU may pause the thread to respect the limit; an interrupt during
					// the pause is ignored and reading continues.
					cpuLimitation.processCPU();
				}
				catch(InterruptedException e){}
			}
			
		}
		
		// Sequences still open at the end, including those gathered before a stop, are converted
		// into results here.
		generateResults(nodesSequences);
	}
	
	//Identify Nodes in Record
	protected ArrayList getRecordNodes(Record record)
	{
		ArrayList results = new ArrayList();
		ArrayList currentResults = null;
		Object field = null;
		
		for(int i = 0; i < record.getSize(); i ++)
		{
			field = record.getFieldAt(i);
			
			//date fields are not used as transaction identifiers
			if(!(field instanceof Date)) 
			{
				currentResults = getFieldNodes((String)field, i);
				if(currentResults != null)
				{
					results.addAll(currentResults);
				}
			}	
		}
		
		return results;
	}
	
	//Identify Node Value in Field
	protected ArrayList getFieldNodes(String fieldValue, int columnIndex)
	{
		ArrayList nodes = null;
		TransactionDetectionNode node = null;
		
		//Iterate over all the custom identifiers checking if the field match to them
		HashMap detectionIds = TransactionDetectionManager.getInstance().getTransactionDetectionIds();
		HashMap detectionIdsPatterns = TransactionDetectionManager.getInstance().getTransactionDetectionIdsPatterns();
		Iterator it = detectionIds.values().iterator();
		DetectionId detectionId = null;
		while(it.hasNext())
		{
			detectionId = (DetectionId)it.next();
			
			if(detectionId.isActive())
			{
				// The patterns map is keyed by detection id, so each active id needs a compiled
				// pattern stored under the same id.
				Pattern p = (Pattern)detectionIdsPatterns.get(detectionId.getId());
				Matcher m = p.matcher(fieldValue);
				if(m.find())
				{
					String value;
					//if the pattern contains a group, use it, otherwise use this
					if(m.groupCount() > 0)
					{
						value = m.group(1);
					}
					else
					{
						value = m.group();
					}
					
					value = new String(value);
					node = new TransactionDetectionNode(columnIndex, value, detectionId.getId());
					if(nodes == null)
					{
						nodes = new ArrayList();
					}
					nodes.add(node);
				}
			}
		}
		
		return nodes;
	}
	
	/**
	 * Flushes sequences from the front of the access-order list, the least recently touched first,
	 * until the node count removed reaches the target. The target is
	 * OPEN_EVENTS_PERCENTAGE_TO_CLEAR percent of MAX_OPEN_EVENTS, truncated: 20 percent of 1000
	 * gives 200. Whole sequences are removed, so the count can overshoot the target. Flushed
	 * sequences become results at once, and a later node with the same value starts a new
	 * sequence.
	 */
	protected int closeOpenEvents(HashMap nodesSequences, LinkedList nodesSequencesEventsOrder)
	{
		int numOfEventsRemoved = 0;
		int numOfEventsToRemove = (int)((TransactionDetectionManager.OPEN_EVENTS_PERCENTAGE_TO_CLEAR / 100.0) * TransactionDetectionManager.MAX_OPEN_EVENTS);
		
		TransactionDetectionNodesSequence nodesSequence = null;
		String id = null;
		HashMap nodesSequencesToClose = new HashMap();
		
		while(numOfEventsRemoved < numOfEventsToRemove && nodesSequencesEventsOrder.size() > 0)
		{
			id = (String)nodesSequencesEventsOrder.getFirst();
			
			nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(id);
			if(nodesSequence != null)
			{
				nodesSequencesToClose.put(id, nodesSequence);
				nodesSequences.remove(id);
				nodesSequencesEventsOrder.remove(id);
				
				numOfEventsRemoved += nodesSequence.getLength();
			}
			else
			{
				// An identifier with no sequence is still removed from the order list; otherwise
				// getFirst would return it again and the loop would never advance.
				log.error("Failed to close open events for id " + id);
				nodesSequencesEventsOrder.remove(id);
			}
			
			if(cpuLimitation != null)
			{
				try
				{
					cpuLimitation.processCPU();
				}
				catch(InterruptedException e){}
			}
		}
		
		// Only the sequences closed in this call are converted; the remaining open ones stay in
		// nodesSequences.
		generateResults(nodesSequencesToClose);
		
		return numOfEventsRemoved;
	}
	
	
	//***************************************** Generate results ****************************************
	
	//Create Nodes Sequences
	//Each node in the nodes list must appear only once in each sequence.
	//Each sequence must contain at least 2 nodes to generate a result
	protected void generateResults(HashMap nodesSequences)
	{
		TransactionDetectionNodesSequence nodesSequence = null;
		TransactionDetectionNodesSequence tmp = null;
		
		Iterator it = nodesSequences.keySet().iterator();
		TransactionDetectionNode currentNode = null;
		String key = null;
		ArrayList nodesSequenceNodes = null;
		
		while(it.hasNext())
		{
			key = (String)it.next();
			nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(key);
			nodesSequenceNodes = nodesSequence.getNodes();
			
			tmp = new  TransactionDetectionNodesSequence(nodesSequence.getIdentifier());
			for(int i = 0; i < nodesSequenceNodes.size(); i ++)
			{
				//for each node, we check if we need to start new sequence
				currentNode = (TransactionDetectionNode)nodesSequenceNodes.get(i);
				
				if(isStartNewSequence(tmp, currentNode))
				{
					//save the current sequence and start a new one
					addNodesSequence(tmp);
					tmp = new TransactionDetectionNodesSequence(nodesSequence.getIdentifier());
				}
				
				//add node to sequence
				tmp.addNode(currentNode, true);
			}
			
			//save last sequence
			if(tmp != null)
			{
				addNodesSequence(tmp);
			}
			
			//CPU Limitation
			if(cpuLimitation != null)
			{
				try
				{
					cpuLimitation.processCPU();
				}
				catch(InterruptedException e){}
			}
		}
	}
	
	/**
	 * containsNode does not depend on the loop index, so the answer is settled on the first pass.
	 * The result is false for an empty sequence, and false when the last node has the same key as
	 * the new node. Otherwise it is whatever containsNode returns, and later passes can only
	 * confirm false.
	 */
	private boolean isStartNewSequence(TransactionDetectionNodesSequence sequence, TransactionDetectionNode node)
	{
		boolean isStartNewSequence = false;
		
		//loop on all nodes of the sequence from last to first to see that the current node needs to start new sequence
		ArrayList nodes = sequence.getNodes();
		TransactionDetectionNode tmp = null;
		for(int i = nodes.size() - 1; i >= 0; i --)
		{
			//for each node in the list, see if we already got a node from the same record, if so, we do not need another sequence
			tmp = (TransactionDetectionNode)nodes.get(i);
			if(tmp.getKey().equals(node.getKey()))
			{
				isStartNewSequence = false;
				break;
			}
			
			//for each node in the list, see if we already got the same value, if so, we do need another sequence
			if(sequence.containsNode(node))
			{
				isStartNewSequence = true;
				break;
			}
		}
		
		return isStartNewSequence;
	}
	
	//Add Nodes Sequence to the result (create result if needed)
	private void addNodesSequence(TransactionDetectionNodesSequence nodesSequence)
	{
		if(nodesSequence != null && nodesSequence.getLength() >= 2)
		{
			//get sequence name
			String paradigmString = nodesSequence.getParadigmString();
	
			//get sequence's result
			TransactionDetectionResult result = null;
			Integer paradigmIndex = (Integer)tmpResultsIndexing.get(paradigmString);
			if(paradigmIndex == null)
			{
				result = new TransactionDetectionResult(processId);
				result.addNodesSequence(nodesSequence);
				
				//save new result
				tmpResults.add(result);
				tmpResultsIndexing.put(paradigmString, new Integer(tmpResults.size() - 1));
			}
			else
			{
				result = (TransactionDetectionResult)tmpResults.get(paradigmIndex.intValue());
				result.addNodesSequence(nodesSequence);
			}
		}
	}
	
	//******************************* Optimize Results ************************************
	
	private void optimizeGraphs()
	{
		//Merge Similar Results
		mergeResults();
		
		//Update Results Indexing
		updateResultsIndexing();
	}
	
	//Merge Similar Results
	private void mergeResults()
	{
		//merge each temporary result into the results
		TransactionDetectionResult result = null;
		for(int i = (tmpResults.size() - 1); i >= 0; i --)
		{
			result = (TransactionDetectionResult)tmpResults.get(i);
			mergeResult(result);
			
			tmpResults.remove(result);
		}
		
		//wrap each result without child results in a new parent result
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			if(result.getChildResults().size() == 0)
			{
				TransactionDetectionResult newResult = new TransactionDetectionResult(processId);
				newResult.addChildResult(result);
				results.set(i, newResult);
			}
		}
	}
	
	/**
	 * The incoming result is compared with each existing top-level result. Each similar one is
	 * folded into mergedResult and marked for removal, and later comparisons use the merged
	 * result's paradigm. The merged result is appended at the end: with results [A, B] and an
	 * incoming C similar only to B, results become [A, merge(C, B)].
	 */
	private void mergeResult(TransactionDetectionResult result)
	{
		TransactionDetectionResult tmpResult = null;
		TransactionDetectionResult mergedResult = null;
		ArrayList resultsToRemove = new ArrayList();
		
		mergedResult = result;
		
		for(int i = 0; i < results.size(); i ++)
		{
			tmpResult = (TransactionDetectionResult)results.get(i);
			
			//check if the two results are similar
			if(areSimilar(mergedResult, tmpResult))
			{
				mergedResult = mergeSimilarResults(mergedResult, tmpResult);
				resultsToRemove.add(tmpResult);
			}
		}
		
		//cleanup
		for(int i = 0; i < resultsToRemove.size(); i ++)
		{
			tmpResult = (TransactionDetectionResult)resultsToRemove.get(i);
			results.remove(tmpResult);
		}
		results.add(mergedResult);
	}
	
	private boolean areSimilar(TransactionDetectionResult result1, TransactionDetectionResult result2)
	{
		TransactionDetectionResult.GraphWrapper result1ParadigmWrapper = result1.getParadigmWrapper();
		TransactionDetectionResult.GraphWrapper result2ParadigmWrapper = result2.getParadigmWrapper();
		
		return result1ParadigmWrapper.isSimilarTo(result2ParadigmWrapper);
	}
	
	/**
	 * Builds a new parent for the two results. A result without children joins as a child itself,
	 * and a parent contributes its children instead, so merging keeps the tree one level deep.
	 */
	private TransactionDetectionResult mergeSimilarResults(TransactionDetectionResult result1, TransactionDetectionResult result2)
	{
		TransactionDetectionResult mergedResult = new TransactionDetectionResult(processId);
		
		//result1
		if(result1.getChildResults().size() == 0)
		{
			mergedResult.addChildResult(result1);
		}
		else
		{
			ArrayList resultChildResults = result1.getChildResults();
			TransactionDetectionResult childResult = null;
			for(int i = 0; i < resultChildResults.size(); i ++)
			{
				childResult = (TransactionDetectionResult)resultChildResults.get(i);
				mergedResult.addChildResult(childResult);
			}
		}
		
		//result2
		if(result2.getChildResults().size() == 0)
		{
			mergedResult.addChildResult(result2);
		}
		else
		{
			ArrayList resultChildResults = result2.getChildResults();
			TransactionDetectionResult childResult = null;
			for(int i = 0; i < resultChildResults.size(); i ++)
			{
				childResult = (TransactionDetectionResult)resultChildResults.get(i);
				mergedResult.addChildResult(childResult);
			}
		}
		
		return mergedResult;
	}
	
	//Update Results Indexing
	private void updateResultsIndexing()
	{
		TransactionDetectionResult result = null;
		
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			resultsIndexing.put(result.getParadigmString(), new Integer(i));
		}
	}
	
	
	//******************************* Getters/Setters ************************************
	
	public String getProcessId()
	{
		return processId;
	}
	
	public String getProcessName()
	{
		return processName;
	}
	
	public long getProcessStartTime()
	{
		return processStartTime;
	}
	
	public long getProcessEndTime()
	{
		return processEndTime;
	}
	
	public TransactionDetectionQuery getQuery()
	{
		return query;
	}
	
	//******************************* Query Results ************************************
	
	public TransactionDetectionResult getResultByKey(String key)
	{
		TransactionDetectionResult result = null;
		TransactionDetectionResult childResult = null;
		
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			if(result.getParadigmString().equals(key))
			{
				return result;
			}
			
			for(int j = 0; j < result.getChildResults().size(); j ++)
			{
				childResult = (TransactionDetectionResult)result.getChildResults().get(j);
				if(childResult.getParadigmString().equals(key))
				{
					return childResult;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The steps run in this order: matching results are cloned and filtered, their statistics and
	 * the totals are computed, results with no instances are removed, the percentage range is
	 * applied, and the list is sorted. Percentages are computed before the removals, against
	 * totals over all matching results.
	 */
	public TransactionDetectionResultQueryResult getQueryResult(TransactionDetectionResultQuery resultQuery)
	{
		TransactionDetectionResultQueryResult queryResult = new TransactionDetectionResultQueryResult();
		
		//get matching results
		ArrayList results = getMatchingResults(resultQuery);
		queryResult.setResults(results);
		
		//Update Details
		updateQueryResult(resultQuery, queryResult);
		
		//Filter Results by percentage and by details query
		removeEmptyResults(results);
		filterResultsByPercentage(resultQuery, results);
		
		//Order All Result
		orderResultsByPercentageDesc(results);
		
		return queryResult;
	}
	
	/**
	 * Results are cloned before filtering, so the filters act on the objects returned by clone
	 * rather than on the entries stored in results.
	 */
	private ArrayList getMatchingResults(TransactionDetectionResultQuery resultQuery)
	{
		ArrayList results = null;
		
		//get results by query
		results = getResultsByQuery(resultQuery);
		
		//build a new list of results to be the query result
		results = getClonedResults(results);
		
		//filter results
		filterResults(results, resultQuery);
		
		return results;
	}
	
	//get results based on the query details
	private ArrayList getResultsByQuery(TransactionDetectionResultQuery resultQuery)
	{
		ArrayList results = null;
		if(resultQuery.getResultId() == null) //get all results
		{
			results = this.results;	
		}
		else
		{
			if(resultQuery.getPermutationId() == null) //get the result by the result id
			{
				results = getResultsById(resultQuery.getResultId());
			}
			else //get the child result by the permutation id
			{
				results = getResultsById(resultQuery.getResultId());
				TransactionDetectionResult result = (TransactionDetectionResult)results.get(0);
				results = getChildResultById(result, resultQuery.getPermutationId());
			}
		}
		
		return results;
	}

	/**
	 * The id is looked up as a paradigm string in resultsIndexing. An unknown id returns the whole
	 * results list itself, not a one-element list, so a permutation lookup then searches the first
	 * top-level result.
	 */
	private ArrayList getResultsById(String resultId)
	{
		ArrayList results = null;
		
		Integer index = (Integer)resultsIndexing.get(resultId);
		if(index != null)
		{
			TransactionDetectionResult result = (TransactionDetectionResult)this.results.get(index.intValue());
			results = new ArrayList();
			results.add(result);
		}
		else
		{
			results = this.results;
		}
		
		return results;
	}
	
	/**
	 * The variable is reset to null after each mismatch, so a search that finds nothing returns an
	 * empty list rather than the last child examined.
	 */
	private ArrayList getChildResultById(TransactionDetectionResult result, String permutationId)
	{
		ArrayList childResults = result.getChildResults();
		TransactionDetectionResult child = null;
		
		//find the child result with that permutation id
		for(int i = 0; i < childResults.size(); i ++)
		{
			child = (TransactionDetectionResult)childResults.get(i);
			if(child.getParadigmString().equals(permutationId))
			{
				break;
			}
			else
			{
				child = null;
			}
		}
		
		childResults = new ArrayList();
		if(child != null)
		{
			childResults.add(child);
		}
		
		return childResults;
	}
	
	//get new list of results (clones of the original results)
	private ArrayList getClonedResults(ArrayList results)
	{
		ArrayList clonedResults = new ArrayList();
		
		TransactionDetectionResult result = null;
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			try
			{
				clonedResults.add(result.clone());
			}
			catch(Exception e){ log.error("Failed to get cloned results", e); }
		}
		
		return clonedResults;
	}
	
	//filter results with details query
	private void filterResults(ArrayList results, TransactionDetectionResultQuery resultQuery)
	{
		String idFilter = resultQuery.getIdfilter();
		TransactionDetectionResult result = null;
		ArrayList childResults = null;
		
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			//filter by id
			if(idFilter != null && idFilter.length() > 0)
			{
				result.filterResultById(resultQuery);
			}
			
			//filter by time
			result.filterResultByTime(resultQuery);
			
			//filter children
			childResults = result.getChildResults();
			if(childResults.size() > 0)
			{
				filterResults(childResults, resultQuery);
			}
		}
	}
	
	//Update Query result by details
	private void updateQueryResult(TransactionDetectionResultQuery resultQuery, TransactionDetectionResultQueryResult queryResult)
	{
		ArrayList results = queryResult.getResults();
		TransactionDetectionResult result = null;
		
		//update all results numbers
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			//number of instances
			result.updateNumberOfInstances();

			//number of events
			result.updateNumberOfEvents();
			
			//total time
			result.updateTotalTime();
			
			//average time between edges
			result.updateAverageEdgesTime();
			
			//number of hosts
			result.updateNumberOfHosts(query.getLogToHost());
			
			//time instances
			result.updateTimeInstances(resultQuery);
		}
		
		//update queryResult numbers
		
		//number of instances, event
		updateNumberOfInstances(queryResult, results);
		updateNumberOfEvents(queryResult, results);
		
		//update total percentages
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			updateResultTransactionPercentage(result, queryResult.getNumberOfInstances());
			updateResultTimePercentage(result);
		}
	}
	
	/**
	 * A top-level result's percentage uses the query total; each child's uses its parent's
	 * instance count, since a child is part of its parent.
	 */
	private void updateResultTransactionPercentage(TransactionDetectionResult result, int numberOfInstances)
	{
		double transactionPercentage = TransactionDetectionHelper.getPercentage(result.getNumberOfInstances(), numberOfInstances);
		result.setTransactionPercentage(transactionPercentage);
		
		//for its child results (a child result is a part of the parent, so get parent percentage)
		TransactionDetectionResult childResult = null;
		for(int i = 0; i < result.getChildResults().size(); i ++)
		{
			childResult = (TransactionDetectionResult)result.getChildResults().get(i);
			updateResultTransactionPercentage(childResult, result.getNumberOfInstances());
		}
	}
	
	private void updateResultTimePercentage(TransactionDetectionResult result)
	{
	}
	
	private void updateNumberOfInstances(TransactionDetectionResultQueryResult queryResult, ArrayList results)
	{
		int numberOfInstances = 0;
		TransactionDetectionResult result = null;
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			numberOfInstances += result.getNumberOfInstances();
		}
		
		queryResult.setNumberOfInstances(numberOfInstances);
	}
	
	private void updateNumberOfEvents(TransactionDetectionResultQueryResult queryResult, ArrayList results)
	{
		int numberOfEvents = 0;
		TransactionDetectionResult result = null;
		for(int i = 0; i < results.size(); i ++)
		{
			result = (TransactionDetectionResult)results.get(i);
			numberOfEvents += result.getNumberOfEvents();
		}
		
		queryResult.setNumberOfEvents(numberOfEvents);
	}
	
	//remove empty results (results with no instances to show)
	private void removeEmptyResults(ArrayList results)
	{
		TransactionDetectionResult result = null;
		ArrayList childResults = null;
		TransactionDetectionResult child = null;
		
		for(int i = results.size() - 1; i >= 0; i --)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			//children
			childResults = result.getChildResults();
			for(int j = childResults.size() - 1; j >= 0; j --)
			{
				child = (TransactionDetectionResult)childResults.get(j);
				if(child.getNumberOfInstances() == 0)
				{
					childResults.remove(j);
				}
			}
			
			//parent
			if(result.getNumberOfInstances() == 0)
			{
				results.remove(i);
			}
		}
	}
	
	//filter results by min and max percentage
	private void filterResultsByPercentage(TransactionDetectionResultQuery resultQuery, ArrayList results)
	{
		ArrayList resultsToRemove = new ArrayList();
		ArrayList childResults = new ArrayList();
		TransactionDetectionResult result = null;
		
		if(resultQuery.getMinPercentageThreshold() == -1 || resultQuery.getMaxPercentageThreshold() == -1)
		{
			return;
		}
		
		if(resultQuery.getResultId() == null)
		{
			//no result was selected, remove all results that are not in the percentage range 
			for(int i = 0; i < results.size(); i ++)
			{
				result = (TransactionDetectionResult)results.get(i);
				
				if(result.getTransactionPercentage() < resultQuery.getMinPercentageThreshold() ||
						result.getTransactionPercentage() > resultQuery.getMaxPercentageThreshold())
				{
					resultsToRemove.add(result);
				}
			}
			//remove the parents
			results.removeAll(resultsToRemove);
		}
		else
		{
			//result was selected, get all its children and remove all that are not in the percentage range
			for(int i = 0; i < results.size(); i ++)
			{
				result = (TransactionDetectionResult)results.get(i);
				
				childResults = result.getChildResults();
				if(childResults.size() > 0)
				{
					for(int j = 0; j < childResults.size(); j++)
					{
						result = (TransactionDetectionResult)childResults.get(j);
						if(result.getTransactionPercentage() < resultQuery.getMinPercentageThreshold() ||
								result.getTransactionPercentage() > resultQuery.getMaxPercentageThreshold())
						{
							resultsToRemove.add(result);
						}
					}
					//remove not matching results from children
					childResults.removeAll(resultsToRemove);
				}
			}
		}
	}
	
	/**
	 * Sorts by instance count, highest first, breaking ties by longer paradigm first, with nulls
	 * placed last. For example, 30 and 10 instances compare as 10 - 30 = -20, so the result with
	 * 30 comes first.
	 */
	private void orderResultsByPercentageDesc(ArrayList results)
	{
		Collections.sort(results, 
				new Comparator()
				{
					@Override
					public int compare(Object obj1, Object obj2)
					{
					  if((obj1 == null) && (obj2 == null))
					  {
						  return 0;
					  }
					  
					  if(obj1 == null) return 1;
					  
					  if(obj2 == null) return -1;
					  
					  TransactionDetectionResult r1 = (TransactionDetectionResult)obj1;
					  TransactionDetectionResult r2 = (TransactionDetectionResult)obj2;
					  
					  if(r2.getNumberOfInstances() == r1.getNumberOfInstances())
					  {
						  //Same number of instances, compare paradigm length
						  return (r2.getParadigmLength() - r1.getParadigmLength());
					  }
					  else
					  {
						  return r2.getNumberOfInstances() - r1.getNumberOfInstances();
					  }
					}
				}
		);
	}
	
	//******************************* Progress indicator ************************************
	
	public JobStatus getJobStatus()
	{
		return jobStatus;
	}
	
	/**
	 * Before the first progress update the job status has no text, so "Processing" is shown.
	 */
	public String getCurrentStatus()
	{
		if(getJobStatus().getCurrentStatus() == null)
		{
			return "Processing";
		}
		return getJobStatus().getCurrentStatus();
	}
	
	/**
	 * Sums the current positions of all per-log samplers and, when asked, their total sizes;
	 * otherwise the earlier total is kept. It needs samplers to be set, so it is valid only after
	 * initDataSources has run. The text shows processed size over total size as formatted by the
	 * helper.
	 */
	protected void updateCurrentStatus(boolean updateTotalSize)
	{
		long position = 0;
		long totalSize = 0;
		XplgModelSampler modelSampler = null;
		
		//summarize all sampler's info
		for(int i = 0; i < samplers.size(); i ++)
		{
			modelSampler = (XplgModelSampler)samplers.get(i);
			position += modelSampler.getJobStatus().getPosition();
			
			if(updateTotalSize)
			{
				totalSize += modelSampler.getJobStatus().getTotalSize();
			}
		}
		
		//set process job status
		jobStatus.setPosition(position);
		
		if(updateTotalSize)
		{
			jobStatus.setTotalSize(totalSize);
		}
		
		//set status string
		StringBuffer buffer = new StringBuffer();
		buffer.append("Processed ");
		buffer.append(TransactionDetectionHelper.getSizeString(position));
		buffer.append(" / ");
		buffer.append(TransactionDetectionHelper.getSizeString(jobStatus.getTotalSize()));
		
		jobStatus.setCurrentStatus(buffer.toString());
	}
	
	/**
	 * A process counts as running from construction until setFinished(true), including before run
	 * is called.
	 */
	public boolean isRunning()
	{
		return !(jobStatus.isFinish());
	}
	
	public boolean isFinished()
	{
		return (jobStatus.isFinish());
	}
	
	public void setFinished(boolean finished)
	{
		jobStatus.setFinish(finished);
	}
	
	/**
	 * Clears the query and results only once the process is finished; a call on a running process
	 * does nothing.
	 */
	public void dispose()
	{
		if(!isRunning())
		{
			query = null;
			results = new ArrayList();
			resultsIndexing = new HashMap();
		}
	}
	
	/**
	 * Only raises the flag. The detection loop exits before its next record, and start still
	 * builds, merges and indexes results from what was gathered.
	 */
	public void stop()
	{
		setStoped(true);
	}
	
	public boolean isStoped()
	{
		return isStopped;
	}
	
	public void setStoped(boolean isStopped)
	{
		this.isStopped = isStopped;
	}
	
	//******************************* XmlCofingFile Implementation ************************************
	
	public Element getConfiguration(Document doc)
	{
		Element elem = null;
		Element e = null;
		Element resultsElement = null;
		Element resultsIndexingElement = null;
		Element resultIndexElement = null;
		
		elem = doc.createElement(TRANSACTION_DETECTION_PROCESS_TAG);
        if(elem != null)
        {
        	//set id
        	elem.setAttribute(PROCESS_ID_ATT, processId);
        	
        	//set name
        	elem.setAttribute(PROCESS_NAME_ATT, processName);
        	
        	//set start time
        	elem.setAttribute(PROCESS_START_TIME_ATT, Long.toString(processStartTime));
        	
        	//set end time
        	elem.setAttribute(PROCESS_END_TIME_ATT, Long.toString(processEndTime));
        	
        	//save query
        	if(query != null)
            {
                e = query.getConfiguration(doc);
                if(e != null)
                {
                    elem.appendChild(e);
                }
            }
        	
        	//save results
        	resultsElement = doc.createElement(TRANSACTION_DETECTION_RESULTS_TAG);
            if(resultsElement != null)
            {
            	TransactionDetectionResult current = null;
            	for(int i = 0; i < results.size(); i ++)
            	{
            		current = (TransactionDetectionResult)results.get(i);
            		
            		//set result id
            		current.setResultId(Integer.toString(i));
            		
            		//get configuration for each result
            		e = current.getConfiguration(doc);
            		if(e != null)
            		{
            			resultsElement.appendChild(e);
            		}
            	}
            	elem.appendChild(resultsElement);
            }
        	
        	//save resultsIndexing
        	resultsIndexingElement = doc.createElement(TRANSACTION_DETECTION_RESULTS_INDEXING_TAG);
        	if(resultsIndexingElement != null)
        	{
        		if(resultsIndexing.size() > 0)
        		{
        			Iterator it = resultsIndexing.keySet().iterator();
        			String key = null;
        			Integer index = null;
        			while(it.hasNext())
        			{
        				key = (String)it.next();
        				index = (Integer)resultsIndexing.get(key);
        				resultIndexElement = doc.createElement(TRANSACTION_DETECTION_RESULT_INDEX_TAG);
        				if(resultIndexElement != null)
        				{
        					resultIndexElement.setAttribute(RESULT_INDEX_KEY_ATT, key);
        					resultIndexElement.setAttribute(RESULT_INDEX_INDEX_ATT, index.toString());
        					
        					resultsIndexingElement.appendChild(resultIndexElement);
        				}
        			}
        		}
        		
        		elem.appendChild(resultsIndexingElement);
        	}
        }
		
		return elem;
	}
	
	//Loads basic configuration of the transaction detection process (without the results)
	public void setBasicConfiguration(Element elem)
	{
		//set process id
		processId = elem.getAttribute(PROCESS_ID_ATT);
		
		//set process name
		processName = elem.getAttribute(PROCESS_NAME_ATT);
		
		//set process start time
		String processStartTimeString = elem.getAttribute(PROCESS_START_TIME_ATT);
		processStartTime = Long.parseLong(processStartTimeString);
		
		//set process end time
		String processEndTimeString = elem.getAttribute(PROCESS_END_TIME_ATT);
		if(processEndTimeString.length() > 0)
		{
			processEndTime = Long.parseLong(processEndTimeString);
		}
	}
	
	/**
	 * Restores the same attributes as setBasicConfiguration, then the query, results and index.
	 * Results and the index are replaced only when the XML holds at least one entry of each, so
	 * otherwise the current collections stay.
	 */
	@Override
	public void setConfiguration(Element elem)
	{
		//set process id
		processId = elem.getAttribute(PROCESS_ID_ATT);
		
		//set process name
		processName = elem.getAttribute(PROCESS_NAME_ATT);
		
		//set process start time
		String processStartTimeString = elem.getAttribute(PROCESS_START_TIME_ATT);
		processStartTime = Long.parseLong(processStartTimeString);
		
		//set process end time
		String processEndTimeString = elem.getAttribute(PROCESS_END_TIME_ATT);
		if(processEndTimeString.length() > 0)
		{
			processEndTime = Long.parseLong(processEndTimeString);
		}
		
		//set query
        Element queryElement = XMLUtil.getElementByTagName(elem, "TransactionDetectionQuery");
        if(queryElement != null)
        {
        	query = new TransactionDetectionQuery();
            query.setConfiguration(queryElement);
        }
        
        //set results
        Element resultsElement = XMLUtil.getElementByTagName(elem, TransactionDetectionProcess.TRANSACTION_DETECTION_RESULTS_TAG);
        List resultElements = null;
        Element resultElement = null;
        TransactionDetectionResult result = null;
        if(resultsElement != null)
        {
        	resultElements = XMLUtil.getChildsElementsByTagName(resultsElement, "TransactionDetectionResult");
        	
        	if(resultElements.size() > 0)
        	{
        		results = new ArrayList();
        		for(int i = 0; i < resultElements.size(); i ++)
        		{
        			// Loaded results get ids equal to their position, the same scheme
        			// getConfiguration uses when saving.
        			result = new TransactionDetectionResult(processId);
        			result.setResultId(Integer.toString(i));
        			
        			resultElement = (Element)resultElements.get(i);
        			result.setConfiguration(resultElement);
        			
        			results.add(result);
        		}
        	}
        }
        
        //set resultsIndexing
        Element resultsIndexingElement = XMLUtil.getElementByTagName(elem, TransactionDetectionProcess.TRANSACTION_DETECTION_RESULTS_INDEXING_TAG);
        List resultIndexElements = null;
        Element resultIndexElement = null;
        
        String key = null;
        String index = null;
        
        if(resultsIndexingElement != null)
        {
        	resultIndexElements = XMLUtil.getChildsElementsByTagName(resultsIndexingElement, TransactionDetectionProcess.TRANSACTION_DETECTION_RESULT_INDEX_TAG);
        	
        	if(resultIndexElements.size() > 0)
        	{
        		resultsIndexing = new HashMap();
        		for(int i = 0; i < resultIndexElements.size(); i ++)
        		{
        			resultIndexElement = (Element)resultIndexElements.get(i);
        			key = resultIndexElement.getAttribute(RESULT_INDEX_KEY_ATT);
        			index = resultIndexElement.getAttribute(RESULT_INDEX_INDEX_ATT);
        			
        			// A non-numeric index attribute makes the Integer constructor throw
        			// NumberFormatException and stops the load at this entry.
        			resultsIndexing.put(key, new Integer(index));
        		}
        	}
        }
	}

	//**************************************** Graph Similarity *************************************
	
	class TransactionDetectionGraphSimilarity
	{
		//Similarity Graph
		int sourceResultIndex;
		int targetResultIndex;
		int targetGgraphIndex;
		
		public TransactionDetectionGraphSimilarity(int sourceResultIndex, int targetResultIndex, int targetGgraphIndex)
		{
			this.sourceResultIndex = sourceResultIndex;
			this.targetResultIndex = targetResultIndex;
			this.targetGgraphIndex = targetGgraphIndex;
		}
		
		
	}
}
