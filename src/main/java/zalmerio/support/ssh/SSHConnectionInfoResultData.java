/*
 * Collects SSHConnectionInfo records in a map keyed by each record's id and renders them together
 * as one XML element or an HTML fragment.
 */
package zalmerio.support.ssh;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SSHConnectionInfoResultData implements SupportResultData {

    public final static String SSH_CONNECTIONS_DATA_TAG = "SSHConnections"; 
    
    protected HashMap sshConnectionsData;
    
    public SSHConnectionInfoResultData() {
        sshConnectionsData = new HashMap();
    }
    
    /**
     * The given map is stored, not copied. A null map makes getAsXml and toHtml return null and
     * toString return "".
     */
    public SSHConnectionInfoResultData(HashMap sshConnectionsData) {
        this.sshConnectionsData = sshConnectionsData;
    }
    
    /**
     * Null records are skipped; a record whose id is already present replaces the earlier one.
     */
    public void addSSHConnectionInfo(SSHConnectionInfo info) {
        if(info!=null) {
            this.sshConnectionsData.put(info.getId(), info);
        }
    }
    
    public Element getAsXml(Document doc) {
        if(sshConnectionsData==null)
            return null;
        Element elem = doc.createElement(SSH_CONNECTIONS_DATA_TAG);
        Iterator it = sshConnectionsData.keySet().iterator();
        while(it.hasNext()) {
            String id = (String)it.next();
            SSHConnectionInfo info = (SSHConnectionInfo)sshConnectionsData.get(id);
            Element e = info.getAsXml(doc);
            if(e!=null)
                elem.appendChild(e);
        }
        return elem;
    }
    
    @Override
    public String toString() {
        if(sshConnectionsData==null)
            return "";
        return sshConnectionsData.toString();
    }

    public String toHtml() {
        if(sshConnectionsData==null)
            return null;
        StringBuffer sb = new StringBuffer();
        sb.append("SSH Connection:");
        Iterator it = sshConnectionsData.values().iterator();
        while(it.hasNext()) {
            SSHConnectionInfo info = (SSHConnectionInfo)it.next();
            // The buffer always holds the heading, so every record is preceded by "<br>", e.g.
            // "SSH Connection:<br>a<br>b". Order follows HashMap iteration and is unspecified.
            if(sb.length()>0)
                sb.append("<br>");
            sb.append(info.toString());
        }
        return sb.toString();
    }

}
