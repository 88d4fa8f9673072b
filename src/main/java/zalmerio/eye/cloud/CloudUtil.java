package zalmerio.eye.cloud;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Cloud utilities
 */
public class CloudUtil {
  /**
   * Use to sort XplgNode array by node name
   */
  public static Comparator<XplgNode> xplgNodeNameComparator = new Comparator<XplgNode>() {
    @Override
    public int compare(XplgNode o1, XplgNode o2) {
      // Case-insensitive by lower-casing; a node with a null name throws NullPointerException.
      return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
    }
  };

  /**
   * Use to sort XplgNode array by name
   * @param array
   * @return
   */
  public static XplgNode[] sortArrayByName(XplgNode[] array) {
    if (array == null) {
      return null;
    }
    // Empty and single-element arrays are returned without sorting; sorting happens in place on
    // the given array.
    if (array.length < 2) {
      return array;
    }
    Arrays.sort(array, xplgNodeNameComparator);
    return array;
  }

  /**
   * Creates an URL to node by id
   * @param _id
   * @return
   */
  public static URL createUrl(String _id) {
    CloudMgr cmg = SiteManagment.getInstance().getCloudMgr();
    XplgNode node = cmg.getNodeById(_id);
    return createUrl(node);
  }

  /**
   * Creates a URL to specified node
   * @param node
   * @return
   */
  public static URL createUrl(XplgNode node) {
    // Used when the port is missing or not a number, e.g. port "abc" yields 30303.
    int port = 30303;
    if (node == null) {
      return null;
    }
    try {
      port = Integer.parseInt(node.getPort());
    } catch (Exception e) {
    }

    String context = node.getContext();
    String contextPath = "";
    // Context "app" and "/app" both give "/app/"; null or empty gives "/".
    if (context != null && context.length() > 0) {
      if (!context.startsWith("/")) {
        contextPath = "/";
      }

      contextPath += context;
    }
    contextPath += "/";
    return createUrl(node.getContype(), node.getHost(), port, contextPath);
  }

  /**
   * Creates an URL
   * @param protocol (like http)
   * @param host
   * @param port
   * @param context (like /mycontext/)
   * @return
   */
  public static URL createUrl(String protocol, String host, int port, String context) {
    try {
      String urlPath = "";
      if (context != null) {
        urlPath = context;
      }
      // Guarantees a trailing slash, so a null context becomes "/".
      if (!urlPath.endsWith("/")) {
        urlPath = urlPath + "/";
      }
      // Environment variables in the host are expanded before building the URL; any failure yields
      // null.
      host = ZalmerioUtil.replaceWithEnvVariables(host);
      return new URL(protocol, host, port, urlPath);
    } catch (Exception e) {
      // fail to create url
      return null;
    }
  }

  /**
   * Try to create URL with the specified parameters and if success attempt
   * connection to the specified URL
   * @param protocol
   * @param host
   * @param port
   * @param context
   * @return true on success
   */
  public static boolean checkConnection(String protocol, String host, int port, String context) {
    try {
      host = ZalmerioUtil.replaceWithEnvVariables(host);
      // The host is expanded here and again inside createUrl.
      return checkConnection(createUrl(protocol, host, port, context));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Try to establish a connection to the specified URL
   * 
   * @param urlStr
   * @return true if connection successes
   */
  public static boolean checkConnection(String urlStr) {
    try {
      urlStr = ZalmerioUtil.replaceWithEnvVariables(urlStr);
      URL url = new URL(urlStr);
      return checkConnection(url);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Try to establish a connection to the specified URL
   * 
   * @param url
   * @return true if connection successes
   */
  public static boolean checkConnection(URL url) {
    // Success means the input stream opened; nothing is read, and the stream is left open.
    try {
      URLConnection con = url.openConnection();
      con.getInputStream().available();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Get current server host and all addresses as Strings<br>
   * <b>first element will be host name, all the next elements will be addresses</b>
   * 
   * @return array of address as Strings or "localhost" on failure
   */
  public static String[] getCurrentNodeAddreses() {
    String[] addrStr = null;
    try {
      // Any lookup failure collapses the whole result to just "localhost".
      InetAddress[] addr = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      addrStr = new String[addr.length + 1];
      // Element 0 is the host name, so the array is one longer than the address list.
      addrStr[0] = InetAddress.getLocalHost().getHostName();
      for (int i = 0; i < addr.length; i++) {
        addrStr[i + 1] = addr[i].getHostAddress();
      }
    } catch (Exception e) {
      addrStr = new String[] { "localhost" };
    }

    return addrStr;
  }

  /**
   * Get IP address of current server
   * 
   * @return IP address or "localhost" on failure
   */
  public static String getCurrentNodeAddress() {
    String hostAddr = "localhost";
    String addrStr[] = getCurrentNodeAddreses();
    if (addrStr == null) {
      return hostAddr;
    }
    for (int i = 1; i < addrStr.length; i++) {
      if (addrStr[i].equals("localhost") || addrStr[i].equals("127.0.0.1")) {
        continue;
      }
      return addrStr[i];
    }
    return hostAddr;
  }

  /**
   * This method is performing hand-shake between two zalmeRio servers
   * 
   * @param node
   * @param context
   * @param currentHost
   * @param port
   * @return true if the remote node answered
   */
  public static boolean peformHandShake(XplgNode node, String context, String currentHost, int port) {
    try {
      StringBuffer buffer = new StringBuffer();
      buffer.append(node.getContype());
      buffer.append("://");
      buffer.append(ZalmerioUtil.replaceWithEnvVariables(node.getHost()));
      buffer.append(":");
      buffer.append(node.getPort());
      // A null or empty node context gives "/null/" or "//" in the path.
      buffer.append("/" + node.getContext() + "/cloud/cloudHandShakeAction.jsp?");

      // The current host is sent as both the name and the host parameter.
      String host = currentHost;
      buffer.append("name=" + host);
      buffer.append("&host=" + host);
      ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
      // A non-positive port falls back to this server's configured HTTP port.
      buffer.append("&port=" + (port > 0 ? port : sad.getHttpPort()));
      // A leading slash is stripped because the parameter is sent without one; a null context is
      // sent as "null".
      if (context != null && context.startsWith("/")) {
        context = context.substring(1);
      }
      buffer.append("&context=" + context);
      buffer.append("&conType=" + node.getContype());
      URL url = new URL(buffer.toString());
      URLConnection con = url.openConnection();
      // A reachable page counts as success whatever it returns.
      con.getInputStream().available();
      return true;
    } catch (Exception e) {
      return false;
    }

  }

  /**
   * Converts a remote ZalmeRio account to a transient, auto-login node
   * @param acc
   * @return the node, or null if the account has no host name
   */
  public static XplgNode convertRemoteNode(RemoteXplgAccount acc) {
    if (acc == null || acc.getHostName() == null || acc.getHostName().length() == 0) {
      return null;
    }
    XplgNode xplgNode = new XplgNode();
    xplgNode.setId(acc.getId());
    xplgNode.setName(acc.getAccountName());
    xplgNode.setHost(acc.getHostName());
    xplgNode.setPort(acc.getHttpPort());
    xplgNode.setUserName(acc.getUserName());
    xplgNode.setPassword(acc.getPwd());
    xplgNode.setContext(acc.getContext());
    xplgNode.setContype(acc.getConType());
    // Converted nodes always log in automatically and are transient; the password is copied from
    // the account.
    xplgNode.setAutoLogin(true);
    xplgNode.setTransient(true);
    xplgNode.setEnabled(acc.isEnabled());
    xplgNode.setCompressTraffic(acc.isCompressTraffic());
    return xplgNode;
  }
  
  /**
   * Just for test
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    String[] addresses = getCurrentNodeAddreses();
    for (int i = 0; i < addresses.length; i++) {
      System.out.println("addresses = " + addresses[i]);
    }

  }

}
