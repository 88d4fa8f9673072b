/*
 * Runtime store for SummaryDealStatusInfo results, kept both as an ordered list and as a map by
 * key, and written to or read from XML with each info supplying its own element.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class DealSummaryStatusSubReportRuntime extends SubReportRuntime
{
    protected HashMap infoMap = new HashMap();
    /**
     * Insertion order is kept, and the XML is written in that order. A repeated key adds a second
     * list entry, while the map keeps only the latest info for that key.
     */
    protected ArrayList infoList = new ArrayList();


    public void addSummaryDealInfo(SummaryDealStatusInfo info)
    {
        // Null infos are ignored.
        if(info == null) return;
        this.infoList.add(info);
        this.infoMap.put(info.getKey(), info);
    }

    public SummaryDealStatusInfo[] getSummaryInfos()
    {
        return (SummaryDealStatusInfo[])this.infoList.
            toArray(new SummaryDealStatusInfo[infoList.size()]);
    }


    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        SummaryDealStatusInfo[] summaries = getSummaryInfos();
        for(int i=0; i<summaries.length; i++)
        {
            Element elem = summaries[i].getConfiguration(doc);
            // Infos whose getConfiguration returns null are left out of the XML.
            if(elem != null) e.appendChild(elem);
        }
        return e;
    }


    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        List list = XMLUtil.getChildsElementsByTagName(elem, "SummaryStatusInfo");
        // Only SummaryStatusInfo children are read, and each is appended after any infos already
        // held.
        if(list != null && list.size() > 0)
        {
            for(int i=0; i<list.size(); i++)
            {
                Element e = (Element)list.get(i);
                SummaryDealStatusInfo info = new SummaryDealStatusInfo();
                info.setConfiguration(e);
                addSummaryDealInfo(info);
            }
        }
    }

}
