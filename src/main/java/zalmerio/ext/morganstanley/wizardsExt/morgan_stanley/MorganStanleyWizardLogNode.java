/*
 * Turns a configured log browser into a per-host log when the wizard updates node data. The host
 * is set from outside. updateCurrentData first clones the log's XML configuration with [HOST]
 * replaced by the host. If that yields no log, it rebuilds the log through a simple builder with
 * hostPattern replaced in the record pattern. Either way the host is appended to the log directory
 * and prefixed to the name. The log is then added under the first selected parent when that parent
 * is a module, and it is recorded under mergeLogName when a map is given.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class MorganStanleyWizardLogNode extends WizardLogNode
{
  public static final String MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE = 
    "MorganStanleyWizardLog";
  public static final String HOST_PATTERN_ATT = "hostPattern"; 
  
  protected String hostPattern = null;
  protected String host;
  protected String mergeLogName = null;
  
  /**
   * Passing null means the log is added but not recorded for merging.
   */
  protected void updateCurrentData() throws Exception
  {
    updateCurrentData(null);
  }
  
  protected void updateCurrentData(HashMap map) throws Exception
  {
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    LogBrowsingManager log = (LogBrowsingManager)getValue();
    LogBrowsingManager tmpLog = null;
    //Clone
    Document doc = XMLUtil.buildXml();
    // The configuration is serialized to text, every "[HOST]" is replaced by the host, and the
    // text is parsed back into a new log browser.
    Element e = log.getConfiguration(doc);
    if (e != null)
    {
      String str = XMLUtil.getXml(e, true);
      str = ZalmerioUtil.replaceAll(str, "[HOST]", host);
      e = XMLUtil.parseString(str);
      if (e != null)
        tmpLog = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(e);
    }
    SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
    // tmpLog is null when the log has no configuration or the edited XML does not parse. The
    // builder branch then applies instead.
    if(tmpLog != null)
    {
      log = tmpLog;
      String logDir = LogAdminHelper.getLogDirectory(log);
      if(logDir != null)
      {
        // The joining separator follows the existing path. "C:\logs" becomes "C:\logs\h1", "/logs"
        // becomes "/logs/h1", and "/logs/" becomes "/logs/h1".
        if(logDir.indexOf("\\") != -1)
        {
          if(!logDir.endsWith("\\"))
            logDir = logDir + "\\" + host;
          else
            logDir = logDir + host;
        }
        else if(!logDir.endsWith("/"))
        {
          logDir = logDir + "/" + host;
        }
        else
        {
          logDir = logDir + host;
        }
      }
      LogAdminHelper.setLogDirectory(log, logDir);
      log.setName(host + " " + log.getName());
      // The builder name is built from the name already prefixed on the line above, for example
      // "h1 h1 Trades". In this branch the builder only supplies the new ID.
      builder.setName(host + " " + log.getName());
      log.setID(builder.generateID());
    }
    else
    { 
      builder.setLogBrowserManager(log);    
      builder.updateFromLogBrowserManager();
      builder.setName(host + " " + log.getName());
      String pattern = LogAdminHelper.getZalmerioPattern(log);
      // hostPattern comes from the element's hostPattern attribute and is replaced by the host in
      // the record pattern.
      pattern = ZalmerioUtil.replaceAll(pattern, hostPattern, host);
      builder.setRecordPattern(pattern);
      String logDir = LogAdminHelper.getLogDirectory(log);
      if(logDir != null)
      {
        if(logDir.indexOf("\\") != -1)
        {
          if(!logDir.endsWith("\\"))
            logDir = logDir + "\\" + host;
          else
            logDir = logDir + host;
        }
        else if(!logDir.endsWith("/"))
        {
          logDir = logDir + "/" + host;
        }
        else
        {
          logDir = logDir + host;
        }
      }
      builder.setLogsDirectory(logDir);
      builder.updateBuilder();
      // The log handed on from here is the one the builder produces, not the original.
      log = builder.getLogBrowserManager();
    }
    // A log is added and recorded only when the first selected parent is a module node.
    WizardNode parentNode = getFirstSelectedParent();
    if (parentNode != null && parentNode instanceof WizardModuleNode)
    {
      zalmerio.eye.Module modParent = (zalmerio.eye.Module)parentNode.getValue();
      // The module is replaced by the instance site management returns for its ID. If that lookup
      // gives null, nothing is added.
      if (modParent != null) modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
      if (log != null && modParent != null) 
      {
        admin.addLogBrowser(log, modParent);      
        if(map != null)
        {
          // Each merge name's group map is created when its first log arrives. Logs are keyed by
          // ID, so a repeated ID replaces the earlier entry.
          HashMap logs = (HashMap)map.get(mergeLogName);
          if(logs == null)
          {
            logs = new HashMap();
            map.put(mergeLogName, logs);
          }
          logs.put(log.getId(), log);        
        }
      }
    }
  }
  
  protected void setCurrentConfiguration(Element elem)
  {
    super.setCurrentConfiguration(elem);
    LogBrowsingManager log = null;
    if (getValue() instanceof LogBrowsingManager)
    {
      log = (LogBrowsingManager)getValue();
      // The configured log loses its ID when the node is configured.
      log.setID(null);
    }
    hostPattern = XMLUtil.getAttribute(elem, HOST_PATTERN_ATT, null);    
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }
  
  /**
   * The application helper compares against this constant to decide whether to clone the node once
   * per host.
   */
  public String getType()
  {
    return MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE;
  }

  public String getHostPattern()
  {
    return hostPattern;
  }

  public void setHostPattern(String hostPattern)
  {
    this.hostPattern = hostPattern;
  }

  public String getMergeLogName()
  {
    return mergeLogName;
  }

  public void setMergeLogName(String mergeLogName)
  {
    this.mergeLogName = mergeLogName;
  }  
}
