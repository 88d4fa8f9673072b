/*
 * Holds one serializable value for complex-event enrichment and is the polymorphic base for
 * wrappers that also carry event times. Jackson picks the concrete subclass from the "type"
 * property. Because that property is visible, subclasses receive it through a setType that
 * discards it, while getType reports their fixed name. Equality and hashing look only at the
 * wrapped value, so wrappers of different subclasses or with different times compare equal when
 * their values match.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionRegExp;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = GeneralListenerRecordHandlerExtractionRegExp.class)
@JsonSubTypes(value = {@JsonSubTypes.Type(value = EnrichmentValueTimeWrapper.class, name = "timeWrapper"),
		@JsonSubTypes.Type(value = EnrichmentValueTimesWrapper.class, name = "timesWrapper"),
		@JsonSubTypes.Type(value = EnrichmentValueTimesLimitedWrapper.class, name = "timesLimitedWrapper"),
		@JsonSubTypes.Type(value = EnrichmentWrapperValueTimeBucketWrapper.class, name = "timeBucketWrapper"),
		@JsonSubTypes.Type(value = EnrichmentValueMultiTimeWrapper.class, name = "multiWrapper")
		 })
public abstract class EnrichmentAbstractValueWrapper<T extends Serializable> implements Serializable,Cloneable{

	public static String OTHERS = "others";
	private static final long serialVersionUID = 1572032390824917300L;

	protected  T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
	
	
	public boolean equals(Object o) {
        return customEquals(o);
    }

	// A String argument is compared directly with the wrapped value, so a wrapper holding "abc"
	// equals the string "abc". hashCode returns the value's own hash, so both hash the same.
	public boolean customEquals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (o instanceof String) {
			return Objects.equals(value, o);
		}
		if (!(o instanceof EnrichmentAbstractValueWrapper<?>)) return false;
		EnrichmentAbstractValueWrapper<?> that = (EnrichmentAbstractValueWrapper<?>) o;
		return Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return value !=null ? value.hashCode() : 0;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
	
	@Override
	public EnrichmentAbstractValueWrapper<T> clone() {
		try {
			@SuppressWarnings("unchecked")
			EnrichmentAbstractValueWrapper<T> clone = (EnrichmentAbstractValueWrapper<T>) super.clone();
			return clone;
			
		} catch (CloneNotSupportedException e) {
			// Cannot be reached because the class implements Cloneable. The copy is shallow and
			// shares the value reference.
			throw new AssertionError();
		}
	}

	// Does nothing by default; the bucket subclass overrides it to reshape its collected times.
	public void postProcess() {
	}

	// Wrappers without times give an empty list rather than null.
	public Collection<Long> getTimes()
	{
		return Collections.emptyList();
	}
	
}
