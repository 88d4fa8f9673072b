/*
 * Carries the settings of one aggregation run. These are the builder class that reads and writes
 * its XML, a time rule filter, data filter ids, an end time, the levels to produce (total, day,
 * hour, minute), a CPU limit, and watcher and dashboard flags. The query and consumer are
 * transient, so they are lost on serialization and must be set again. clone makes a shallow copy.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.filters.FilterCollection;

public class AggregationConf implements Cloneable, Serializable
{
	private static final long serialVersionUID = 4159029687480901389L;
	
	
	/**
	 * Fully qualified name of the AggregationConfBuilder subclass for this conf; when it is null,
	 * no builder can be created to write the conf.
	 */
	String builderClass;
	FilterCollection timeRule;
	String[] dataFilters;
	/**
	 * Starts at -1 until set, as does cpuLimit.
	 */
	long endTime = -1;
	
	/**
	 * These defaults apply only to a conf built in code; reading XML turns on every level whose
	 * attribute is missing.
	 */
	boolean isTotal = true, isDayDis = false, isHourDis = false, isMinDis = false;
	double cpuLimit = -1d;
	
	protected boolean useAggregationExecutionWatcher = false;

	protected boolean isDashboard = false;
	
	protected transient AggregationDataQuery aggDataQuery = null;
	protected transient AggregationDataConsumer aggDataConsumer = null;
	
	protected static final Logger log = Logger.getLogger(AggregationConf.class);

	public boolean isDayDis() {
		return isDayDis;
	}

	public void setDayDis(boolean isDayDis) {
		this.isDayDis = isDayDis;
	}

	public boolean isHourDis() {
		return isHourDis;
	}

	public void setHourDis(boolean isHourDis) {
		this.isHourDis = isHourDis;
	}

	public boolean isMinDis() {
		return isMinDis;
	}

	public void setMinDis(boolean isMinDis) {
		this.isMinDis = isMinDis;
	}

	public boolean isTotal() {
		return isTotal;
	}

	public void setTotal(boolean isTotal) {
		this.isTotal = isTotal;
	}

	public FilterCollection getTimeRule() {
		return timeRule;
	}

	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}

	public String[] getDataFilters() {
		return dataFilters;
	}

	public void setDataFilters(String[] dataFilters) {
		this.dataFilters = dataFilters;
	}

	public String getBuilderClass() {
		return builderClass;
	}

	public void setBuilderClass(String builderClass) {
		this.builderClass = builderClass;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	@Override
	public Object clone() {
		AggregationConf aggConf = null;
		try{
			aggConf = (AggregationConf)super.clone();
		}catch(CloneNotSupportedException e){
			log.error("Failed to clone AggreagationConf", e);
		}
		
		return aggConf;
	}

	public AggregationDataQuery getAggDataQuery() {
		return aggDataQuery;
	}

	public void setAggDataQuery(AggregationDataQuery aggDataQuery) {
		this.aggDataQuery = aggDataQuery;
	}

	public AggregationDataConsumer getAggDataConsumer() {
		return aggDataConsumer;
	}

	public void setAggDataConsumer(AggregationDataConsumer aggDataConsumer) {
		this.aggDataConsumer = aggDataConsumer;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isUseAggregationExecutionWatcher() {
		return useAggregationExecutionWatcher;
	}

	public void setUseAggregationExecutionWatcher(boolean useAggregationExecutionWatcher) {
		this.useAggregationExecutionWatcher = useAggregationExecutionWatcher;
	}

	public boolean isDashboard() {
		return isDashboard;
	}

	public void setDashboard(boolean isDashboard) {
		this.isDashboard = isDashboard;
	}

}
