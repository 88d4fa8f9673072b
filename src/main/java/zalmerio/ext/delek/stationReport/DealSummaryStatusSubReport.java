/*
 * Sub-report configuration holding an ordered list of key and aggregation-configuration pairs,
 * saved to and restored from XML. Each pair is stored as a SummaryAggregation element with a key
 * attribute and a nested AggregationConf. Reading accepts only elements that have both, and
 * addSummaryAggregation drops pairs whose configuration is null.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class DealSummaryStatusSubReport extends SubReport
{
    public static final String SUMMARY_AGGREGATION = "SummaryAggregation";

    public static final String KEY_ATT = "key";

    /**
     * Holds SummaryAggsInfo entries in insertion order; every entry has a non-null configuration.
     */
    protected ArrayList summaryAggregations = new ArrayList();

    public DealSummaryStatusSubReport()
    {
    }

    public DealSummaryStatusSubReport(Report report)
    {
        super(report);
    }

    public void addSummaryAggregation(String key, AggregationConf conf)
    {
        if(conf == null) return;

        SummaryAggsInfo info = new SummaryAggsInfo();
        info.key=key;
        info.conf=conf;
        summaryAggregations.add(info);
    }

    protected AggregationConfBuilder getAggregationConfBuilder(String className)
    {

        // Instantiates a builder by class name via ClassResourceManager; the cast throws if the
        // class is not an AggregationConfBuilder.
        return (AggregationConfBuilder) ClassResourceManager.createObject(className);

    }


    public void addSummaryAggregation(String key, Element e)
    {
        // The element is converted first, and if the conversion gives null, the other overload
        // drops the entry.
        addSummaryAggregation(key, AggregationConfBuilder.createAggregationConf(e));


    }


    public SummaryAggsInfo[] getSummaryAggsInfo()
    {
        // Returns a new array of the entries in insertion order.
        return (SummaryAggsInfo[])
            this.summaryAggregations.
            toArray(new SummaryAggsInfo[this.
                    summaryAggregations.size()]);
    }


    public Element getConfiguration(Document doc)
    {

        Element e = super.getConfiguration(doc);

        for (int i = 0; i < summaryAggregations.size(); i++)
        {
            SummaryAggsInfo info = (SummaryAggsInfo) summaryAggregations.get(i);
            Element elem = doc.createElement(SUMMARY_AGGREGATION);
            elem.setAttribute(KEY_ATT, info.key);

            Element confElem = AggregationConfBuilder.createAggregationConfElement(info.conf, doc);
            // A configuration that yields no element leaves an empty SummaryAggregation element,
            // which setConfiguration will skip.
            if(confElem != null) elem.appendChild(confElem);
            e.appendChild(elem);
        }

        return e;
    }


    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        List list = XMLUtil.getChildsElementsByTagName(elem, SUMMARY_AGGREGATION);

        // Entries read here are appended to those already held, and only the first AggregationConf
        // child of each element is used.
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Element e = (Element) list.get(i);
                String key = XMLUtil.getAttribute(e, KEY_ATT, null);
                Element confElem = XMLUtil.getFirstElementByTagName(e,"AggregationConf");
                AggregationConf conf = confElem == null ? null :AggregationConfBuilder.
                    createAggregationConf(confElem);

                // Elements missing the key attribute or a readable configuration are skipped.
                if (key != null && conf != null)
                {
                    addSummaryAggregation(key, conf);
                }
            }
        }


    }


    public class SummaryAggsInfo
    {
        String key;

        AggregationConf conf;

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public AggregationConf getConf()
        {
            return conf;
        }

        public void setConf(AggregationConf conf)
        {
            this.conf = conf;
        }
    }

}
