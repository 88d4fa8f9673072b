/*
 * Collects ComputationInfo entries in two maps, one keyed by log id and one by host, and renders
 * them as a DOM tree, an HTML fragment or display-sorted lists of ids and hosts. Entries arrive
 * one at a time through the add methods, or as whole maps through the constructor and setters.
 * getLogIds orders logs by dashboard use, then by whether they hold data, then by name; getHosts
 * orders by host name alone. Either map may be null, and every rendering and listing method checks
 * the map it reads before using it.
 */
package zalmerio.support.computation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ComputationResultData implements SupportResultData
{
    public static final String LOGS_IDS_TAG = "logsIds";
    public static final String HOSTS_TAG = "hosts";

    private static final long serialVersionUID = 6934374374482438132L;
    
    /**
     * Keyed by ComputationInfo.getLogId. A second entry with the same id replaces the first.
     */
    HashMap logsData = new HashMap();
    /**
     * Keyed by ComputationInfo.getHost, with the same replace-on-duplicate rule.
     */
    HashMap hostsData = new HashMap();
    
    public ComputationResultData(){        
    }

    /**
     * Stores the given maps themselves, so later add calls also change the caller's maps. Either
     * map may be null.
     */
    public ComputationResultData(HashMap logsData, HashMap hostsData){
        this.logsData = logsData;
        this.hostsData = hostsData;
    }
    
    /**
     * A null info throws NullPointerException when its id is read. An info whose id is null is
     * stored under HashMap's null key.
     */
    public void addComputationInfo(ComputationInfo info){
        logsData.put(info.getLogId(), info);
    }
    
    public void addComputationHostInfo(ComputationInfo info){
        hostsData.put(info.getHost(), info);
    }

    /**
     * Returns null only when both maps are null. Child order follows HashMap iteration, not the
     * sorted order that getLogIds and getHosts produce.
     */
    public Element getAsXml(Document doc)
    {
        if (logsData == null && hostsData == null){
            return null;
        }
        
        Element elem = doc.createElement(LOGS_IDS_TAG);
        
        if (logsData != null)
        {
            Iterator it = logsData.keySet().iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                ComputationInfo info = (ComputationInfo) logsData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null){
                    elem.appendChild(e);
                }
            }
        }
        
        // The hosts element is nested inside the logs element, which is returned.
        Element hostsElem = doc.createElement(HOSTS_TAG);
        // Appended even when hostsData is null, so consumers always find exactly one hosts child,
        // possibly empty.
        elem.appendChild(hostsElem);
        
        if (hostsData != null)
        {
            Iterator it = hostsData.keySet().iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                ComputationInfo info = (ComputationInfo) hostsData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null){
                    hostsElem.appendChild(e);
                }
            }
        }
        
        return elem;
    }

    /**
     * Lists only the log map, through HashMap.toString, so each entry appears as
     * id=ComputationInfo.toString(). Hosts are left out.
     */
    public String toString()
    {
        if (logsData == null){
            return null;
        }
        
        return logsData.toString();
    }

    /**
     * Each section heading is appended before its first entry, so the buffer is never empty when
     * the length test runs and every entry gets a <br> before it. For two logs a and b the log
     * part reads Logs:<br>a<br>b. Entries appear in HashMap iteration order.
     */
    public String toHtml()
    {
        if (logsData == null && hostsData == null){
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        if (logsData != null)
        {
            sb.append("Logs:");        
            Iterator it = logsData.values().iterator();
            while (it.hasNext())
            {
                ComputationInfo info = (ComputationInfo) it.next();
                
                if (sb.length() > 0){
                    sb.append("<br>");
                }
                
                sb.append(info.toString());
            }
        }
        
        if (hostsData != null)
        {
            sb.append("Hosts:");        
            Iterator it = hostsData.values().iterator();
            while (it.hasNext())
            {
                ComputationInfo info = (ComputationInfo) it.next();
                
                if (sb.length() > 0){
                    sb.append("<br>");
                }
                
                sb.append(info.toString());
            }
        }
        
        return sb.toString();
    }

    public HashMap getLogsData()
    {
        return logsData;
    }

    public void setLogsData(HashMap logsData)
    {
        this.logsData = logsData;
    }

    /**
     * Returns null when logsData is null and an empty array when it is empty. The ids come from
     * each entry's getLogId, not from the map keys.
     */
    public String[] getLogIds()
    {
        if (logsData == null){
            return null;
        }
        
        List list = new LinkedList();
        Iterator it = logsData.keySet().iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            ComputationInfo info = (ComputationInfo) logsData.get(id);
            
            list.add(info);
        }
        
        // active first, then those with data, then by log name ignoring case
        Collections.sort(list, new Comparator()
                            {
                                // Example: A (dashboard, no data, name beta), B (dashboard, data,
                                // name Zeta) and C (not in dashboard, data, name alpha) sort as B,
                                // A, C. The dashboard flag decides first, then data beats no data,
                                // and the name only breaks the remaining ties.
                                public int compare(Object o1, Object o2)
                                {
                                    ComputationInfo info1 = (ComputationInfo) o1;
                                    ComputationInfo info2 = (ComputationInfo) o2;
                                    
                                    if (info1.isUseInDashboard() != info2.isUseInDashboard())
                                    {
                                        if (info1.isUseInDashboard()){
                                            return -1;
                                        }
                                        else{
                                            return 1;
                                        }
                                    }
                                    
                                    if (info1.hasData() != info2.hasData()){
                                        if (info1.hasData()){
                                            return -1;
                                        }
                                        else{
                                            return 1;
                                        }
                                    }
                                    
                                    // A null name sorts before any text, and the reference check
                                    // returns 0 when both names are null. Equal strings that are
                                    // distinct objects still reach compareTo, which returns 0.
                                    // Collections.sort is stable, so fully tied entries keep
                                    // HashMap iteration order.
                                    String name1 = (info1 != null) ? info1.getLogName() : null;
                                    String name2 = (info2 != null) ? info2.getLogName() : null;
                                    if (name1 == name2){
                                        return 0;
                                    }
                                    else if (name1 == null){
                                        return -1;
                                    }
                                    else if (name2 == null){
                                        return 1;
                                    }
                                    
                                    return name1.toLowerCase().compareTo(name2.toLowerCase());
                                }
                            });        
        
        // A second pass copies the ids out, so the array follows the sorted order of the entries.
        List result = new LinkedList();
        for (int i =0 ; i< list.size(); i++)
        {
            result.add(((ComputationInfo)list.get(i)).getLogId());
        }
        
        return (String[]) result.toArray(new String[result.size()]);
    }

    public HashMap getHostsData()
    {
        return hostsData;
    }

    public void setHostsData(HashMap hostsData)
    {
        this.hostsData = hostsData;
    }
    
    /**
     * Handles null and empty like getLogIds, but orders only by host name ignoring case, with null
     * hosts first. Hosts Beta, alpha and null come back as null, alpha, Beta.
     */
    public String[] getHosts()
    {
        if (hostsData == null){
            return null;
        }
        
        List list = new LinkedList();
        Iterator it = hostsData.keySet().iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            ComputationInfo info = (ComputationInfo) hostsData.get(id);
            
            list.add(info);
        }
        
        Collections.sort(list, new Comparator()
                            {
                                public int compare(Object o1, Object o2)
                                {
                                    ComputationInfo info1 = (ComputationInfo) o1;
                                    ComputationInfo info2 = (ComputationInfo) o2;
                                    
                                    String name1 = (info1 != null) ? info1.getHost(): null;
                                    String name2 = (info2 != null) ? info2.getHost(): null;
                                    if (name1 == name2){
                                        return 0;
                                    }
                                    else if (name1 == null){
                                        return -1;
                                    }
                                    else if (name2 == null){
                                        return 1;
                                    }
                                    
                                    return name1.toLowerCase().compareTo(name2.toLowerCase());
                                }
                            });        
        
        List result = new LinkedList();
        for (int i =0 ; i< list.size(); i++)
        {
            result.add(((ComputationInfo)list.get(i)).getHost());
        }
        
        return (String[]) result.toArray(new String[result.size()]);
    }
}
