/*
 * Pairs an IP string with a count total and converts it to and from an IPResult element; IPsResult
 * builds one of these for each IPResult child it reads.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class IPResult
{
    public static final String IP_RESULT_TAG = "IPResult";
    public static final String TOTAL_ATT = "total";
    public static final String IP_ATT = "ip";
    
    protected String ip;
    protected long total;
    
    public String getIp()
    {
        return ip;
    }
    public void setIp(String ip)
    {
        this.ip = ip;
    }
    public long getTotal()
    {
        return total;
    }
    public void setTotal(long total)
    {
        this.total = total;
    }
    
    /**
     * A null element changes nothing; a missing total is read as 0 and a missing ip as the text
     * "(Empty)".
     */
    public void setConfiguration(Element elem)
    {
        if (elem==null) return;
        setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
        setIp(XMLUtil.getAttribute(elem, IP_ATT, "(Empty)"));
    }
    
    public Element getConfiguration(Document doc)
    {
        Element e = doc.createElement(IP_RESULT_TAG);
        e.setAttribute(TOTAL_ATT,String.valueOf(getTotal()));
        e.setAttribute(IP_ATT,getIp());
        return e;
    }

}
