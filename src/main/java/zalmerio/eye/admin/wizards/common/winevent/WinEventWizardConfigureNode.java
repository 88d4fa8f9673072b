/*
 * Wizard tree node for one Windows event log, driven by a WizardWinEventPatternInfo. Setting the
 * info also sets the node's display name and description and a repository id formed from
 * "winEvent" plus the log type. When current data is updated, the node first builds a log browser
 * from the info and stores it as its value, then runs the superclass update. updateModule attaches
 * that value to the selected parent module.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;

/**
 * This class represents a Windows event log node
 */

public class WinEventWizardConfigureNode extends WizardLogNode {

  protected WizardWinEventPatternInfo info;

  public WinEventWizardConfigureNode(WizardWinEventPatternInfo info) {
    setConfigurationInfo(info);
  }

  public void setConfigurationInfo(WizardWinEventPatternInfo info) {
    this.info = info;
    setLogInfo(info.getName(), info.getDescription(), null);
    updateRepositoryInfo(info, "winEvent" + info.getLogType());
  }

  /**
   * When repInfoId is null, the info's name becomes the id; a null info is ignored.
   */
  protected void updateRepositoryInfo(WizardWinEventPatternInfo info, String repInfoId) {
    if (info != null) {
      RepositoryInfo repInfo = new RepositoryInfo();

      if (repInfoId == null) {
        repInfoId = info.getName();
      }
      repInfo.setId(repInfoId);
      info.setRepInfo(repInfo);
    }
  }

  /**
   * The map is not used; this delegates to the no-argument update.
   */
  protected void updateCurrentData(HashMap map) throws Exception {
    updateCurrentData();
  }

  protected void updateCurrentData() throws Exception {
    // The log browser is built and set as this node's value before the superclass update runs.
    updateLogBrowser();
    super.updateCurrentData();
  }

  /**
   * Adds the node's log browser to the module of the first selected parent, only when that parent
   * is a module node. The module is looked up again by id from the site, and nothing happens if
   * the log browser or the module is null.
   */
  protected void updateModule() throws Exception {
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    LogBrowsingManager log = (LogBrowsingManager)getValue();
    WizardNode parentNode = getFirstSelectedParent();
    if(parentNode!=null && parentNode instanceof WizardModuleNode) {
      zalmerio.eye.Module modParent = (zalmerio.eye.Module) parentNode.getValue();
      if(modParent!=null){
        modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
      }
      if(log!=null && modParent!=null){
        admin.addLogBrowser(log,modParent);
      }
    }
  }

  /**
   * Configures an event-viewer builder from the info: name, default pattern and source types
   * derived from the log name, plus machine, log type and repository info, with indexing on.
   * Exceptions are printed and swallowed, leaving the node's previous value in place.
   */
  protected void updateLogBrowser() throws Exception {
    if (info != null) {
      try {
        WizardWinEventPatternInfo winEventInfo = info;
        WinEventLogBuilder builder = (WinEventLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("eventViewerLog");
        String dataPat = WinEventLogBuilder.createDefaultPatternByLogName(info.getName());
        String sourceTypes = WinEventAdminHelper.getLogTypes(info.getName());
        String sourceTypesGroup = WinEventAdminHelper.getLogTypesGroup(info.getName());

        builder.setName(info.getName());
        builder.setRecordPattern(dataPat);
        builder.setLogDescription(info.getDescription());
        builder.setSourceTypes(sourceTypes);
        builder.setSourceTypesGroup(sourceTypesGroup);
        String machineName=winEventInfo.getMachineName();
        if(machineName!=null){
          // "localhost" becomes an empty machine name; null is passed through unchanged.
          if(machineName.equals("localhost")){
            machineName="";
          }
        }
        builder.setMachineName(machineName);
        builder.setLogName(winEventInfo.getLogType());
        builder.setUseIndexing(true);
        builder.setLogType("");

        builder.setRepositoryInfo(info.getRepInfo());
        // Only a Windows authentication account is handed to the builder; other account types are
        // left out.
        if(wizardInfo != null && wizardInfo.getAccount() instanceof WinAuthenticationAccount) {
          builder.setAuthenticationAccount((WinAuthenticationAccount)wizardInfo.getAccount());
        }

        builder.updateBuilder();
        LogBrowsingManager lbm = builder.getLogBrowserManager();
        addToRepositoryMap(lbm);

        // Outside administration and with useRepository set, the browser is replaced by the result
        // of updateLbmFromRepository against the wizard's data repository.
        if(!wizardInfo.isInAdministration() && useRepository){
          DataRepository dataRep = wizardInfo.getDataRepository();
          lbm = updateLbmFromRepository(lbm,dataRep,false);
        }

        setValue(lbm);
        wizardInfo.addCreatedLog(lbm);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
