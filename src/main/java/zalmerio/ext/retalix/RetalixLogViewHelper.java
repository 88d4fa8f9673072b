/*
 * Gathers the log records of one transaction from several configured log browsing managers and
 * merges them into a single table model. Every constructor runs readLogIds, which loads from an
 * XML file the ids of the event logs, the general event log and the transaction log. setLbms then
 * resolves each event log id through SiteManagment and fills four per-source maps (record mask,
 * customization manager, filter manager and background colour) keyed by the manager id.
 * mergeRecordResults queries each manager under a temporary transId filter and stamps every record
 * with its source id. createTableModel hands the merged records, those maps and the general event
 * log's managers to MultiRecordsMaskTableModel.
 */
package zalmerio.ext.retalix;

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

public class RetalixLogViewHelper
{
  /**
   * Index i holds the manager for lbmIds[i]; if a lookup throws in setLbms, that slot and all
   * later ones stay null.
   */
  protected LogBrowsingManager[] lbms;
  protected String[] lbmIds = {};
  protected String transLogId;
  protected String genEventLogId;
  /**
   * Cycled by source index in updateMaps; with six colours, the seventh log (i = 6) gets colors[0]
   * again.
   */
  protected String[] colors = {"#FFFFCC", "#F2E099", "#A5D5E7", "#D6E2A9", "#C8DFE6", "#ffe1aa"};
  protected LogBrowsingManager generalEventLog;

  /**
   * Keyed by manager id, the same id that updateRecordsSourceId writes into each record, so the
   * table model can find a record's mask, managers and colour from its source id.
   */
  protected HashMap maskers = new HashMap();
  protected HashMap customMgrs = new HashMap();
  protected HashMap filterMgrs = new HashMap();
  protected HashMap backgroundColors = new HashMap();

  /**
   * These are public, static and not final, so changing either one changes the filters built by
   * every helper instance.
   */
  public static int TRANS_ID_COLUMN_INDEX = 0;
  public static int TRANS_TYPE_COLUMN_INDEX = 2;

  private String transId;
  static Logger log = Logger.getLogger(RetalixLogViewHelper.class);

  /**
   * This constructor only reads the id configuration and leaves lbms null, so callers must supply
   * managers through setLbms(LogBrowsingManager[]) before mergeRecordResults, which reads
   * lbms.length.
   */
  public RetalixLogViewHelper()
  {
    readLogIds();
  }

  /**
   * this() must run first so that lbmIds is loaded before setLbms resolves it; transId is set
   * before any query because createFilter reads it.
   */
  public RetalixLogViewHelper(String transId)
  {
    this();
    this.transId = transId;
    setLbms();
    generalEventLog = getGeneralEventLog();
  }

  /**
   * transId stays null here, and createFilter's String.valueOf turns that into the text "null".
   */
  public RetalixLogViewHelper(LogBrowsingManager lbm)
  {
    this();
    setLbms();

    generalEventLog = getGeneralEventLog();
  }

  /**
   * After logging, returns null on any lookup exception; createTableModel reads the mask and
   * managers of this manager.
   */
  private LogBrowsingManager getGeneralEventLog()
  {
    try
    {
      return SiteManagment.getInstance().getLogBrowserManager(genEventLogId);
    } catch (Exception e)
    {
      log.error("Error fetching general retalix event log");
      return null;
    }
  }

  private void setLbms()
  {
    SiteManagment mgmt = SiteManagment.getInstance();
    try
    {
      // Any exception leaves later slots null and their maps unfilled; mergeRecordResults skips
      // the null entries.
      lbms = new LogBrowsingManager[lbmIds.length];
      for (int i = 0; i < lbms.length; i++)
      {
        lbms[i] = mgmt.getLogBrowserManager(lbmIds[i]);
        updateMaps(lbms[i], i);
      }

    } catch (Exception e)
    {
      log.error("Error fetching event logs", e);
    }
  }


  /**
   * The result holds one block per non-null manager in lbms order; ordering by event id happens
   * only later, in createTableModel.
   */
  public RecordsResult mergeRecordResults()
  {
    RecordsResult records = new RecordsResult();


    for (int i = 0; i < lbms.length; i++)
    {
      LogBrowsingManager lbm = lbms[i];
      if (lbm == null)
        continue;
      LinearDataQuery query = lbm.createQuery(100, 2);
      // Replaces this helper's transId filter collection on the manager before each query, and
      // takes it off again once the records are fetched.
      setFilter(lbm);
      query.setFilter(lbm.getFilterManager());
      RecordsResult recs = lbm.getRecordsResult(query);
      lbm.getFilterManager().removeFilterCollection("transIdFilter");

      // The id written here must match the map keys set by updateMaps, otherwise the table model
      // cannot find that record's mask or colour.
      updateRecordsSourceId(lbm.getId(), recs);

      records.append(recs);

    }
    records.getRecords();


    return records;
  }


  private void updateRecordsSourceId(String sourceId, RecordsResult recs)
  {
    List list = recs.getRecords();
    Iterator it = list.iterator();
    while (it.hasNext())
    {
      LogRecord rec = (LogRecord) it.next();
      rec.setSourceID(sourceId);
    }

  }

  /**
   * Exceptions are printed and swallowed, so the query in mergeRecordResults then runs with
   * whatever filter collections the manager holds at that point.
   */
  private void setFilter(LogBrowsingManager lbm)
  {
    try
    {
      FilterManager film = lbm.getFilterManager();
      film.removeFilterCollection("transIdFilter");
      FilterCollection fcol = createFilter(lbm);
      if (fcol != null) film.addFilterCollection(fcol);
    } catch (Exception e)
    {
      System.out.println(e.getStackTrace());
    }
  }

  /**
   * Builds a single equals StringFilter on column TRANS_ID_COLUMN_INDEX, with its indexing taken
   * from the record mask of the given manager.
   */
  private FilterCollection createFilter(LogBrowsingManager lbm)
  {
    FilterCollection fc = new FilterCollection();
    fc.setName("transIdFilter");
    // Fixed id so setFilter can drop the previous collection before adding this one.
    fc.setId("transIdFilter");

    StringFilter sf = new StringFilter();

    FilterField ff0 = null;
    sf.setOperation("equals");
    int[] cols = {RetalixLogViewHelper.TRANS_ID_COLUMN_INDEX};

    sf.setForColumns(cols);

    ff0 = new FilterField(String.valueOf(transId), false, false);
    sf.setIndexing(lbm.getRecordMask());
    sf.addField(ff0);
    fc.addFilter(sf);

    return fc;

  }

  /**
   * Unlike setFilter, this adds the collection without first removing an earlier transTypeFilter;
   * removeTransTypeFilter takes it off by the same id.
   */
  public void setTransTypeFilter(LogBrowsingManager lbm, String transType)
  {
    FilterManager film = lbm.getFilterManager();

    FilterCollection fc = new FilterCollection();
    fc.setName("transTypeFilter");
    fc.setId("transTypeFilter");

    StringFilter sf = new StringFilter();

    FilterField ff0 = null;
    sf.setOperation("equals");
    int[] cols = {RetalixLogViewHelper.TRANS_TYPE_COLUMN_INDEX};

    sf.setForColumns(cols);

    ff0 = new FilterField(transType, false, false);
    sf.setIndexing(lbm.getRecordMask());
    sf.addField(ff0);
    fc.addFilter(sf);

    film.addFilterCollection(fc);
  }

  public void removeTransTypeFilter(LogBrowsingManager lbm)
  {
    FilterManager film = lbm.getFilterManager();
    film.removeFilterCollection("transTypeFilter");
  }

  /**
   * Runs the merge query anew on each call, then sorts the model so that the greatest event id
   * comes last.
   */
  public MultiRecordsMaskTableModel createTableModel()
  {
    RecordsResult records = mergeRecordResults();

    RecordMask mask = generalEventLog.getRecordMask();
    CustomizationManager custMgr = generalEventLog.getCustomizationManager();
    FilterManager filtMgr = generalEventLog.getFilterManager();

    MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(
            records, maskers, customMgrs, filterMgrs, mask, custMgr, filtMgr, backgroundColors);
    result.sortGreatLast(MultiRecordsMaskTableModel.EVENT_ID_COLUMN_INDEX);
    return result;
  }


  /**
   * i is the index into lbms and picks the colour; a manager id that appears twice overwrites the
   * earlier entries in all four maps.
   */
  private void updateMaps(LogBrowsingManager lbm, int i)
  {
    String sourceId = lbm.getId();
    maskers.put(sourceId, lbm.getRecordMask());
    customMgrs.put(sourceId, lbm.getCustomizationManager());
    filterMgrs.put(sourceId, lbm.getFilterManager());
    backgroundColors.put(sourceId, colors[i % colors.length]);
  }

  /**
   * If parsing returns null, every field keeps its default; lbmIds stays empty, so setLbms creates
   * an empty array and merges return no records.
   */
  public void readLogIds()
  {
    Document doc = XMLUtil.parseXML("applications/delek/conf/RetalixEventLogIds.xml");
    if (doc != null)
    {
      List logIdList = new LinkedList();
      // Treats the document's first child node as the root element, so the cast requires the root
      // to come before any other node.
      Element e = (Element) (doc.getFirstChild());
      NodeList list = e.getElementsByTagName("EventLog");
      for (int i = 0; i < list.getLength(); i++)
      {
        Element elem = (Element) (list.item(i));
        String id = elem.getAttribute("id");
        logIdList.add(id);
      }
      lbmIds = (String[]) logIdList.toArray(new String[logIdList.size()]);
      list = e.getElementsByTagName("GenEventLog");
      // item(0) requires at least one GenEventLog element; if there are more, only the first id is
      // used, and the same holds for TransLog below.
      genEventLogId = ((Element) (list.item(0))).getAttribute("id");
      list = e.getElementsByTagName("TransLog");
      transLogId = ((Element) (list.item(0))).getAttribute("id");

    }
  }

  /**
   * Splits each line on commas into one String[] per line; StringTokenizer skips empty tokens, so
   * "a,,b" yields {"a", "b"}. Any exception, including a missing file, returns null.
   */
  public static ArrayList readSummary()
  {
    try
    {
      File f = new File("applications/delek/db/transSummary.txt");
      BufferedReader br = new BufferedReader(new FileReader(f));
      String line = "";
      ArrayList list = new ArrayList();
      while ((line = br.readLine()) != null)
      {
        StringTokenizer st = new StringTokenizer(line, ",");
        int len = st.countTokens();
        String[] vals = new String[len];

        for (int i = 0; i < len; i++)
        {
          vals[i] = st.nextToken();
        }

        list.add(vals);
      }
      return list;
    } catch (Exception e)
    {
      return null;
    }
  }

  public String[] getLbmIds()
  {
    return lbmIds;
  }

  public void setLbmIds(String[] lbmIds)
  {
    this.lbmIds = lbmIds;
  }

  public LogBrowsingManager[] getLbms()
  {
    return lbms;
  }

  public void setLbms(LogBrowsingManager[] lbms)
  {
    this.lbms = lbms;
  }

  public String getTransLogId()
  {
    return transLogId;
  }

  public void setTransLogId(String transLogId)
  {
    this.transLogId = transLogId;
  }

  public String getGenEventLogId()
  {
    return genEventLogId;
  }

  public void setGenEventLogId(String genEventLogId)
  {
    this.genEventLogId = genEventLogId;
  }
}
