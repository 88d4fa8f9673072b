/*
 * Report task that runs one transaction aggregation per configured key, scales its sum by the
 * entry's factor, and stores the count and sum as a SummaryDealStatusInfo in a
 * DealSummaryStatusSubReportRuntime. run adds a synthetic "total" entry first and then each key in
 * configuration order. It sets the runtime status to 2 when a key named NotValid has a positive
 * count, and to 1 otherwise. Entries come from addSummaryAggregation or setConfiguration, and the
 * manager of the running aggregation is kept in mgr so that stop can halt it.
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

public class DealSummaryStatusReportTask extends ReportTask
{
    public static final String SUMMARY_AGGREGATION = "SummaryAggregation";

    public static final String KEY_ATT = "key";
    public static final String PRODUCT_ATT = "product";

    /**
     * Holds SummaryAggsInfo entries in insertion order, each with a non-null configuration.
     */
    protected ArrayList summaryAggregations = new ArrayList();
    protected TransactionAggregationManager mgr;

    public void run(JobStatus jobStatus)
    {

        DealSummaryStatusSubReportRuntime runtime =
            (DealSummaryStatusSubReportRuntime)getSubReportRuntime();

        // The total adds up the counts and the already scaled sums of all finished entries. For
        // example, Valid with count 7 and sum 500 plus NotValid with count 3 and sum 40 give a
        // total count of 10 and a sum of 540.
        SummaryDealStatusInfo totalInfo = new SummaryDealStatusInfo();
        totalInfo.setKey("total");

        SummaryDealStatusInfo[] statuses = new SummaryDealStatusInfo[summaryAggregations.size()];

        for(int i=0; !this.isCanceled && i<this.summaryAggregations.size(); i++)
        {
            SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
            statuses[i] = createSummaryDealStatusInfo(info);
            if(statuses[i] != null)
            {
                totalInfo.count += statuses[i].count;
                totalInfo.sum += statuses[i].sum;
            }
        }

        // 1 = ready, 2 = invalid deals found
        int status = 1;
        // The total is added ahead of the per-key entries, which puts it first among them in the
        // runtime list, the position the pie chart helper skips. On cancellation nothing is added
        // and the status stays 1.
        if(!this.isCanceled)
        {
            runtime.addSummaryDealInfo(totalInfo);

            for(int i=0; i<statuses.length; i++)
            {
                if(statuses[i] != null)
                {
                    runtime.addSummaryDealInfo(statuses[i]);
                    // The key match is case-insensitive, and a NotValid entry with count zero
                    // keeps the status at 1.
                    if(statuses[i].key.equalsIgnoreCase("NotValid") && statuses[i].count > 0) status = 2;
                }
            }
        }

        // The status is set even after cancellation.
        runtime.setStatus(status);
        mgr = null;
    }

    protected SummaryDealStatusInfo createSummaryDealStatusInfo(SummaryAggsInfo aggInfo)
    {
        SummaryDealStatusInfo result = new SummaryDealStatusInfo();
        result.setKey(aggInfo.getKey());

        // Each call replaces mgr with a new manager, and that manager is what stop halts while the
        // aggregation runs.
        this.mgr = new TransactionAggregationManager(aggInfo.conf) ;
        mgr.aggregate();

        TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
        TimeFrameAggregatorResult timeFrameResult =
            timeFramesResults == null ? null : timeFramesResults.getAllTimeFrameResult();
        // The configuration must be a TransactionAggregationConf, and the cast is made before any
        // result is checked.
        TransactionAggregationConf tranConf = (TransactionAggregationConf)aggInfo.conf;


        if(timeFrameResult != null)
        {
            FilterAggregationResult filterResult = mgr.getRoutineDataResult(timeFrameResult);
            if(filterResult != null)
            {
                // Reads filter result "0", then the NUMBER_AGGREGATOR column for the first numeric
                // index of the first routine configuration. A null at the frame, filter or data
                // step leaves count and sum at zero.
                AggregationResultData data = filterResult.getResultData(String.valueOf(0));
                if(data != null)//run on the data of the predefined routine
                {
                    RoutineAggregationConf dataConf = tranConf.getRoutinesDataConf()[0];

                    ColumnAggregationResult colResult =
                        (ColumnAggregationResult)data.getResultParameter("NUMBER_AGGREGATOR");

                    AggregationResultData d =
                        colResult.getResultData(String.valueOf(dataConf.getNumericIndexToAgg()[0]));
                    long total = d.getResultParameter("TOTAL_COUNT_LONG") == null ? 0 :
                                 ((Long)d.getResultParameter("TOTAL_COUNT_LONG")).longValue();

                    double sum = d.getResultParameter("TOTAL_SUM_LONG") == null ? 0 :
                                 ((Double)d.getResultParameter("TOTAL_SUM_LONG")).
                                 doubleValue();

                    // Only the sum is scaled, never the count. With a raw sum of 250.0 and a
                    // factor of -1, the stored sum is -250.0; the default factor of 1 leaves it
                    // unchanged.
                    sum *= aggInfo.sumProduct;

                    result.count = total;

                    result.sum = sum;
                }
            }
        }

        return result;
    }

    public void addSummaryAggregation(String key, AggregationConf conf, double sumProduct)
    {
        // A null configuration drops the entry silently, so every stored entry has one.
        if(conf == null) return;

        SummaryAggsInfo info = new SummaryAggsInfo();
        info.key=key;
        info.conf=conf;
        info.sumProduct = sumProduct;
        summaryAggregations.add(info);
    }

    protected AggregationConfBuilder getAggregationConfBuilder(String className)
    {

        // Instantiates a builder by class name through ClassResourceManager; a class that is not a
        // builder makes the cast throw.
        return (AggregationConfBuilder) ClassResourceManager.createObject(className);

    }


    public void addSummaryAggregation(String key, Element e, double sumProduct)
    {
        addSummaryAggregation(key, AggregationConfBuilder.createAggregationConf(e), sumProduct);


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
            // The factor is written only when not 1. On reading, a missing attribute falls back
            // to 1, so every factor reads back as written.
            if(info.sumProduct != 1) elem.setAttribute(PRODUCT_ATT, String.valueOf(info.sumProduct));

            Element confElem = AggregationConfBuilder.createAggregationConfElement(info.conf, doc);
            // If the configuration produces no element, the SummaryAggregation element is still
            // written with its key and factor. On reading it is dropped, because no configuration
            // is found in it.
            if(confElem != null) elem.appendChild(confElem);
            e.appendChild(elem);
        }

        return e;
    }


    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        List list = XMLUtil.getChildsElementsByTagName(elem, SUMMARY_AGGREGATION);

        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Element e = (Element) list.get(i);
                String key = XMLUtil.getAttribute(e, KEY_ATT, null);
                // A missing factor attribute reads as 1.
                double sumProduct = XMLUtil.getAttribute(e, PRODUCT_ATT, 1.);
                // Only the first AggregationConf child is read, and entries are appended to those
                // already held.
                Element confElem = XMLUtil.getFirstElementByTagName(e,"AggregationConf");
                AggregationConf conf = confElem == null ? null :AggregationConfBuilder.
                    createAggregationConf(confElem);

                // Elements without a key or without a readable configuration are skipped.
                if (key != null && conf != null)
                {
                    addSummaryAggregation(key, conf, sumProduct);
                }
            }
        }


    }


    public void stop()
    {
        super.stop();
        // Halts the aggregation in progress, if there is one. An exception from the manager is
        // ignored, and in that case mgr stays set.
        if (mgr != null)
        {
            try
            {
                mgr.stop();
                mgr = null;
            }
            catch (Exception ex)
            {
            }
        }
    }


    /**
     * Key, configuration and sum factor of one entry. The factor has no accessor here and is set
     * by addSummaryAggregation.
     */
    public class SummaryAggsInfo
    {
        String key;
        double sumProduct;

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
