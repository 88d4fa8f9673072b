/*
 * Compresses a value's event times into a fixed number of equal-width buckets and keeps only a
 * count per bucket. Times are first gathered in an inner times wrapper, and this class delegates
 * adds to it. postProcess then fills the counters, records start, end, step and total, and drops
 * the inner wrapper, which is also transient and excluded from JSON. Afterwards getTimes rebuilds
 * an approximate list from the buckets.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichmentWrapperValueTimeBucketWrapper<T extends Serializable> extends EnrichmentValueTimesWrapper<T> {
	
	private static final long serialVersionUID = 4149483806422121127L;
	
	protected Long startTime = -1L;
	protected Long endTime = -1L;
	protected int[] counterForBucket = null;
	
	@JsonIgnore
	transient EnrichmentValueTimesWrapper<T> innerTimes;
	
	/**
	 * Read from configuration for each instance; 100 is used when the property is absent.
	 */
	protected int numberOfBuckets = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.complex.trix.enrichments.numberOfBucketsForTimeBucketWrapper", 100);
	
	
	protected double step;
	
	protected int counter;

	public EnrichmentWrapperValueTimeBucketWrapper() 
	{
		
	}
	
	/**
	 * Adds go through this inner wrapper, so they need this constructor and must come before
	 * postProcess.
	 */
	public EnrichmentWrapperValueTimeBucketWrapper(EnrichmentValueTimesWrapper<T> wrapper) 
	{
		this.value = wrapper.value;
		this.innerTimes = wrapper;
	}
	
	@JsonIgnore
	public void addTime(Long time) {
		innerTimes.addTime(time);
	}

	@JsonIgnore
	public void addTimes(Collection<Long> times) {
		innerTimes.addTimes(times);
	}

	@Override
	public int size() {
		if (innerTimes != null){
			return innerTimes.size();
		} else {
			return counter;
		}
	}

	@Override
	public EnrichmentWrapperValueTimeBucketWrapper<T> clone() {
		return (EnrichmentWrapperValueTimeBucketWrapper<T>  )super.clone();
	}
	
	@Override
	public String getType() {
		return "timeBucketWrapper";
	}
	
	// Collapses the collected times into per-bucket counters and drops the inner wrapper
	@Override
	public void postProcess()
	{
		if(this.innerTimes != null)
		{
			Collection<Long> times = innerTimes.getTimes();
			// With no times, nothing is bucketed and the inner wrapper is kept.
			if(CollectionUtils.isEmpty(times))
				return;
			
			if (!(times instanceof List<?>)){
				throw new RuntimeException("illigal state");
			}
			
			List<Long> longTimes = (List<Long>)(times);
			startTime = longTimes.get(0);
			endTime = longTimes.get(longTimes.size() -1);
			// For times 1000 to 2000 and 100 buckets, the step is 10.0. Time 1234 lands in bucket
			// 23, and time 2000 gives index 100, which is clamped to 99. If all times are equal,
			// the step is 0, the division yields NaN, and the cast maps it to bucket 0.
			step = (endTime - startTime) * 1.0 / numberOfBuckets;
			counterForBucket = new int[numberOfBuckets];
			for (Long time : times)	
			{
				int indexToPlace = (int)((time-startTime)/step);
				indexToPlace = Math.min(indexToPlace, numberOfBuckets -1);
				counterForBucket[indexToPlace] ++;
			}
			// Read before the inner wrapper is cleared, because size falls back to this field
			// afterwards.
			counter = innerTimes.size();
			
			innerTimes = null;
		}
	}
	
	@Override
	@JsonIgnore
	public Collection<Long> getTimes()
	{
		if(this.innerTimes != null)
			return innerTimes.times;
		
	
		List<Long> ret = new ArrayList<Long>();
		if(counterForBucket == null)
		{
			return null;
		}
		// Each bucket yields its count of copies of its lower edge. With start 1000 and step 10.0,
		// three times in bucket 23 come back as 1230 three times.
		for(int i=0; i< counterForBucket.length; i++)
		{
			for(int j=0; j< counterForBucket[i]; j++)
				ret.add(startTime+(long)(step*i));
		}
		return ret;
	}

	public Long getStartTime() {
		return startTime;
	}


	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}


	public Long getEndTime() {
		return endTime;
	}


	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}


	public int getNumberOfBuckets() {
		return numberOfBuckets;
	}


	public void setNumberOfBuckets(int numberOfBuckets) {
		this.numberOfBuckets = numberOfBuckets;
	}


	public double getStep() {
		return step;
	}


	public void setStep(double step) {
		this.step = step;
	}


	public int[] getCounterForBucket() {
		return counterForBucket;
	}


	public void setCounterForBucket(int[] counterForBucket) {
		this.counterForBucket = counterForBucket;
	}

	public long calcStartTime() {
		return getStartTime();
	}
	
	public long calcEndTime() {
		return getEndTime();
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
