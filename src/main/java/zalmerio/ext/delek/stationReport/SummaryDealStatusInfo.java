package zalmerio.ext.delek.stationReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Number of deals and their summed amount for one key of the status report (the "total" key holds
 * the totals of all the others). Saved as a SummaryStatusInfo element.
 */
public class SummaryDealStatusInfo implements XmlCofingFile
{
    public static final String SUMMARY_STATUS_INFO_TAG = "SummaryStatusInfo";

    public static final String KEY_ATT = "key";
    public static final String COUNT_ATT = "count";
    public static final String SUM_ATT = "sum";

    String key;
    long count = 0;
    double sum = 0;

    public SummaryDealStatusInfo()
    {
    }

    protected String getTagName()
    {
        return SUMMARY_STATUS_INFO_TAG;
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(getTagName());
        if(key != null) elem.setAttribute(KEY_ATT, key);
        elem.setAttribute(COUNT_ATT, String.valueOf(count));
        elem.setAttribute(SUM_ATT, String.valueOf(sum));
        return elem;
    }

    public void setConfiguration(Element elem)
    {
        key = XMLUtil.getAttribute(elem, KEY_ATT, null);
        count = XMLUtil.getAttribute(elem, COUNT_ATT, 0L);
        sum = XMLUtil.getAttribute(elem, SUM_ATT, 0.0d);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public long getCount()
    {
        return count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public double getSum()
    {
        return sum;
    }

    public void setSum(double sum)
    {
        this.sum = sum;
    }
}
