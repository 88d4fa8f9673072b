/*
 * Report task that, for each configured key, runs up to two transaction aggregations, one for
 * products and one for fuel, and stores their counts and sums as a SummaryDealInfo in the
 * sub-report runtime. Entries are registered through addSummaryAggregation, either directly or
 * from XML in setConfiguration, and getConfiguration writes them back in the same shape. run walks
 * the entries in order and calls createSummaryDealInfo, which calls getStatusResult once for each
 * configuration. The manager of the aggregation in progress is kept in mgr and is cleared when run
 * ends.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.RoutineAggregationConf;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class DealSummaryReportTask extends ReportTask
{

    public static final String SUMMARY_AGGREGATION = "SummaryAggregation";

    public static final String KEY_ATT = "key";

    /**
     * Holds SummaryAggsInfo objects in insertion order; each has a key and at least one non-null
     * configuration.
     */
    protected ArrayList summaryAggregations = new ArrayList();
    protected TransactionAggregationManager mgr;

    public void run(JobStatus jobStatus)
    {
        // The sub-report runtime must be a DealSummarySubReportRuntime, or the cast throws.
        DealSummarySubReportRuntime runtime = (DealSummarySubReportRuntime)getSubReportRuntime();

        SummaryDealInfo[] statuses = new SummaryDealInfo[this.summaryAggregations.size()];

        // Cancellation is checked before each entry, so an aggregation that is already running
        // finishes, but the slots after it stay null.
        for(int i=0; !this.isCanceled && i<this.summaryAggregations.size(); i++)
        {
            SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
            statuses[i] = createSummaryDealInfo(info);
        }

        // On cancellation nothing is added to the runtime, not even the entries already computed;
        // otherwise the entries are added in configuration order.
        if(!this.isCanceled)
        {
            for(int i=0; i<statuses.length; i++)
            {
                if(statuses[i] != null) runtime.addSummaryDealInfo(statuses[i]);
            }
        }
        mgr = null;
    }

    protected SummaryDealInfo createSummaryDealInfo(SummaryAggsInfo aggInfo)
    {
        SummaryDealInfo result = new SummaryDealInfo();
        result.setKey(aggInfo.getKey());

        StatusResult resultProduct = getStatusResult(aggInfo.confProduct);
        result.setCountProduct(resultProduct.count);
        result.setSumProduct(resultProduct.sum);

        StatusResult resultFuel = getStatusResult(aggInfo.confFuel);
        result.setCountFuel(resultFuel.count);
        result.setSumFuel(resultFuel.sum);

        // Only the counts are combined; the two sums stay separate. For example, product count 4
        // with sum 120.5 and fuel count 6 with sum 300 give count 10, sumProduct 120.5 and sumFuel
        // 300.
        result.setCount(resultProduct.count+resultFuel.count);
        return result;
    }

    protected StatusResult getStatusResult(AggregationConf conf)
    {
        StatusResult result = new StatusResult();

        // A missing configuration, such as the product side of an entry that has only fuel,
        // contributes a count and sum of zero.
        if(conf == null) return result;

        // Each call replaces mgr with a new manager, and aggregate runs before any result is read.
        this.mgr = new TransactionAggregationManager(conf) ;
        mgr.aggregate();

        TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
        TimeFrameAggregatorResult timeFrameResult =
            timeFramesResults == null ? null : timeFramesResults.getAllTimeFrameResult();
        // The configuration must be a TransactionAggregationConf. The cast happens before any
        // result is checked, so another type throws even when the aggregation returned nothing.
        TransactionAggregationConf tranConf = (TransactionAggregationConf)conf;


        if(timeFrameResult != null)
        {
            FilterAggregationResult filterResult = mgr.getRoutineDataResult(timeFrameResult);
            if(filterResult != null)
            {
                // Results are read along a fixed chain: the all-time-frame result, its routine
                // data, filter result "0", the NUMBER_AGGREGATOR column result, and finally the
                // column named by the first numeric index of the first routine configuration. A
                // null at the frame, filter or data step leaves count and sum at zero.
                AggregationResultData data = filterResult.getResultData(String.valueOf(0));
                if(data != null)//run on the data of the predefined routine
                {
                    RoutineAggregationConf dataConf = tranConf.getRoutinesDataConf()[0];

                    ColumnAggregationResult colResult =
                        (ColumnAggregationResult)data.getResultParameter("NUMBER_AGGREGATOR");

                    AggregationResultData d =
                        colResult.getResultData(String.valueOf(dataConf.getNumericIndexToAgg()[0]));
                    // Absent total parameters default to zero rather than failing, and the sum
                    // parameter is read as a Double.
                    long total = d.getResultParameter("TOTAL_COUNT_LONG") == null ? 0 :
                                 ((Long)d.getResultParameter("TOTAL_COUNT_LONG")).longValue();

                    double sum = d.getResultParameter("TOTAL_SUM_LONG") == null ? 0 :
                                 ((Double)d.getResultParameter("TOTAL_SUM_LONG")).
                                 doubleValue();

                    result.count = total;

                    result.sum = sum;
                }
            }
        }

        return result;
    }

    public void addSummaryAggregation(String key, AggregationConf confProduct, AggregationConf confFuel)
    {
        // An entry with neither configuration is dropped silently. An entry with one null side is
        // kept, and that side later yields zeros.
        if(confProduct == null && confFuel == null) return;

        SummaryAggsInfo info = new SummaryAggsInfo();
        info.key=key;
        info.confProduct=confProduct;
        info.confFuel=confFuel;
        summaryAggregations.add(info);
    }

    protected AggregationConfBuilder getAggregationConfBuilder(String className)
    {
        // Instantiates a builder from the given class name through ClassResourceManager; the
        // result must be an AggregationConfBuilder, or the cast throws.
        return (AggregationConfBuilder) ClassResourceManager.createObject(className);

    }


    public void addSummaryAggregation(String key, Element eProduct, Element eFuel)
    {
        // Both elements are turned into configurations first, and only then does the other
        // overload's null check apply.
        addSummaryAggregation(key, AggregationConfBuilder.createAggregationConf(eProduct),
                               AggregationConfBuilder.createAggregationConf(eFuel));
    }


    public SummaryAggsInfo[] getSummaryAggsInfo()
    {
        // Returns a new array of the current entries in insertion order.
        return (SummaryAggsInfo[])
            this.summaryAggregations.
            toArray(new SummaryAggsInfo[this.
                    summaryAggregations.size()]);
    }


    public Element getConfiguration(Document doc)
    {

        Element e = super.getConfiguration(doc);

        // Each entry becomes a SummaryAggregation element carrying its key. Its configurations are
        // nested as children tagged key="Product" or key="Fuel", and a side whose element comes
        // back null is left out.
        for (int i = 0; i < summaryAggregations.size(); i++)
        {
            SummaryAggsInfo info = (SummaryAggsInfo) summaryAggregations.get(i);
            Element elem = doc.createElement(SUMMARY_AGGREGATION);
            elem.setAttribute(KEY_ATT, info.key);

            Element confElem = AggregationConfBuilder.createAggregationConfElement(info.confProduct, doc);
            if(confElem != null)
            {
                confElem.setAttribute(KEY_ATT, "Product");
                elem.appendChild(confElem);
            }

            confElem = AggregationConfBuilder.createAggregationConfElement(info.confFuel, doc);
            if(confElem != null)
            {
                confElem.setAttribute(KEY_ATT, "Fuel");
                elem.appendChild(confElem);
            }


            e.appendChild(elem);
        }

        return e;
    }


    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        // Entries read here are appended to any already held; the list is not cleared first.
        List list = XMLUtil.getChildsElementsByTagName(elem, SUMMARY_AGGREGATION);

        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Element e = (Element) list.get(i);
                String key = XMLUtil.getAttribute(e, KEY_ATT, null);
                List conElements = XMLUtil.getChildsElementsByTagName(e, "AggregationConf");

                AggregationConf confProduct = null;
                AggregationConf confFuel = null;

                for(int j=0; j<conElements.size(); j++)
                {
                    Element confElem = (Element)conElements.get(j);
                    AggregationConf conf = confElem == null ? null : AggregationConfBuilder.
                        createAggregationConf(confElem);

                    if(conf != null)
                    {
                        String confKey = XMLUtil.getAttribute(confElem, KEY_ATT, null);
                        if(confKey != null)
                        {
                            // Child keys match case-insensitively. If two children share a key,
                            // the later one wins; children with any other key, or with none, are
                            // ignored.
                            if(confKey.equalsIgnoreCase("Product"))
                            {
                                confProduct = conf;
                            }
                            else if(confKey.equalsIgnoreCase("Fuel"))
                            {
                                confFuel = conf;
                            }
                        }
                    }
                }

                // An element without a key, or without a usable Product or Fuel child, is skipped.
                if (key != null && (confProduct != null || confFuel != null))
                {
                    addSummaryAggregation(key, confProduct, confFuel);
                }
            }
        }


    }


    /**
     * Per-key pair of aggregation configurations; when added through addSummaryAggregation, either
     * one may be null but not both.
     */
    public class SummaryAggsInfo
    {
        String key;
        AggregationConf confProduct;
        AggregationConf confFuel;

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public AggregationConf getConfFuel()
        {
            return confFuel;
        }

        public void setConfFuel(AggregationConf confFuel)
        {
            this.confFuel = confFuel;
        }

        public AggregationConf getConfProduct()
        {
            return confProduct;
        }

        public void setConfProduct(AggregationConf confProduct)
        {
            this.confProduct = confProduct;
        }
    }

    /**
     * Count and sum start at zero, which is what getStatusResult returns when nothing is found.
     */
    class StatusResult
    {
        long count;
        double sum;
    }
}
