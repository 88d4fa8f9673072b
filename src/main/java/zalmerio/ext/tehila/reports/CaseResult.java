/*
 * Holds a count total plus a start and end time for one case, and converts it to and from a
 * CaseResult XML element. setConfiguration reads the same three attributes that getConfiguration
 * writes, so an element written by one instance can be read back into another.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CaseResult
{
    public static final String CASE_RESULT_TAG = "CaseResult";
    public static final String TOTAL_ATT = "total";
    public static final String START_TIME_ATT = "startTime";
    public static final String END_TIME_ATT = "endTime";
    
    protected long startTime;
    protected long endTime;
    protected long total;
    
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
    public long getTotal()
    {
        return total;
    }
    public void setTotal(long total)
    {
        this.total = total;
    }
    
    /**
     * A null element leaves every field unchanged. An attribute missing from the element is read
     * as 0, the default passed to XMLUtil.
     */
    public void setConfiguration(Element elem)
    {
        if (elem==null) return;
        setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
    }
    
    public Element getConfiguration(Document doc)
    {
        Element e = doc.createElement(CASE_RESULT_TAG);

        e.setAttribute(TOTAL_ATT,String.valueOf(getTotal()));
        e.setAttribute(START_TIME_ATT,String.valueOf(getStartTime()));
        e.setAttribute(END_TIME_ATT,String.valueOf(getEndTime()));
        return e;
    }

}
