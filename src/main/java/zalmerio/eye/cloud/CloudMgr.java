package zalmerio.eye.cloud;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;

/**
 * Gives access to the known ZalmeRio nodes, which are taken from the remote
 * ZalmeRio accounts of the {@link AddressBook}.
 */
public class CloudMgr implements XmlCofingFile {

  /**
   * Root element name written by getConfiguration; currently it carries no child data.
   */
  public static final String XPLG_CLOUD_TAG = "XplgCloud";

  /**
   * the node "cloud.xml" will be located in the "cloud" folder under the
   * <em>ZalmeRio conf</em> folder
   */
  public final String CLOUD_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/cloud/cloud.xml";

  public CloudMgr() {
  }

  @Override
  public Element getConfiguration(Document doc) {
    return doc.createElement(XPLG_CLOUD_TAG);
  }

  @Override
  public void setConfiguration(Element e) {

  }

  protected synchronized void checkForChanged() {
  }

  /**
   * Get node by id
   * @param id
   * @return the node, or null if there is no such account
   */
  public XplgNode getNodeById(String id) {
    if (id == null) {
      return null;
    }
    // The cast throws ClassCastException if the id belongs to an account that is not a
    // RemoteXplgAccount.
    RemoteXplgAccount acc = (RemoteXplgAccount) AddressBook.getInstance().getAccountById(id);
    if (acc != null) {
      return CloudUtil.convertRemoteNode(acc);
    }
    return null;
  }

  /**
   * Get array of all nodes
   * @return
   */
  public XplgNode[] getAllXplgNodes() {
    return getAllXplgNodes(null);
  }

  /**
   * Get array of all nodes based on user context
   * @param userContext
   * @return
   */
  public XplgNode[] getAllXplgNodes(UserContext userContext) {
    // A null user context is passed straight to the address book, which decides what unfiltered
    // means.
    List accList = AddressBook.getInstance().getAccountsByFilter(new RemoteXplgAccountFilter(),userContext);
    List list = new LinkedList();
    for (int i=0; i < accList.size(); i++) {
      RemoteXplgAccount acc = (RemoteXplgAccount) accList.get(i);
      XplgNode node = CloudUtil.convertRemoteNode(acc);
      // Accounts with no host name convert to null and are skipped.
      if (node != null) {
        list.add(node);
      }
    }
    return (XplgNode[]) list.toArray(new XplgNode[list.size()]);
  }

  /**
   * Use to find a remote xplg by its host and port
   * @param host
   * @param port
   * @return node id as String
   */
  public String findByHostAndPort(String host, String port) {
    if (host == null || port == null) {
      return null;
    }

    // Uses all nodes without user filtering; host and port compare case-insensitively and the
    // first match wins.
    XplgNode[] arr = getAllXplgNodes();
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].getHost().equalsIgnoreCase(host) && arr[i].getPort().equalsIgnoreCase(port)) {
        return arr[i].getId();
      }
    }
    return null;
  }

  public void addXplgNode(XplgNode node) {
  }

  public void removeXplgNode(String id) {
  }

  /**
   * Add XplgNode to metadata of the specified user
   * @param nodeId
   * @param userContext
   */
  public void addXplgNodeToMetaData(String nodeId, UserContext userContext) {
    // Null or empty ids and a missing user are ignored silently.
    if (nodeId == null || nodeId.length() == 0 || userContext == null) {
      return;
    }
    MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
    // The node is recorded under the metadata type "XplgNode"; removal below must use the same
    // type string.
    mdMgr.addXplgObjMetaData("XplgNode", nodeId, userContext, true, true);
  }

  /**
   * Remove XplgNode from metadata of the specified user
   * @param nodeId
   * @param userContext
   */
  public void removeXplgNodeFromMetaData(String nodeId, UserContext userContext) {
    if (nodeId == null || nodeId.length() == 0 || userContext == null) {
      return;
    }
    MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
    mdMgr.removeXplgObjectMetaData("XplgNode", nodeId, userContext, true);
  }

  public void saveCloudData() {
  }

  /**
   * <code>reloadCloud</code> reloads from the {@link #CLOUD_FILE} file
   */
  public void reloadCloud() {
    reloadCloud(new File(CLOUD_FILE));
  }

  /**
   * {@link #reloadCloud()}
   * @param source
   */
  public void reloadCloud(File source) {
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    CloudMgr mgr = new CloudMgr();
    mgr.reloadCloud();
  }

}
