/*
 * Runs a set of support queries against cluster nodes in parallel, then collects and archives
 * their results. A constructor resolves the handlers for the given keys, flattens handler groups
 * and builds one combined query. executeQuery splits the node ids among up to ten worker threads,
 * and each thread sends the query to its nodes and stores every node's result under that node's id
 * through the synchronized addResult. executeQuery blocks until every worker reports FINISHED,
 * after which getResults or the export methods turn the per-node results into XML entries inside a
 * temporary archive.
 */
package zalmerio.eye.support;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.MultiSupportQuery;
import zalmerio.support.MultiSupportResult;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.SupportQueryHandlerGroup;
import zalmerio.support.SupportResult;
import zalmerio.support.messaging.producers.GetSupportInfoProducerHandler;

public class SupportQueryExecuter
{
	String[] xplgNodeIds;
	SupportQuery supportQuery;
	SupportQueryHandler handler;
	int numOfExecutionThread;
	/**
	 * Maps each worker thread to one of the status constants below; executeQuery polls it to know
	 * when all workers are done.
	 */
	HashMap threadsStatus = new HashMap();

	/**
	 * Per-node results keyed by node id, each value a MultiSupportResult that groups that node's
	 * individual results.
	 */
	HashMap results = new HashMap();
	
	protected JobStatus status = new JobStatus();
	
	protected HashMap queriesData = new HashMap();
	
	
	
	public static final String SUPPORT_TAG = "Support";

	public static final int MAX_EXECUTION_THREADS = 10;
	
	public static final int UNKNOWN=0;
	public static final int RUNNING=1;
	public static final int FINISHED=2;
	public static final int CREATED=3;

	public SupportQueryExecuter()
	{
	}

	/**
	 * Stores the node ids that executeQuery splits among threads, resolves the handler for the
	 * keys and builds the combined query with no extra data.
	 */
	public SupportQueryExecuter(String[] xplgNodeIds, String[] queriesKeys)
	{
		this.xplgNodeIds = xplgNodeIds;
		this.handler = SupportManager.getInstance().getSupportHandlerByKeys(queriesKeys);
		createQueryFromHandlers(getAllHandlers());
	}
	
	/**
	 * Same as the two-argument form, but each query also receives the data map stored under its
	 * query key.
	 */
	public SupportQueryExecuter(String[] xplgNodeIds, String[] queriesKeys, HashMap queriesDatas)
	{
		this.xplgNodeIds = xplgNodeIds;
		this.handler = SupportManager.getInstance().getSupportHandlerByKeys(queriesKeys);
		createQueryFromHandlers(getAllHandlers(),queriesDatas);
	}

	public SupportQueryHandler[] getExecutableHandlers()
	{
		
		SupportQueryHandler[] handlers = getHandlers(handler);
		
		// Orders handlers by name for display; null entries sort first.
		Arrays.sort(handlers, new Comparator()
		{
            public int compare(Object o1, Object o2)
            {
            	if (o1 == o2)
            		return 0;
            	if (o1 == null)
            		return -1;
            	if (o2 == null)
            		return 1;
            	
            	SupportQueryHandler h1 = (SupportQueryHandler)o1;
            	SupportQueryHandler h2 = (SupportQueryHandler)o2;
            	return h1.getName().compareTo(h2.getName());
            }
        });
	
		return handlers;
	}

	private void createQueryFromHandlers(SupportQueryHandler[] handlers)
	{
		createQueryFromHandlers(handlers,null);
	}
	
	/**
	 * Each handler builds its own query from the whole data map. Null queries are dropped, and the
	 * entries stored in queriesData under the query's key are copied into that query before it
	 * joins the combined query.
	 */
	private void createQueryFromHandlers(SupportQueryHandler[] handlers,HashMap queriesData)
	{
		MultiSupportQuery query = new MultiSupportQuery();
		for (int i=0; i<handlers.length; i++)
		{
			SupportQuery q = handlers[i].createSupportQuery(queriesData);
			if (q != null)
			{
				if (queriesData != null)
				{
					HashMap data = (HashMap)queriesData.get(q.getQueryKey());
					if (data != null)
					{						
						Iterator it = data.entrySet().iterator(); 
				        while (it.hasNext()) 
				        {
				            Map.Entry entry = (Map.Entry) it.next();
				            String key = (String)entry.getKey();
				            Object obj = entry.getValue();
				            q.addQueryData(key, obj);
				        } 
					}
				}
				
				query.addQuery(q);
			}
		}
		
		supportQuery = query;
	}

	public SupportQueryHandler[] getAllHandlers()
	{
		return getHandlers(handler);
	}

	/**
	 * Flattens the handler tree depth first into a plain array. A non-group handler becomes a
	 * one-element array, groups contribute their leaf handlers with nested groups expanded
	 * recursively, groups without children add nothing, and a null handler yields an empty array.
	 */
	private SupportQueryHandler[] getHandlers(SupportQueryHandler queryHandler)
	{
		List list = new LinkedList();
		if (queryHandler != null)
		{
			if (queryHandler instanceof SupportQueryHandlerGroup)
			{
				SupportQueryHandlerGroup group = (SupportQueryHandlerGroup) queryHandler;
				SupportQueryHandler[] handlers = group.getHandlers();
				SupportQueryHandler handler = null;
				for (int i = 0; i < handlers.length; i++)
				{
					handler = handlers[i];
					if (handlers[i] instanceof SupportQueryHandlerGroup)
					{
						SupportQueryHandlerGroup g = (SupportQueryHandlerGroup) handler;
						if (g.getChildren() == null || g.getChildren().size() == 0)
						{
							/**
							 *  move along. This group doesn't have any children
							 *  that can be added to the support query
							 */
						}
						else
						{
							// recursive mode
							SupportQueryHandler[] children = getHandlers(g);
							if (children != null)
								list.addAll(Arrays.asList(children));
						}
					}
					else
					{
						list.add(handler);
					}
				}
			}
			else
			{
				list.add(queryHandler);
			}
		}
		
		return (SupportQueryHandler[]) list.toArray(new SupportQueryHandler[list.size()]);
	}

	public void executeQuery()
	{
		SupportQueryHandler[] handlers = getHandlers(handler);

		// determine the number of execution threads
		numOfExecutionThread = handlers.length < MAX_EXECUTION_THREADS ? handlers.length : MAX_EXECUTION_THREADS;

		if (numOfExecutionThread > xplgNodeIds.length)
			numOfExecutionThread = xplgNodeIds.length;

		// No handlers or no node ids means nothing to run, so results stay empty.
		if (numOfExecutionThread == 0)
			return;

		int xplgNodesPerThread = xplgNodeIds.length / numOfExecutionThread;

		int threadsWithOneMoreNode = xplgNodeIds.length % numOfExecutionThread;

		// configure execution threads
		int currentPos = 0;
		int i = 0;
		int threadsWithExtraNodeSet = 0;
		for (i = 0; i < numOfExecutionThread; i++)
		{
			ExecutionThread t = new ExecutionThread();

			// The first threadsWithOneMoreNode threads each take one extra node so the remainder
			// is spread out; with 7 nodes over 3 threads the slices are 3, 2 and 2, covering the
			// array exactly once.
			int numOfNodesToSet = threadsWithOneMoreNode - threadsWithExtraNodeSet > 0 ? xplgNodesPerThread + 1 : xplgNodesPerThread;
			if (numOfNodesToSet > xplgNodesPerThread)
				threadsWithExtraNodeSet++;

			String[] ids = new String[numOfNodesToSet];
			System.arraycopy(xplgNodeIds, currentPos, ids, 0, numOfNodesToSet);

			currentPos += numOfNodesToSet;
			t.nodesToExecuteQuery = ids;

			// add the thread to the threads status
			updateThreadStatus(t, new Integer(CREATED));
			t.start();
		}

		// Blocks the caller, polling every 100 ms until every registered thread is marked
		// FINISHED.
		while (!isFinished())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private boolean isFinished()
	{
		Iterator it = threadsStatus.values().iterator();
		while (it.hasNext())
		{
			Integer status = (Integer) it.next();
			if (status.intValue() != FINISHED)
			{
				return false;
			}
		}

		return true;
	}


	private synchronized void updateThreadStatus(ExecutionThread thread, Integer status)
	{
		threadsStatus.put(thread, status);
	}

	/**
	 * Synchronized because several threads may be calling this method
	 * simultaneously
	 * 
	 * @param result
	 */
	private synchronized void addResult(String xplgNodeId, SupportResult result)
	{
		
		// A MultiSupportResult is unpacked recursively so only leaf results are stored; the lock
		// is reentrant, so the nested calls do not block.
		if (result instanceof MultiSupportResult)
		{
			MultiSupportResult multi = (MultiSupportResult)result;
			
			SupportResult[] childResults = multi.getAllResults();
			
			for (int i=0; i<childResults.length; i++)
				addResult(xplgNodeId,childResults[i]);
			
			return;
		}
		
		MultiSupportResult multiResult = (MultiSupportResult) results.get(xplgNodeId);

		// The first result for a node creates its group, keyed "multi"; the group's failed flag is
		// copied only from that first result.
		if (multiResult == null)
		{
			multiResult = new MultiSupportResult();
			multiResult.setKey("multi");
			if (result.isFailed())
				multiResult.setFailed(result.isFailed());
		}

		multiResult.addResult(result);

		results.put(xplgNodeId, multiResult);
	}

	/**
	 * The Execution Thread is the threads that is responsible for performing
	 * the query on the xplogNode servers.
	 */
	class ExecutionThread extends Thread
	{
		/**
		 * The slice of node ids this thread handles, assigned by executeQuery before start.
		 */
		String[] nodesToExecuteQuery;

		public void run()
		{
			updateThreadStatus(this, new Integer(RUNNING));

			SiteManagment mgmt = SiteManagment.getInstance();
			CloudMgr cmgr = mgmt.getCloudMgr();
			
			// One producer handler carries the query for every node in this slice, and its result
			// is read right after each send.
			GetSupportInfoProducerHandler supportInfoMessageHandler = new GetSupportInfoProducerHandler(supportQuery);

			ZalmeRioClientCommunication comm = null;
			for (int i = 0; i < nodesToExecuteQuery.length; i++)
			{
				XplgNode xplgNode = cmgr.getNodeById(nodesToExecuteQuery[i]);

				// Unknown or disabled nodes are skipped without recording any result.
				if (xplgNode == null || !xplgNode.isEnabled())
					continue;
				
				comm = xplgNode.createZalmeRioClientCommunication();
				
				try
				{
					comm.connect();
				}
				catch (Exception e)
				{
					// failed to connect to server
					SupportResult result = new SupportResult();
					result.setHealthState(0);
					result.setMessage("Failed to connect");
					result.setFailed(true);

					addResult(nodesToExecuteQuery[i], result);
					updateThreadStatus(this, new Integer(FINISHED));
					break;
				}
				
				//apply the query and get the result
				
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(supportInfoMessageHandler);
				
				comm.close();
				
				SupportResult supportResult = supportInfoMessageHandler.getSupportResult();
				addResult(nodesToExecuteQuery[i], supportResult);
				
			}

			// Marks the thread done even when every node was skipped, which is what lets
			// executeQuery stop waiting.
			updateThreadStatus(this, new Integer(FINISHED));
		}
	}

	/**
	 * Returns the live map filled by addResult, not a copy.
	 */
	public HashMap getResults()
	{
		return results;
	}

	public SupportQuery getSupportQuery()
	{
		return supportQuery;
	}
	
	
	/**
	 * Writes all nodes into one XML document with a Support root and one XplgNode element per
	 * known node, named by the node's name; ids with no matching node are skipped. The document is
	 * stored as Support.xml in a new archive in the site temp directory, named by the current time
	 * in milliseconds.
	 */
	public static File exportResults(HashMap results) throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		CloudMgr cmgr = mgmt.getCloudMgr();
		
		/**
		 * create the xml
		 */
		Document doc = XMLUtil.buildXml();
		Element elem = doc.createElement(SUPPORT_TAG);

		Iterator it = results.entrySet().iterator();
		Element xplgNodeElem = null;
		Element resultElem = null;

		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			String xplgNodeId = (String) entry.getKey();
			XplgNode node = cmgr.getNodeById(xplgNodeId);
			if (node == null)
			{
				// unknown node, skip it
			}
			else
			{
				SupportResult result = (SupportResult) entry.getValue();
				xplgNodeElem = doc.createElement("XplgNode");
				xplgNodeElem.setAttribute("name", node.getName());
				resultElem = result.getAsXML(doc);
				if (resultElem != null)
					xplgNodeElem.appendChild(resultElem);

				elem.appendChild(xplgNodeElem);
			}
		}

		doc.appendChild(elem);

		ArchiveService service = null;
		String id = String.valueOf(System.currentTimeMillis());
		boolean useSiteTempDir = true;
		if (!useSiteTempDir)
			service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, id);
		else service = new ArchiveService(ArchiveService.getTempSiteRootDir(), id);
			
		service.createArchive();
		service.addXMLEntryToArchive(SUPPORT_TAG + ".xml", doc, "support data");
		service.closeArchive();
		return service.getArchiveFile();
	}
	
	
	
	
	
	public File exportResultsSeperately() throws Exception
	{
		return exportResultsSeperately(results);
	}

	
	/**
	 * Writes a separate XML document per node into one archive, so each node appears as its own
	 * entry; for example a node named "Main Server" becomes Support_Main_Server.xml. A null map
	 * returns null without creating an archive, and the job status is reset and then given one
	 * progress line per exported node.
	 */
	public File exportResultsSeperately(HashMap results) throws Exception
	{
		if (results == null)
			return null;
				
		status.reset();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		CloudMgr cmgr = mgmt.getCloudMgr();

		Iterator it = results.entrySet().iterator();

		

		ArchiveService service = null;
		String id = String.valueOf(System.currentTimeMillis());
		boolean useSiteTempDir = true;
		if (!useSiteTempDir)
			service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, id);
		else service = new ArchiveService(ArchiveService.getTempSiteRootDir(), id);
		

		
		service.createArchive();
		
		
		while (it.hasNext())
		{
			/**
			 * create the xml
			 */
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(SUPPORT_TAG);
			
			
			
			Element xplgNodeElem = null;
			Element resultElem = null;
			
			Map.Entry entry = (Map.Entry) it.next();
			String xplgNodeId = (String) entry.getKey();
			XplgNode node = cmgr.getNodeById(xplgNodeId);
			if (node == null)
				continue;
			
			status.addStatus("Receiving support information from " + node.getName());
			
			SupportResult result = (SupportResult) entry.getValue();
			xplgNodeElem = doc.createElement("XplgNode");
			xplgNodeElem.setAttribute("name", node.getName());
			resultElem = result.getAsXML(doc);
			if (resultElem != null)
				xplgNodeElem.appendChild(resultElem);
	
			elem.appendChild(xplgNodeElem);
			
			doc.appendChild(elem);
			
			String xplgNodeName = node.getName();
			xplgNodeName = xplgNodeName.replaceAll("[\\s]", "_");
			
			service.addXMLEntryToArchive(SUPPORT_TAG + "_" + xplgNodeName + ".xml",doc, "support data");
		}

			
		service.closeArchive();
		return service.getArchiveFile();
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
}
