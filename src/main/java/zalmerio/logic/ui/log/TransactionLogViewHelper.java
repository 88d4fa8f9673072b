/*
 * Reads a list of event-log ids from an XML configuration file and resolves each id to a
 * LogBrowsingManager through SiteManagment. It then queries every resolved log for records whose
 * transaction-id column equals one transaction id, and merges the results into one RecordsResult.
 * Each record is tagged with the id of the log it came from. For every log, its mask,
 * customization manager, filter manager and a background colour are kept in maps keyed by that id.
 * The maps, together with the general event log's own mask and managers, build a
 * MultiRecordsMaskTableModel. Filters are added to each log's shared FilterManager just before its
 * query and removed right after.
 */
package zalmerio.logic.ui.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionLogViewHelper 
{
  	// helper object to display merged records to preview in transaction viewer
	
	// string array with ids of LogBrowsingManagers to use
	protected String[] lbmIds = new String[0]; 

	// correspondent array of LogBrowsingManagers
	protected LogBrowsingManager[] lbms; 

	// transaction building event log id
	protected String transLogId;

	// general event log id
	protected String genEventLogId;
	
	// background colors
	protected String[] colors = {"#FFFFCC", "#F2E099", "#A5D5E7", "#D6E2A9", "#C8DFE6", "#ffe1aa"};
	
	// generalEventLog
	protected LogBrowsingManager generalEventLog;

	// store maskers, custom and filter managers for all browsers
	protected HashMap maskers = new HashMap();
	protected HashMap customMgrs = new HashMap();
	protected HashMap filterMgrs = new HashMap();
	
	/**
	 * Log id to one of the colours in colors, chosen by the log's position in lbmIds.
	 */
	protected HashMap backgroundColors = new HashMap();
	
	//transaction id
	private String transId;

	// there are index in table columns for corresponding values
	public static int TRANS_ID_COLUMN_INDEX = 0; 
	/**
	 * Column read by setTransTypeFilter, while TRANS_ID_COLUMN_INDEX is the column that
	 * createFilter matches.
	 */
	public static int TRANS_TYPE_COLUMN_INDEX = 2;

	static Logger log = Logger.getLogger(TransactionLogViewHelper.class);

	/**
	 * Only loads lbmIds, genEventLogId and transLogId from the XML. lbms and generalEventLog stay
	 * unset, so callers must supply them before mergeRecordResults or createTableModel.
	 */
	public TransactionLogViewHelper(DataSessionRuntime dataSession)
	{
		readLogIds();		
	}

	/**
	 * readLogIds has already run through this(), so setLbms and getGeneralEventLog see the
	 * configured ids. transId must be set here because createFilter reads it later during
	 * mergeRecordResults.
	 */
	public TransactionLogViewHelper(DataSessionRuntime dataSession, String transId)
	{
		this(dataSession);
		this.transId = transId;
		setLbms();
		generalEventLog = getGeneralEventLog();
	}
	
	public TransactionLogViewHelper(DataSessionRuntime dataSession, LogBrowsingManager lbm)
	{
		this(dataSession);
		setLbms();
		generalEventLog = getGeneralEventLog();
	}
	
	
	/**
	 * A failed lookup is logged and yields null, but createTableModel needs this log to be
	 * non-null.
	 */
	private LogBrowsingManager getGeneralEventLog()
	{
		try
		{
			return SiteManagment.getInstance().getLogBrowserManager(genEventLogId);
		}
		catch (Exception e)
		{
			log.error("Error fetching general retalix event log");
			return null;
		}
	}


	/**
	 * Any exception stops the loop and is logged, so lbms keeps its full length but trailing slots
	 * stay null, which mergeRecordResults skips, and their maps are never filled.
	 */
	private void setLbms() 
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		try
		{
			// The size follows lbmIds, so a missing or empty configuration gives a zero-length
			// array and mergeRecordResults then returns an empty result.
			lbms = new LogBrowsingManager[lbmIds.length];
			for (int i=0 ; i<lbms.length; i++)
			{
				lbms[i] = mgmt.getLogBrowserManager(lbmIds[i]);
				// The slot index picks the colour. With six colours, the eighth log (i = 7) gets
				// colors[1].
				updateMaps(lbms[i], i);				
			}
		
		}
		catch (Exception e)
		{
			log.error("Error fetching event logs", e);
		}
		
	}
	
	/**
	 * Runs one query per resolved log and appends the results in lbmIds order. Sorting is left to
	 * createTableModel.
	 */
	public RecordsResult mergeRecordResults()
	{
		RecordsResult records = new RecordsResult();	
				
		for (int i=0 ; i<lbms.length ; i++)
		{
			LogBrowsingManager lbm = lbms[i];
			if (lbm == null)
				continue;
			LinearDataQuery query = lbm.createQuery(100, 2); 
			// The filter replaces this helper's transaction filter on the log's own FilterManager
			// before the query copies it, and is taken off again once the records are fetched.
			setFilter(lbm);
			query.setFilter(lbm.getFilterManager());
			RecordsResult recs = lbm.getRecordsResult(query);
			lbm.getFilterManager().removeFilterCollection("transIdFilter");
			// The table model finds each record's mask, managers and colour in the maps keyed by
			// this same id.
			updateRecordsSourceId(lbm.getId(), recs);
			records.append(recs);
		}
		records.getRecords();
		return records;
	}


	/**
	 * Every element of the list is cast to LogRecord, so any other element type raises
	 * ClassCastException.
	 */
	private void updateRecordsSourceId(String sourceId, RecordsResult recs) 
	{
		List list = recs.getRecords();
		for (Iterator it=list.iterator(); it.hasNext(); )
		{
			LogRecord rec = (LogRecord)it.next();
			rec.setSourceID(sourceId);
		}
		
	}
	
	/**
	 * If building or adding the collection throws, the query in mergeRecordResults still runs, but
	 * without the transaction filter.
	 */
	private void setFilter(LogBrowsingManager lbm) 
	{
		
		try
		{			
			FilterManager film = lbm.getFilterManager();
			// Removing by the fixed id first keeps at most one transaction filter on the log's
			// manager.
			film.removeFilterCollection("transIdFilter");
			FilterCollection fcol = createFilter(lbm);
			if (fcol != null)
				film.addFilterCollection(fcol);
		}
		catch (Exception e)
		{
			System.out.println(e.getStackTrace());
		}
		
	}

	/**
	 * The id is fixed so setFilter can drop the previous collection before adding this one.
	 */
	private FilterCollection createFilter(LogBrowsingManager lbm) 
	{
		FilterCollection fc = new FilterCollection();
		fc.setName("transIdFilter");
		fc.setId("transIdFilter");
		StringFilter sf = new StringFilter();
		FilterField ff = null;
		sf.setOperation("equals");
		int[] cols = {TRANS_ID_COLUMN_INDEX};
		sf.setForColumns(cols);
		// Exact match on the transaction-id column. The indexing comes from this log's own mask,
		// so the column position resolves for that log's layout.
		ff = new FilterField(String.valueOf(transId), false, false);
		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		return fc;
		
	}
	
	/**
	 * Adds an exact-match filter on the transaction-type column under the fixed id
	 * transTypeFilter. Unlike setFilter, it does not remove an earlier collection first, so pair
	 * each call with removeTransTypeFilter.
	 */
	public void setTransTypeFilter(LogBrowsingManager lbm, String transType)
	{
		FilterManager film = lbm.getFilterManager();
		FilterCollection fc = new FilterCollection();
		fc.setName("transTypeFilter");
		fc.setId("transTypeFilter");
		StringFilter sf = new StringFilter();
		FilterField ff = null;
		sf.setOperation("equals");
		int[] cols = {TRANS_TYPE_COLUMN_INDEX};
		sf.setForColumns(cols);
		ff = new FilterField(transType, false, false);
		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		film.addFilterCollection(fc);
		
		
	}
	
	public void removeTransTypeFilter(LogBrowsingManager lbm)
	{
		FilterManager film = lbm.getFilterManager();
		film.removeFilterCollection("transTypeFilter");
	}
	
	/**
	 * Merges the records from all logs, then gives the per-log maps plus the general event log's
	 * mask and managers to the model. The model is ordered by the event-id column through
	 * sortGreatLast. generalEventLog must be non-null here.
	 */
	public MultiRecordsMaskTableModel createTableModel()
	{
		RecordsResult records = mergeRecordResults();
		RecordMask mask = generalEventLog.getRecordMask();
		CustomizationManager custMgr = generalEventLog.getCustomizationManager();
		FilterManager filtMgr = generalEventLog.getFilterManager();
		MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(records,maskers,customMgrs,filterMgrs,mask,custMgr,filtMgr,backgroundColors);;
		result.sortGreatLast(MultiRecordsMaskTableModel.EVENT_ID_COLUMN_INDEX);
		return result;		
	}

	/**
	 * All four maps share the key lbm.getId(), so two logs with the same id keep only the entries
	 * of the later one.
	 */
	private void updateMaps(LogBrowsingManager lbm, int i)
	{
		String sourceId = lbm.getId();
		maskers.put(sourceId, lbm.getRecordMask());
		customMgrs.put(sourceId,lbm.getCustomizationManager());
		filterMgrs.put(sourceId,lbm.getFilterManager());
		backgroundColors.put(sourceId, colors[i%colors.length]);
	}
	
	/**
	 * If the XML cannot be parsed, the fields keep their previous values: an empty lbmIds by
	 * default and null log ids. The document's first child is cast to Element and taken as the
	 * root. Every EventLog descendant adds its id attribute in document order. At least one
	 * GenEventLog and one TransLog element are required, because item(0) is dereferenced.
	 */
	public void readLogIds()
	{
		Document doc = XMLUtil.parseXML("applications/delek/conf/RetalixEventLogIds.xml");
		if (doc != null)
		{
			java.util.List logIdList = new LinkedList();
			Element e = (Element)doc.getFirstChild();
			NodeList list = e.getElementsByTagName("EventLog");
			Element elem;
			String id;
			for (int i=0; i<list.getLength() ; i++)
			{
				elem = (Element)list.item(i);
				id = elem.getAttribute("id");
				logIdList.add(id);
			}
			lbmIds = (String[])logIdList.toArray(new String[logIdList.size()]);			
			
			// get the 2 trans ids
			list = e.getElementsByTagName("GenEventLog");
			genEventLogId = ((Element)list.item(0)).getAttribute("id"); 			
			
			list = e.getElementsByTagName("TransLog");
			transLogId = ((Element)list.item(0)).getAttribute("id");						
			
		}
	}
	
	/**
	 * Each line becomes an array of its comma-separated tokens. StringTokenizer skips empty
	 * tokens, so "a,,b" yields two values. An empty file gives an empty list, while any read
	 * failure, such as a missing file, returns null.
	 */
	public static ArrayList readSummary()
	{
		try
		{
			File f = new File("applications/delek/db/transSummary.txt");
			try (BufferedReader br = new BufferedReader(new FileReader(f)))
			{
				String line = "";
				ArrayList list = new ArrayList();
				while ((line=br.readLine())!=null)
				{
					StringTokenizer st = new StringTokenizer(line, ",");
					int len = st.countTokens();
					String vals[] = new String[len];
					for (int i=0; i<len; i++) 
						vals[i] = st.nextToken();
					list.add(vals);
				}
				return list;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String[] getLbmIds()
	{
		return lbmIds;
	}

	/**
	 * @param lbmIds The lbmIds to set.
	 */
	public void setLbmIds(String[] lbmIds)
	{
		// Only replaces the ids. It does not resolve the managers or fill the maps again.
		this.lbmIds = lbmIds;
	}

	/**
	 * @return Returns the lbms.
	 */
	public LogBrowsingManager[] getLbms()
	{
		return lbms;
	}

	/**
	 * @param lbms The lbms to set.
	 */
	public void setLbms(LogBrowsingManager[] lbms)
	{
		// Replacing the array does not update the maps filled by updateMaps, so records from logs
		// added this way have no mask, managers or colour entry.
		this.lbms = lbms;
	}

	/**
	 * @return Returns the transLogId.
	 */
	public String getTransLogId()
	{
		return transLogId;
	}

	/**
	 * @param transLogId The transLogId to set.
	 */
	public void setTransLogId(String transLogId)
	{
		this.transLogId = transLogId;
	}

	/**
	 * @return Returns the genEventLogId.
	 */
	public String getGenEventLogId()
	{
		return genEventLogId;
	}

	/**
	 * @param genEventLogId The genEventLogId to set.
	 */
	public void setGenEventLogId(String genEventLogId)
	{
		this.genEventLogId = genEventLogId;
	
		
	}
}
