/*
 * Indexes a configured list of logs with an IndexAdapter. For each log id, execute gets a
 * LinearBrowsingManager from SiteManagment and wraps it in a LogIndexingRequest. The adapter
 * indexes only if it accepts that request, and the manager is then disposed. Configuration loads
 * the adapter from an IndexAdapter element via Configurator and the ids from the Log children of a
 * Logs element, and getConfiguration writes both back. updateReport remaps the stored log ids.
 */
package zalmerio.eye.automation.tasks.indexing;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class IndexingTask extends XpoTask
{
	static Logger log = Logger.getLogger(IndexingTask.class);

	public static final String INDEXING_ELE = "Indexing";
	public static final String LOGS_ELE = "Logs";
	public static final String LOG_ELE = "Log";

	public static final String INDEX_ADAPTER_ATT = "indexAdapter";
	public static final String LOG_ID_ATT = "id";
	public static final String TYPE_INDEXING = "indexing";

	/**
	 * Starts empty, so execute and getConfiguration work before any configuration is loaded.
	 */
	private String[] logs = new String[0];
	private IndexAdapter indexer;

	public IndexingTask()
	{}

	public void execute()
	{
		if (isDisabled() || !shouldBeExecutedByLicense())
			return;
		// Holds the current id, so the error message names the log that failed.
		String logId = "";
		LinearBrowsingManager lbm = null;
		try 
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			for (int i = 0; i < logs.length; i++)
			{
				logId = logs[i];
				lbm = mgmt.getLogBrowserManager(logs[i]);
				// Ids with no browsing manager are skipped without a message.
				if(lbm!=null)
				{
					log.debug("start indexing log " + logId + " at " +Calendar.getInstance());				
					IndexingRequest indReq = new LogIndexingRequest(lbm, false);
					// The adapter may reject the request, in which case no indexing is done for
					// this log.
					if (indexer.setIndexingRequest(indReq))
					{
						indexer.index();
					}
					log.debug("finished indexing log " + logId + " at " +Calendar.getInstance());
					lbm.dispose();
					// Cleared after disposal so the finally block does not dispose it twice; a
					// manager still set there is one whose indexing threw.
					lbm = null;
				}
			}
		} 
		catch (Exception e) 
		{
			// One exception ends the whole loop. For example, with logs {"L1","L2","L3"}, a
			// failure on L2 leaves L3 unindexed in this run.
			log.error("Failed to execute indexing for log "+logId,e);
		}
		finally
		{
			if(lbm!=null)
				lbm.dispose();
		}
	}

	/**
	 * loads the index adapter and the ids of the logs to index
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		Element indAdapt = XMLUtil.getFirstElementByTagName(elem, "IndexAdapter");
		if (indAdapt != null)
		{
			// Without an IndexAdapter element, any previously set adapter is kept.
			indexer = (IndexAdapter) Configurator.createInstance(indAdapt);    		
		}

		Element logsElem = XMLUtil.getFirstElementByTagName(elem, LOGS_ELE);
		if(logsElem!=null)
		{
			List logsList = new LinkedList();
			List list =XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);			
			for (int i = 0; i < list.size(); i++)
			{
				Element e =(Element) list.get(i);
				String id = e.getAttribute(LOG_ID_ATT);
				if(id!=null)
					logsList.add(id);
			}
			// The ids are replaced only when a Logs element exists; otherwise the previous ids
			// remain.
			logs=(String[])logsList.toArray(new String[logsList.size()]);
		}
	}

	/**
	 * saves the index adapter and the ids of the logs to index
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		if (indexer != null)
		{
			elem.appendChild(indexer.getConfiguration(doc));    		
		}

		// A Logs element is always written, even when empty, so a reload yields an empty array.
		Element logsElem = doc.createElement(LOGS_ELE);
		Element childlog = null;
		for (int i = 0; i < logs.length; i++)
		{
			String lbmId = logs[i];
			childlog = doc.createElement(LOG_ELE);
			childlog.setAttribute(LOG_ID_ATT, lbmId);
			logsElem.appendChild(childlog);
		}
		elem.appendChild(logsElem);

		return elem;
	}
	public void updateReport(PackingUnitIdsMaps idsMap)
	{
		// With no map or no logs there is nothing to remap; otherwise the array is passed with the
		// log-id mapping from idsMap.
		if(idsMap==null || logs.length==0)
			return;
		ZalmerioUtil.replaceValuesByKey(logs, idsMap.getLogIdsMapping());
	}
}
