/*
 * Polls each enabled node for its system and patch information page over HTTP and keeps two maps
 * keyed by node id: the table rows scraped from that page, and a connection state. The array
 * constructor fills both maps at once. With the no-argument constructor, the caller must set the
 * nodes and call updateStatusMap before the getters return anything but null. updateStatusMap
 * opens each page, hands the reader to parseUrl, which stores the rows, and then records whether
 * the fetch worked.
 */
package zalmerio.eye.admin.helpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;

public class EnterpriseStatusHelper
{
    private static Logger log = Logger.getLogger(EnterpriseStatusHelper.class);
    
    protected XplgNode[] xplgNodes;
    /**
     * Maps node id to a List of rows, each row a List of cell strings; only nodes whose page was
     * read and parsed without error get an entry.
     */
    protected HashMap xplgNodesToStatus;
    /**
     * Maps node id to "disable", "ok" or "error"; every node in the array gets an entry.
     */
    protected HashMap xplgNodesToConStatus;
    
    
    public EnterpriseStatusHelper()
    {        
    }
    
    public EnterpriseStatusHelper(XplgNode[] xplgNodes)
    {
        this();
        this.xplgNodes = xplgNodes;
        
        updateStatusMap();
    }
    
    public List getStatusForXplgNode(String nodeId)
    {
        return (List)this.xplgNodesToStatus.get(nodeId);
    }
    
    public String getConStatusForXplgNode(String nodeId)
    {
        return (String)this.xplgNodesToConStatus.get(nodeId);
    }
    
    public void updateStatusMap()
    {
        // Fresh maps on each call drop results from earlier passes; xplgNodes must already be set
        // or the loop fails on a null array.
        this.xplgNodesToStatus = new HashMap();
        this.xplgNodesToConStatus = new HashMap();
        
        for (int i = 0; i < xplgNodes.length; i++)
        {
            XplgNode node = xplgNodes[i];
            if (!node.isEnabled())
            {
                xplgNodesToConStatus.put(node.getId(), "disable");
            }
            else
            {            
                String name = node.getName();                
                String host = node.getHost();
                String port = node.getPort();
                String context = node.getContext();
                if (context == null)
                {
                    context = "";
                }
                else
                {
                    context = context + "/";
                }
                String urlStr = "http://" + host + ":" + port + "/" + context + "tools/patches/systemAndPatchInfo.jsp";
                
                BufferedReader br = null;
                
                try
                {
                    URL url = new URL(urlStr);
                    URLConnection urlConn = url.openConnection();
                    urlConn.setConnectTimeout(10000);
                    urlConn.setReadTimeout(30000);
                    br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));    
    
                    parseUrl(node.getId(), br);
                    
                    xplgNodesToConStatus.put(node.getId(), "ok");
                }
                catch(Exception e)
                {
                    // Any failure, from a bad URL to an error while parsing, marks only this node
                    // as error and the loop moves on; rows parsed before the failure are not
                    // stored.
                    log.error("Failed to get status for node " + name, e);
                    xplgNodesToConStatus.put(node.getId(), "error");
                }
                finally
                {
                    try
                    {
                        if (br != null)
                        {
                            br.close();
                        }
                    }
                    catch(Exception ee)
                    {
                        log.error("failed to close stream for node " + name, ee);
                    }
                }
            }
        }
    }
    
    /**
     * Collects nothing until a line containing Build directly follows a line containing Version;
     * from then on it gathers rows until the first line with </table>. A row runs from a line with
     * <tr> to one with </tr>, and its cells come from lines with <td that match lineFormat.
     */
    private void parseUrl(String xplgNodeId, BufferedReader br) throws Exception
    {
        String line;
        int lineNumber = 0;
        List lines = new LinkedList();
        List values = new LinkedList();
        int versionLine = -1;
        int buildLine = -1;
        boolean inResultTable = false;
        boolean inTr = false;
        
        // Captures text between two opening and two closing tags on one line, so
        // <td><b>5.2</b></td> yields 5.2; cell lines of any other shape add nothing.
        Pattern lineFormat = Pattern.compile("<[^<>]+><[^<>]+>([^<>]+)<[^<>]+><[^<>]+>");
        
        while ((line = br.readLine()) != null)
        {            
            if (line.indexOf("Version") != -1)
            {
                versionLine = lineNumber;
            }
            
            if (line.indexOf("Build") != -1)
            {
                buildLine = lineNumber;
            }
            
            lineNumber++;
            
            // lineNumber is bumped after both checks, so the indexes refer to the current line.
            // Once set, inResultTable never resets, and the Build line itself is then checked for
            // row markup.
            if ((versionLine + 1) == buildLine)
            {
                inResultTable = true;
            }
            
            if (!inResultTable)
            {
                continue;
            }
            
            if (line.indexOf("<tr>") != -1)
            {
                inTr = true;
                values = new LinkedList();
            }
            
            if (inTr && (line.indexOf("<td") != -1))
            {
                Matcher m = lineFormat.matcher(line);
                if (m.find())
                {
                    values.add(m.group(1));
                }
            }
            
            if (inTr && (line.indexOf("</tr>") != -1))
            {
                inTr = false;
                lines.add(values);
            }
            
            // Later tables on the page are ignored; if the header never appears, an empty list is
            // stored.
            if (inResultTable && (line.indexOf("</table>") != -1))
            {
                break;
            }
        }
        
        this.xplgNodesToStatus.put(xplgNodeId, lines);
    }
    
    public XplgNode[] getXplgNodes()
    {
        return xplgNodes;
    }

    public void setXplgNodes(XplgNode[] xplgNodes)
    {
        this.xplgNodes = xplgNodes;
    }

    public HashMap getXplgNodesToStatus()
    {
        return xplgNodesToStatus;
    }
    
    /**
     * Loads every node from the cloud manager, passes them through CloudUtil.sortArrayByName,
     * polls them, and prints the row map; System.exit ends the JVM even if other threads still
     * run.
     */
    public static void main(String[] args)
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        CloudMgr cmgr = mgmt.getCloudMgr();
        XplgNode[] list = cmgr.getAllXplgNodes();
        list = CloudUtil.sortArrayByName(list);
        EnterpriseStatusHelper helper = new EnterpriseStatusHelper(list);
        System.out.println(helper.getXplgNodesToStatus());
        
        System.exit(0);
    }

    public HashMap getXplgNodesToConStatus()
    {
        return xplgNodesToConStatus;
    }
}
