/*
 * Collects event times like its parent but stores at most
 * ComplexEventEnrichmentsUtil.MAX_NUM_OF_TIMES of them, while still counting every time offered.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichmentValueTimesLimitedWrapper <T extends Serializable> extends EnrichmentValueTimesWrapper<T> {
	
	private static final long serialVersionUID = -2251711305423295693L;
	
	/**
	 * Counts every time passed to addTime, including those not stored; size reports this number.
	 */
	protected int count = 0;
	
	protected static boolean useSetForTimesCollection = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.useSetForTimesCollection", false);

	
	
	public EnrichmentValueTimesLimitedWrapper() {
		super();
	}
	
	/**
	 * Times are passed through addTime one by one, so the cap applies from construction.
	 */
	public EnrichmentValueTimesLimitedWrapper(T value, Collection<Long> times) {
		this.value = value;
		this.times = createTimesCollection();
		addTimes(times);
	}
	
	@Override
	public Collection<Long> getTimes() {
		return times;
	}

	@Override
	public void setTimes(Collection<Long> times) {
		this.times = times;
	}

	@Override
	@JsonIgnore
	public void addTime(Long time) {
		// The count rises before the check. With a limit of 3, the first three times are stored
		// (counts 1 to 3) and the fourth is dropped (count 4 > 3). A negative limit disables the
		// cap.
		count++;
		if (ComplexEventEnrichmentsUtil.MAX_NUM_OF_TIMES > -1 && size() > ComplexEventEnrichmentsUtil.MAX_NUM_OF_TIMES)
			return;
		
		times.add(time);
	}

	@Override
	@JsonIgnore
	public void addTimes(Collection<Long> times) {
		for (Long time : times)	
			addTime(time);
	}


	@Override
	@JsonIgnore
	public int size() {
		return count;
	}


	@Override
	public EnrichmentValueTimesLimitedWrapper<T> clone() {
		// The clone shares the original's times collection, but each keeps its own count
		// afterwards.
		EnrichmentValueTimesLimitedWrapper<T> cloned =  (EnrichmentValueTimesLimitedWrapper<T>) super.clone();
		cloned.times = times;
		cloned.count = count;
		return cloned;
	}
	
	@Override
	public String getType() {
		return "timesLimitedWrapper";
	}
}
