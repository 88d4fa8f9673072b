/*
 * Pairs a value with a single event time, the simplest of the timed wrappers.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichmentValueTimeWrapper<T extends Serializable> extends EnrichmentAbstractValueWrapper<T> {
	
	private static final long serialVersionUID = -6648659731126840079L;
	protected long time;
	
	public EnrichmentValueTimeWrapper() 
	{
		
	}
	
	/**
	 * When no time is given, -1 is stored.
	 */
	public EnrichmentValueTimeWrapper(T value) {
		this(value, -1L);
	}
	
	public EnrichmentValueTimeWrapper(T value, long time) 
	{
		this.value = value;
		this.time = time;
	}
	

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public EnrichmentValueTimeWrapper<T> clone() {
		EnrichmentValueTimeWrapper<T>  cloned = (EnrichmentValueTimeWrapper<T> ) super.clone();
		cloned.time = time;
		return cloned;
	}
	
	/**
	 * Exposes the single time as an immutable one-element list. It is left out of JSON, so only
	 * "time" is written.
	 */
	@Override
	@JsonIgnore
	public Collection<Long> getTimes()
	{
		return List.of(time);
	}
	
	/**
	 * Returns the fixed name under which Jackson registers this subtype; setType ignores incoming
	 * values.
	 */
	public String getType() {
		return "timeWrapper";
	}
	
	public void setType(String type) {
		return;
	}
}
