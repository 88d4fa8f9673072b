/*
 * Collects host names and builds wizard nodes from XML elements, cloning per-host log nodes when
 * there are several hosts. configure refreshes the host list before the parent configuration runs,
 * so nodes built afterwards see the current hosts. updateHosts takes the names of the
 * subdirectories of the root directory and sorts them. addNodeChild creates each node from its
 * element. A node of the per-host log type becomes one clone per host, tagged with that host and
 * with a shared merge name. Any other node is added once and its child elements are processed
 * recursively.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;

public class MorganStanleyWizardApplicationHelper extends WizardApplicationHelper
{
  protected List hosts;
  
  public boolean configure() throws WizardException
  { 
    updateHosts(); 
    return super.configure();
  }
  
  protected void  updateHosts() 
  {    
    // The list is rebuilt on every call. If root is null, or listFiles returns null because root
    // is not a readable directory, the list stays empty.
    hosts = new LinkedList();    
    if (root != null)
    {
      File[] dirs = root.listFiles();
      if (dirs != null)
      {
        for (int i = 0; i < dirs.length; i++) {
          if (dirs[i].isDirectory())
            hosts.add(dirs[i].getName());
        }
      }
    }
    // Zero or one host needs no sorting and stays a LinkedList. Otherwise the list is replaced by
    // the fixed-size list that Arrays.asList backs with the sorted array.
    if (hosts.size() > 1)
    {
      String[] hostsArr = (String[])hosts.toArray(new String[hosts.size()]);
      // Null entries go last and other entries use String.compareTo, which is case-sensitive. For
      // example, "Beta" sorts before "alpha" because uppercase letters come first.
      Arrays.sort(hostsArr, new Comparator() {
        public int compare(Object o1, Object o2)
        {
          if (o1 == o2) return 0;
          if (o1 == null) return 1;
          if (o2 == null) return -1;
          return ((String)o1).compareTo((String)o2);
        }});
      hosts = Arrays.asList(hostsArr);
    }
  }
  
  protected boolean addNodeChild(Element elem, 
      WizardNode parent, boolean createWizardImportNode)
  {    
    // The node class is named by the element's "class" attribute and is loaded through the
    // wizard's class loader.
    WizardNode node = (WizardNode)WizardUtil.createWizardBuilder(
          elem.getAttribute("class"), wizardInfo.getClassLoader());    
    node.setRootDirectory(root);
    node.setConfiguration(elem, wizardInfo);
    if (node != null)
    {   
      // Only with two or more hosts is the node cloned per host; otherwise it is added once, given
      // the single host if there is one.
      if (node.getType() != null && node.getType().equals(MorganStanleyWizardLogNode.MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE) && 
          hosts != null && hosts.size() > 1)
      {
        // one log node per host directory
        for (int i = 0; i < hosts.size(); i++)
        { 
          // The type check above matches because the log node's getType always returns this
          // constant, so the cast holds.
          MorganStanleyWizardLogNode msNode = (MorganStanleyWizardLogNode)node.clone();
          
          if (node.getValue() != null && node.getValue() instanceof LogBrowsingManager)
          {
            LogBrowsingManager lbm = (LogBrowsingManager)msNode.getValue();
            lbm.setID(null);
          }
          
          String host= (String)hosts.get(i);
          // For host "h1" and node name "Trades", the clone is named "h1 Trades". Its merge log
          // name stays "Trades", so the logs of all hosts are later grouped under one merged log.
          msNode.setName(host + " " + node.getName());
          msNode.setID(null);
          msNode.setMergeLogName(node.getName());
          msNode.setHost(host);
          parent.addChild(msNode);
        }
      }
      else 
      {
        // With exactly one host the node gets that host. With no hosts its host is left unset.
        if (node instanceof MorganStanleyWizardLogNode && hosts != null && hosts.size() == 1)
          ((MorganStanleyWizardLogNode)node).setHost((String)hosts.get(0));
        parent.addChild(node);
        node.setRootDirectory(root);
        node.setConfiguration(elem, wizardInfo);
        // Only this branch recurses into the element's children, so per-host clones get no child
        // nodes built here.
        addNodeChilds(elem, node, createWizardImportNode);  
      }
    }
    return true;
  }  
}
