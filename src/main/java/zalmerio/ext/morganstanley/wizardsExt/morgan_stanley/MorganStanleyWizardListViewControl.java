/*
 * Runs the wizard's next step: it builds the logs of the selected nodes and then a merged log
 * browser for each group. doNext creates a fresh createdLogs map and passes it to updateNodeData.
 * The nodes fill it with merge log name mapped to a map of log ID to log. Each non-null group then
 * goes to addMergeLogs. addMergeLogs builds a merged browser over those log IDs and registers it
 * under the parent module of the first ID.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MorganStanleyWizardListViewControl extends WizardListViewControl  
{
  private static Logger log = Logger.getLogger(MorganStanleyWizardListViewControl.class);
  /**
   * Maps a merge log name to a HashMap from log ID to log. It is recreated on each doNext.
   */
  HashMap createdLogs; 
  
  public boolean doNext()
  { 
    createdLogs = new HashMap();
    clearErrorModel();
    try
    {
      WizardNode node = getData();
      createMetaData();
      node.updateNodeData(createdLogs);
    }
    catch(Throwable e)
    {
      // Any Throwable aborts the step. The message goes to the error model, false is returned, and
      // no merged logs are built.
      errorModel.addError("Wizard encountered building logs problems:");
      errorModel.addError(e.getMessage()); 
      log.error("Failed to create hosts", e);
      return false;
    }
    Iterator it = createdLogs.keySet().iterator();
    while(it.hasNext())
    {
      String mergeLogName = (String)it.next();
      HashMap logsToMerge = (HashMap)createdLogs.get(mergeLogName);
      if(logsToMerge != null)
      { 
        // A group named "Trades" yields a merged log named "MergeTradesAll".
        addMergeLogs("Merge" + mergeLogName + "All", logsToMerge); 
      }
    }
    return true;
  }
  
  protected void addMergeLogs(String mergeLogName, HashMap logsToMerge)
  {
    MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();    
    builder.setName(mergeLogName);
    // The IDs come in HashMap key order, so which log counts as "first" for the parent lookup is
    // not fixed.
    String[] logIds = (String[])logsToMerge.keySet().toArray(new String[logsToMerge.size()]);
    zalmerio.eye.Module parent = null;
    try
    {
      // A failed lookup, including an empty ID array, is only logged. The browser is still built,
      // but it is not registered at the end.
      parent = SiteManagment.getInstance().getParentModule(logIds[0]);
    }
    catch(Exception e)
    {
      log.error("Failed to get parent module", e);
    }
    builder.setTimeZoneId("default");
    builder.setLogsToMergeIds(logIds);
    try
    {
      builder.updateBuilder();
      MergedLogBrowserManager lbm = builder.getMergeLogBrowser();
      BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
      lbm.setRecordMask(info.getRecordMask());
      MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(lbm);
      // Copies every descriptor of the automatically derived indexing into the merged browser's
      // own indexing.
      int size = info.getMergeIndexing().getDescriptorCount();
      MergeDescriptor[] mds = new MergeDescriptor[size];
      for (int i = 0; i < mds.length; i++)
        mds[i] = info.getMergeIndexing().getDescriptorAt(i);
      indexing.setDescriptors(mds);     

      MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());   
      lbm.setCustomizationManager(mcm);    
      String[] mc = new String[]{"#eeeeee"};
      // number is the smaller of the color count and the log count, so with one color at most the
      // first log ID is colored.
      int number = mc.length <= logIds.length ? mc.length : logIds.length;
      for (int i = 0; i < number; i++)
        mcm.setLogColor(logIds[i], mc[i]);
      
      lbm.updateLegend();

      // Registration needs the parent found earlier. Without it the built browser is discarded.
      if (parent != null && lbm != null)      
        SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);      
    }
    catch(Exception e)
    {
      // Build failures are logged and swallowed, so doNext still returns true.
      log.error("Failed to update buider", e);
    }
  }
}
