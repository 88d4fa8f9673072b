/*
 * Base report task for aggregation, carrying an AggregationConf that may arrive either as an
 * object or as a raw AggregationConf XML element parsed on first use by getConf. Helpers derive
 * which time distributions (day, hour, minute) the aggregation should produce from the report's
 * dataDis setting and time rule, copy the CPU limit from the report, and build job status
 * handlers. stop also stops the current AggregationManager, under the task's own lock. Subclasses
 * can return a merge key so the sub-report generator combines them; this base returns none.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggJobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;

public class AggTask extends ReportTask {
public static final String CASE_ID_ATT = "caseId";
	
	/**
	 * Time units in milliseconds: a minute is 60,000, an hour 3,600,000 and a day 86,400,000.
	 */
	public static final long MINUTE_UNIT = 60000;
	public static final long HOUR_UNIT = MINUTE_UNIT * 60;
	public static final long DAY_UNIT = HOUR_UNIT * 24;

	protected AggregationConf conf;
	
	/**
	 * Raw configuration element kept from setConfiguration until getConf parses it into conf.
	 */
	protected Element confElem;	
	
	protected AggregationManager mgr;
	
	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		// A parsed or explicitly set conf wins; otherwise the raw element is copied deep into the
		// target document, since it belongs to the document it was read from.
		if(conf != null)
		{
			Element confElem = AggregationConfBuilder.createAggregationConfElement(conf, doc);
			if(confElem != null)
				elem.appendChild(confElem);
		}else if(this.confElem != null)
			elem.appendChild(doc.importNode(this.confElem, true));		
		
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		Element e = XMLUtil.getFirstElementByTagName(elem, "AggregationConf");
		if(e != null)
			confElem = e;
	}	
	
	/**
	 * Parses confElem once and caches the result, so later changes to confElem have no effect once
	 * conf is set.
	 */
	public AggregationConf getConf()
	{
		if(conf == null && confElem != null)
			conf = AggregationConfBuilder.createAggregationConf(confElem);
			
		return conf;
	}

	public void setConf(AggregationConf conf)
	{
		this.conf = conf;
	}

	@Override
	public void stop()
	{
		super.stop();
		
		// Reads mgr under the same monitor on this, so a manager that is set concurrently is
		// either seen and stopped or not yet present.
		synchronized(this)
		{
			if(mgr != null)
				mgr.stop();			
		}
	}
	
	public AggSubReport getAggSubReport()
	{
		return (AggSubReport)getGenerator().getSubReport();
	}
	
	public AggSubReportRuntime getAggSubReportRuntime()
	{
		return (AggSubReportRuntime)getSubReportRuntime();
	}

	/**
	 * Returns a two-slot array of the first DateFilter's minimum and maximum dates from a clone of
	 * the report's time rule; either slot stays null when there is no rule, no DateFilter or no
	 * date.
	 */
	protected Date[] getReportRuntimeDates()
	{
		AggReport report = (AggReport)getAggSubReport().getReport();
		Date[] results = new Date[2];
		if(report.getTimeRule() != null)
		{
			FilterCollection col = (FilterCollection)report.getTimeRule().clone();

			List list = col.getByName("DateFilter");
			if(list != null && list.size() > 0)
			{			
				DateFilter filter = (DateFilter)list.get(0);
				Date date = null;
				filter.updateMinTime();
				date = filter.getMinDate();
				if(date != null)
					results[0] = date;
				date = filter.getMaxDate();
				if(date != null)
					results[1] = date;
			}
		}
		
		return results;
	}

	/**
	 * Only sets flags to true, never clears them. With dataDis 1 the span picks one level: over a
	 * day gives day, over an hour gives hour, otherwise minute, so 90 minutes gives hour; without
	 * both dates, hour and day are both set. Values 2, 3 and 4 select day, hour and minute
	 * directly, and any other value sets nothing.
	 */
	protected void updateAggregationConf(AggregationConf conf, AggReport aggReport)
	{
		switch(aggReport.getDataDis())
		{
			case 1:
			{
				Date[] dates = getReportRuntimeDates(); 
	
				if(dates[0] != null && dates[1] != null)
				{
					long diff = dates[1].getTime() - dates[0].getTime();
					if(diff > DAY_UNIT)
						conf.setDayDis(true);					
					else if(diff > HOUR_UNIT)
						conf.setHourDis(true);
					else
						conf.setMinDis(true);
				}else
				{
					conf.setHourDis(true);
					conf.setDayDis(true);
				}
			}
			break;
			case 2:
				conf.setDayDis(true);
				break;				
			case 3:
				conf.setHourDis(true);
				break;
			case 4:
				conf.setMinDis(true);
				break;
			default:					
		}
		if(aggReport.getCpuLimitation() != null)
			conf.setCpuLimit(aggReport.getCpuLimitation().getCpuLimit());
	}

	
	protected JobStatusHandler createJobStatusHandler(String message,
            JobStatus jobStatus)
	{

		// A null message gives no handler at all, so callers must allow for null.
		if (message == null)
			return null;

		return new AggJobStatusHandler(message, jobStatus);
	}
	
	/**
	 * Returning null keeps this task out of merging in the sub-report generator.
	 */
	public String getMergeKey()
	{
		return null;
	}

	/**
	 * Reads the conf field directly, not getConf, so it returns false while confElem is still
	 * unparsed.
	 */
	protected boolean onlyTotal()
	{
		return onlyTotal(this.conf);
	}

	protected boolean onlyTotal(AggregationConf conf)
	{
		if(conf == null)
			return false;
		
		// True only when no minute, hour or day distribution is set and totals are requested.
		return !conf.isMinDis() && !conf.isHourDis() && !conf.isDayDis() && conf.isTotal(); 
	}		
}
