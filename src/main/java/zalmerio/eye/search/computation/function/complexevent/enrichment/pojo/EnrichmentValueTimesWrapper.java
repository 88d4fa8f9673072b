/*
 * Pairs a value with a growing collection of event times. A configuration flag, passed to
 * ComplexEventEnrichmentsUtil, decides the concrete kind of collection. The first and last times
 * in iteration order serve as the start and end. Subclasses override addTime and size to cap or
 * bucket the times.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Collection;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichmentValueTimesWrapper<T extends Serializable> extends EnrichmentAbstractValueWrapper<T> {
	
	private static final long serialVersionUID = 4149483806422121127L;
	
	/**
	 * Null after the no-argument constructor until setTimes runs. Until then, addTime, addTimes
	 * and size have no collection to work on.
	 */
	protected Collection<Long> times;
	
	protected static boolean useSetForTimesCollection = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.useSetForTimesCollection", false);

	
	protected static Collection<Long> createTimesCollection() {
		return ComplexEventEnrichmentsUtil.getSerializableCollection(useSetForTimesCollection);
	}
	public EnrichmentValueTimesWrapper() 
	{
		
	}
	
	public EnrichmentValueTimesWrapper(T value, long time) {
		this.value = value;
		this.times = createTimesCollection();
		addTime(time);
	}
	
	public Collection<Long> getTimes() {
		return times;
	}

	public void setTimes(Collection<Long> times) {
		this.times = times;
	}
	
	@JsonIgnore
	public void addTime(Long time) {
		times.add(time);
	}

	
	@JsonIgnore
	public void addTimes(Collection<Long> times) {
		this.times.addAll(times);
	}

	@JsonIgnore
	public int size() {
		return times.size();
	}

	@Override
	public EnrichmentValueTimesWrapper<T> clone() {
		EnrichmentValueTimesWrapper<T>   cloned =  (EnrichmentValueTimesWrapper<T>  )super.clone();
		// The clone shares the times collection with the original.
		cloned.times = times;
		return cloned;
	}

	public String getType() {
		return "timesWrapper";
	}
	
	public void setType(String type) {
		return;
	}

	@JsonIgnore
	public long calcStartTime() {
		return times.iterator().next();
		
	}
	
	@JsonIgnore
	public long calcEndTime() {
		return Iterables.getLast(times);
	}
}
