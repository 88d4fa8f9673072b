/*
 * Static helpers for the admin wizards: they create objects from class names, look up DOM
 * elements, swap the wizards directory for a placeholder token in URLs, flatten a WizardNode tree
 * into keyed entries, and make timestamp-based IDs. The larger part turns wizard reports into real
 * reports. createReports finds each WizardReport's Report in the WizardInfo and passes it to
 * createReport, which initialises every case and dimension builder of an AggReportBuilder. For
 * each builder whose log was created by the wizard, it searches the other created logs with the
 * same rep id for matching filter collections or columns. Any failed match abandons the report;
 * otherwise it is built, registered with ReportsManager and linked to the wizard's metadata.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardUtil
{
  /**
   * Shared logger for class-loading failures and for debug output when a filter collection has no
   * match.
   */
  static Logger log = Logger.getLogger(WizardUtil.class);


  /**
   * Resolves the class through the class loader of cls, so builder classes visible to that class
   * can be found.
   */
  public static Object createWizardBuilder(String clsStr, Class cls)
  {
    return createWizardBuilder(clsStr, cls.getClassLoader());
  }

  /**
   * Returns an instance made by the no-argument constructor, or null when clsStr is null or empty
   * or when loading or instantiation fails; the failure is logged, not thrown, so callers must
   * check for null.
   */
  public static Object createWizardBuilder(String clsStr, ClassLoader loader)
  {
    Object result = null;
    if (clsStr != null && clsStr.length() > 0)
    {
      try
      {
        result = loader.loadClass(clsStr).newInstance();
      }
      catch (Exception e)
      {
        log.error("Failed  to load class " + clsStr, e);
      }
    }
    return result;
  }

  /**
   * Same behaviour as createWizardBuilder, for objects that are not builders.
   */
  public static Object createObject(String clsStr, ClassLoader loader)
  {
    Object result = null;
    if (clsStr != null && clsStr.length() > 0)
    {
      try
      {
        result = loader.loadClass(clsStr).newInstance();
      }
      catch (Exception e)
      {
        log.error("Failed  to load class " + clsStr, e);
      }
    }
    return result;
  }

  /**
   * getElementsByTagName searches all descendants in document order, not only direct children;
   * null is returned when none match.
   */
  public static Element getFirstElementByTagName(Element parent, String name)
  {
    Element result = null;
    NodeList list = parent.getElementsByTagName(name);
    if (list.getLength() > 0)
    {
      result = (Element)list.item(0);
    }
    return result;
  }

  /**
   * Expands the $WIZARDS_PATH$ token to baseDirectory plus "wizards"; no separator is inserted, so
   * "/app/" gives "/app/wizards".
   */
  public static String replaceWizardsURL(String baseDirectory, String str)
  {
    return ZalmerioUtil.replaceAll(str, "$WIZARDS_PATH$", baseDirectory + "wizards");
  }

  /**
   * Inverse of replaceWizardsURL, so stored strings stay independent of the install directory.
   */
  public static String unreplaceWizardsURL(String baseDirectory, String str)
  {
    return ZalmerioUtil.replaceAll(str, baseDirectory + "wizards", "$WIZARDS_PATH$");
  }

  /**
   * Pre-order flattening: the root gets key "0" and each child appends an underscore and its
   * index, so the second child of the root's first child is "0_0_1".
   */
  public static List getNodesAsList(WizardNode node)
  {
    ArrayList list = new ArrayList();
    NodeInfo info = new NodeInfo(node, "0");
    list.add(info);
    addNodeInfoToList(info, list);
    return list;
  }

  /**
   * Each child is added before its own subtree is walked, which keeps every parent ahead of its
   * descendants in the list.
   */
  private static void addNodeInfoToList(NodeInfo parentInfo, List list)
  {
    for (int i = 0; i < parentInfo.node.getChildsCount(); i++)
    {
      NodeInfo info = new NodeInfo(parentInfo.node.getChildAt(i), parentInfo.key + "_" + i);
      list.add(info);
      addNodeInfoToList(info, list);
    }
  }

  /**
   * Pairs a tree node with the path key that getNodesAsList builds for it.
   */
  static public class NodeInfo
  {
    public String key;
    public WizardNode node;

    public NodeInfo(WizardNode node, String key)
    {
      this.node = node;
      this.key = key;
    }
  }

  public static String generateID(String name)
  {
    // wait a millisecond so that consecutive calls get distinct timestamps
    try
    {
      Thread.sleep(1);
    }
    catch (Exception ex)
    {
    }
    String result = String.valueOf(System.currentTimeMillis());
    // A usable name is prefixed with spaces turned into underscores, e.g. "My Report" gives
    // "My_Report_" followed by the millisecond timestamp; a null or blank name leaves the bare
    // timestamp.
    if (name != null && name.trim().length() > 0)
    {
      name = name.replaceAll(" ", "_");
      result = name + "_" + result;
    }
    return result;
  }

  /**
   * Does nothing unless both maps exist; each wizard report's report id selects the Report passed
   * on, and that lookup yields null when the id is absent from getReports.
   */
  public static void createReports(WizardInfo wizardInfo)
  {
    if (wizardInfo != null)
    {
      HashMap wizReports = wizardInfo.getWizardReports();
      HashMap reports = wizardInfo.getReports();
      if (wizReports != null && reports != null)
      {
        for (Iterator it = wizReports.values().iterator(); it.hasNext();)
        {
          WizardReport wizReport = (WizardReport)it.next();
          Report report = (Report)reports.get(wizReport.getReportId());
          createReport(report, wizardInfo);
        }
      }
    }
  }

  /**
   * The method returns without building anything as soon as a case builder, or a dimension builder
   * with data filters, maps to anything other than exactly one wrapper, or a column-based
   * dimension lookup returns null. Builders whose log id is not in createdLogs are skipped.
   */
  private static void createReport(Report report, WizardInfo info)
  {
    HashMap buildersMap = new HashMap();

    // The cast requires every report reaching here to be an AggReport.
    AggReportBuilder builder = new AggReportBuilder((AggReport)report);
    LogBrowsingManager lbm = null;

    HashMap createdLogs = info.getCreatedLogs();

    for (int i = 0; i < builder.getCasesCount(); i++)
    {
      lbm = null;
      LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
      try
      {
        // Init failures are only printed; the builder's log id and filters are still read
        // afterwards.
        caseBuilder.init();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }

      String logId = caseBuilder.getLogId();
      String[] dataFilters = caseBuilder.getDataFilters();
      LogBrowsingManager reportLbm = (LogBrowsingManager)createdLogs.get(logId);
      if (reportLbm != null)
      {
        // The key's first argument marks the builder kind (1 for a case, 2 for a dimension) and
        // its last the match kind (1 for filters, 2 for columns).
        LbmWrapper[] logWrappers = getLbmWrapperByLbmAndFilters(reportLbm, dataFilters, info);
        if (logWrappers != null && logWrappers.length == 1)
        {
          CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(1, i, 1);
          buildersMap.put(caseBuilderWrapper, logWrappers);
        }
        else
        {
          return;
        }
      }
    }

    for (int i = 0; i < builder.getDimsCount(); i++)
    {
      LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);
      try
      {
        dimsCaseBuilder.init();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }

      String logId = dimsCaseBuilder.getLogId();
      String[] dataFilters = dimsCaseBuilder.getDataFilters();
      int[] contentCols = dimsCaseBuilder.getContentCols();
      LogBrowsingManager reportLbm = (LogBrowsingManager)createdLogs.get(logId);
      if (reportLbm != null)
      {
        LbmWrapper[] logWrappers = null;
        // With data filters a dimension builder is matched like a case; without them its content
        // columns are matched by type and name, and any non-null result, even an empty array, is
        // accepted.
        if (dataFilters != null)
        {
          logWrappers = getLbmWrapperByLbmAndFilters(reportLbm, dataFilters, info);
          if (logWrappers != null && logWrappers.length == 1)
          {
            CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(2, i, 1);
            buildersMap.put(caseBuilderWrapper, logWrappers);
          }
          else
          {
            return;
          }
        }
        else
        {
          logWrappers = getLbmWrapperByLbmAndCols(reportLbm, contentCols, info);
          if (logWrappers != null)
          {
            CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(2, i, 2);
            buildersMap.put(caseBuilderWrapper, logWrappers);
          }
          else
          {
            return;
          }
        }
      }
      else if (lbm == null)
      {
        continue;
      }
    }

    ReportsManager reportMgr = ReportsManager.getInstance();
    // The report is built only after every builder has passed the match checks above.
    Report rep = builder.buildReport();
    reportMgr.addNewReport(rep.getTemplateId(), rep, null);

    // Links the new report to the wizard's metadata under the "Report" object type.
    if (info != null)
    {
      MetaData metaData = info.getMetaData();
      if (metaData != null)
      {
        MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
        mdMgr.addXplgObjMetaData("Report", rep.getId(), metaData.getId(), true);
      }
    }

  }

  /**
   * Returns true when both arguments are non-null and false otherwise; the key loop does not
   * affect the result.
   */
  static boolean saveReport(Report report, HashMap buildersMap)
  {
    if (report != null && buildersMap != null)
    {
      String groupId = null;
      Iterator it = buildersMap.keySet().iterator();
      while (it.hasNext())
      {
        groupId = (String)it.next();

      }
      return true;
    }
    return false;
  }

  /**
   * Map key in createReport; builderIndex is the builder's position in the AggReportBuilder.
   * equals and hashCode are not overridden, so each instance is a distinct key.
   */
  static class CaseBuilderWrapper
  {
    int builderType;
    int builderIndex;
    int lbmWrapperType;

    CaseBuilderWrapper(int builderType, int builderIndex, int lbmWrapperType)
    {
      this.builderType = builderType;
      this.builderIndex = builderIndex;
      this.lbmWrapperType = lbmWrapperType;
    }
  }

  /**
   * Another created log paired with either its column indices (column match) or its matching
   * filter collection ids (filter match); groupId is set after construction from the wizard info.
   */
  static class LbmWrapper
  {
    LogBrowsingManager lbm;
    int[] cols = null;
    String[] dataFilters = null;
    String groupId = null;

    LbmWrapper(LogBrowsingManager lbm, int[] cols, String[] dataFilters)
    {
      this.lbm = lbm;
      this.cols = cols;
      this.dataFilters = dataFilters;
    }
  }

  /**
   * Finds the rep id of reportLbm, then each other created log under that rep id, and maps the
   * requested column indices of reportLbm onto that log's columns, taking the first column for
   * which MaskColumn.compareByTypeAndName holds. Returns null on null input, a missing rep id or
   * an empty log set.
   */
  private static LbmWrapper[] getLbmWrapperByLbmAndCols(LogBrowsingManager reportLbm, int[] cols, WizardInfo info)
  {
    if (reportLbm != null && cols != null && info != null)
    {
      String repId = info.getRepIdByLogId(reportLbm.getId());
      if (repId == null)
      {
        return null;
      }

      HashSet lbmIds = info.getLogIdsByRepId(repId);
      if (lbmIds == null || lbmIds.size() == 0)
      {
        return null;
      }

      List result = new LinkedList();
      RecordMask reportLbmRm = reportLbm.getRecordMask();
      MaskColumn reportLbmCol = null;

      LogBrowsingManager lbm = null;
      HashMap createdLogs = info.getCreatedLogs();
      for (Iterator it = lbmIds.iterator(); it.hasNext();)
      {
        String lbmId = (String)it.next();
        lbm = (LogBrowsingManager)createdLogs.get(lbmId);
        // The report log itself is excluded, as are ids absent from createdLogs.
        if (lbm != null && !lbm.getId().equals(reportLbm.getId()))
        {
          String groupId = info.getGroupIdByLbmId(lbm.getId());

          // logCols[i] holds the index in the other log of the report log's column cols[i]; e.g.
          // cols {3} whose column sits at index 0 there gives {0}.
          int[] logCols = new int[cols.length];

          for (int i = 0; i < cols.length; i++)
          {
            boolean colFound = false;

            reportLbmCol = reportLbmRm.getMaskColumn(cols[i]);

            if (reportLbmCol != null)
            {
              RecordMask rm = lbm.getRecordMask();
              for (int j = 0; j < rm.getCulomnsNumber(); j++)
              {

                if (MaskColumn.compareByTypeAndName(rm.getMaskColumn(j), reportLbmCol))
                {
                  colFound = true;
                  logCols[i] = j;
                  break;
                }
              }
              // Stops at the first report column without a counterpart; a wrapper is added after
              // each matched column, and these wrappers share one logCols array.
              if (colFound == false)
              {
                break;
              }
              LbmWrapper lbmWrapper = new LbmWrapper(lbm, logCols, null);
              lbmWrapper.groupId = groupId;

              result.add(lbmWrapper);
            }
          }
        }
      }
      return (LbmWrapper[])result.toArray(new LbmWrapper[result.size()]);
    }
    return null;
  }

  /**
   * Same search over other logs as getLbmWrapperByLbmAndCols, but for each requested filter
   * collection id of the report log it takes the first filter collection of the other log that
   * compares equal by column attributes.
   */
  private static LbmWrapper[] getLbmWrapperByLbmAndFilters(LogBrowsingManager reportLbm, String[] dataFilters,
      WizardInfo info)
  {
    if (reportLbm != null && dataFilters != null && info != null)
    {

      String repId = info.getRepIdByLogId(reportLbm.getId());
      if (repId == null)
      {
        return null;
      }

      HashSet lbmIds = info.getLogIdsByRepId(repId);
      if (lbmIds == null || lbmIds.size() == 0)
      {
        return null;
      }

      List result = new LinkedList();
      FilterCollection reportLbmFc = null;

      FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
      RecordMask reportLbmRm = reportLbm.getRecordMask();
      LogBrowsingManager lbm = null;

      HashMap createdLogs = info.getCreatedLogs();
      for (Iterator it = lbmIds.iterator(); it.hasNext();)
      {
        String lbmId = (String)it.next();
        lbm = (LogBrowsingManager)createdLogs.get(lbmId);
        if (lbm != null && !lbm.getId().equals(reportLbm.getId()))
        {
          String groupId = info.getGroupIdByLbmId(lbm.getId());
          // A log qualifies if at least one requested filter matches; unmatched filters are only
          // logged at debug level, so foundFcs can be shorter than dataFilters.
          boolean atLeastOneFcFound = false;
          List foundFcs = new LinkedList();
          for (int i = 0; i < dataFilters.length; i++)
          {

            // Ids unknown to the report log's filter manager are skipped without logging.
            reportLbmFc = reportLogfilterMgr.getFilterCollectionById(dataFilters[i]);
            if (reportLbmFc != null)
            {
              FilterManager fMgr = lbm.getFilterManager();
              RecordMask rm = lbm.getRecordMask();
              List fcs = fMgr.getFilterCollections();
              FilterCollection fc = null;
              boolean fcFound = false;
              for (int j = 0; j < fcs.size(); j++)
              {
                fc = (FilterCollection)fcs.get(j);
                if (fc != null)
                {
                  // Both record masks are passed, the other log's first and the report log's
                  // second, since each filter collection refers to columns of its own log.
                  boolean matched = fc.compareByColAttributes(reportLbmFc, rm, reportLbmRm);
                  if (matched)
                  {
                    fcFound = true;
                    atLeastOneFcFound = true;
                    foundFcs.add(fc.getId());
                    break;
                  }
                }
              }
              if (fcFound == false)
              {
                if (log.isDebugEnabled())
                {
                  log.debug("No filter collection was found for " + reportLbmFc.getName());
                }
              }
            }
          }

          if (atLeastOneFcFound)
          {
            // The wrapper carries the other log's own filter collection ids, not those of the
            // report log.
            String[] foundFcIds = (String[])foundFcs.toArray(new String[foundFcs.size()]);
            LbmWrapper lbmWrapper = new LbmWrapper(lbm, null, foundFcIds);
            lbmWrapper.groupId = groupId;

            result.add(lbmWrapper);
          }
        }
      }
      // May be empty when no log matched; createReport then sees a length other than one and
      // returns.
      return (LbmWrapper[])result.toArray(new LbmWrapper[result.size()]);
    }
    return null;
  }
}
