/*
 * Holds a time window and an array of per-IP results, and maps them to an IPsResult element whose
 * IPResult children carry the per-IP data. setConfiguration reads the window attributes and then
 * rebuilds the array from the children in document order. getConfiguration writes the window and
 * appends each child in array order, so the two round-trip.
 */
package zalmerio.ext.tehila.reports;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class IPsResult
{
    public static final String IPS_RESULT_TAG = "IPsResult";
    public static final String START_TIME_ATT = "startTime";
    public static final String END_TIME_ATT = "endTime";
    
    protected long startTime;
    protected long endTime;
    protected IPResult[] ipsResults;
    
    public long getEndTime()
    {
        return endTime;
    }
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    public long getStartTime()
    {
        return startTime;
    }
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public void setConfiguration(Element elem)
    {
        if (elem==null) return;
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
        
        // The array is replaced, not merged: an element with no IPResult children yields an empty
        // array, while a null element returns early and keeps the old array.
        List list = XMLUtil.getChildsElementsByTagName(elem,IPResult.IP_RESULT_TAG);
        ipsResults = new IPResult[list.size()];
        for (int i=0;i<list.size();i++)
        {
            Element element = (Element)list.get(i);
            ipsResults[i] = new IPResult();
            ipsResults[i].setConfiguration(element);
        }
        
    }
    
    public Element getConfiguration(Document doc)
    {
        Element e = doc.createElement(IPS_RESULT_TAG);

        e.setAttribute(START_TIME_ATT,String.valueOf(getStartTime()));
        e.setAttribute(END_TIME_ATT,String.valueOf(getEndTime()));
        // A null array, as before any setConfiguration or setIpsResults call, gives an element
        // with no children.
        if (ipsResults!=null)
        {
            for (int i=0;i<ipsResults.length;i++)
            {
                e.appendChild(ipsResults[i].getConfiguration(doc));
            }
        }
        return e;
    }
    public IPResult[] getIpsResults()
    {
        return ipsResults;
    }
    public void setIpsResults(IPResult[] ipsResults)
    {
        this.ipsResults = ipsResults;
    }
}
