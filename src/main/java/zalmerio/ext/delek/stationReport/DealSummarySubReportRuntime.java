package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * Result of the deal summary report: one SummaryDealInfo per key, in insertion order, with a by
 * key lookup alongside.
 */
public class DealSummarySubReportRuntime extends SubReportRuntime
{
    protected HashMap infoMap = new HashMap();
    protected ArrayList infoList = new ArrayList();


    /**
     * Null infos are ignored. A repeated key appears twice in the list but the map keeps only the
     * latest.
     */
    public void addSummaryDealInfo(SummaryDealInfo info)
    {
        if(info == null) return;
        this.infoList.add(info);
        this.infoMap.put(info.getKey(), info);
    }

    public SummaryDealInfo[] getSummaryInfos()
    {
        return (SummaryDealInfo[])this.infoList.
            toArray(new SummaryDealInfo[infoList.size()]);
    }


    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        SummaryDealInfo[] summaries = getSummaryInfos();
        for(int i=0; i<summaries.length; i++)
        {
            Element elem = summaries[i].getConfiguration(doc);
            if(elem != null) e.appendChild(elem);
        }
        return e;
    }


    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        List list = XMLUtil.getChildsElementsByTagName(elem, SummaryDealInfo.SUMMARY_DEAL_INFO_TAG);
        if(list != null && list.size() > 0)
        {
            for(int i=0; i<list.size(); i++)
            {
                Element e = (Element)list.get(i);
                SummaryDealInfo info = new SummaryDealInfo();
                info.setConfiguration(e);
                addSummaryDealInfo(info);
            }
        }
    }

}
