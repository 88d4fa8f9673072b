/*
 * Static helpers for enrichment values: they pick a serializable list or set according to
 * configuration flags, merge value-and-time wrappers that share a value, gather those wrappers
 * from a complex event's routine nodes into one result, and share equal key strings through a
 * bounded cache. All flags are read from the properties manager once, when the class is
 * initialized. getMergedWrappers drives the merging, passing each node's stored value through
 * updateWithOneWrapper into merge.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentWrapperValueTimeBucketWrapper;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

public class ComplexEventEnrichmentsUtil {
	
	public static boolean ENABLE_KEY_INTERNALIZATION = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.keyInternalization.enabled", true);
	
	/**
	 * Static fields initialize in textual order, so this and the expiration below are already set
	 * when keyInternalizing is built further down.
	 */
	public static int KEY_INTERNALIZATION_MAX_SIZE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("complexQuery.computation.search.complex.trix.enrichments.keyInternalization.maxSize", 100000);
	public static int KEY_INTERNALIZATION_EXPIRATION_IN_SECONDS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("complexQuery.computation.search.complex.trix.enrichments.keyInternalization.expirationInSeconds", 1000);
	
	public static boolean useSetForSerializableCollection = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.useSetForCollection", false);
	
	public static boolean useSetForRoutinesCollection = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.routine.useSetForCollection", false);
	
	public static boolean useSetForComplexEventCollection = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.enrichments.complexevent.useSetForCollection", false);
	
	/**
	 * A negative value turns off the bucket conversion in merge; with the default of 100, a
	 * wrapper whose size reaches 101 is converted.
	 */
	public static int MAX_NUM_OF_TIMES = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("complexQuery.computation.search.complex.trix.enrichments.maxNumOfTimesPerValue", 100);
	
	/**
	 * An input that is already Serializable is returned as is, not copied, so callers may share
	 * it. A null input gives a new empty collection, and any other input is copied into a HashSet
	 * or ArrayList; the set form drops duplicate elements.
	 */
	public static <T extends Serializable> Collection<T> getSerializableCollection(boolean useSet, Collection<T> coll) {
		if (useSet) {
			if (coll == null) {
				return new HashSet<T>();
			} else if (coll instanceof Serializable) {
				return coll;
			} else { // we need serializable
				return (new HashSet<T>(coll));
			}
		} else {
			if (coll == null) {
				return new ArrayList<T>();
			} else if (coll instanceof Serializable) {
				return coll;
			} else { // we need serializable
				return (new ArrayList<T>(coll));
			}
		}
	}
	
	public static <T extends Serializable>  Collection<T> getSerializableCollection(boolean useSet) {
		return getSerializableCollection(useSet, null);
	}
	
	public static <T extends Serializable>  Collection<T> getSerializableCollection() {
		return getSerializableCollection(useSetForSerializableCollection);
	}
	
	public static <T extends Serializable>  Collection<T> getSerializableRoutineCollection() {
		return getSerializableCollection(useSetForRoutinesCollection);
	}
	
	public static <T extends Serializable>  Collection<T> getSerializableComplexEventCollection() {
		return getSerializableCollection(useSetForComplexEventCollection);
	}
	
	/**
	 * A Collection argument is flattened one level into coll, and anything else, null included, is
	 * added as a single element; the unchecked cast does not check element types.
	 */
	@SuppressWarnings("unchecked")
	public static void updateCollectionWithSerializable(Collection<Serializable> coll, Serializable serializable){
		if (serializable instanceof Collection<?>) {
			Collection<Serializable> enrichmentForRoutineAsCollection = (Collection<Serializable>) serializable;
			coll.addAll(enrichmentForRoutineAsCollection);
		} else {
			coll.add(serializable);
		}
	}
	
	
	
	
	/**
	 * If either argument is null, the other is returned. A curr that is not already a times
	 * wrapper is cast to a single-time wrapper and promoted, so any other wrapper type fails here.
	 * A curr that already holds several times is extended in place rather than copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> EnrichmentAbstractValueWrapper<T> merge(EnrichmentAbstractValueWrapper<T> curr, EnrichmentAbstractValueWrapper<T> other) {
		if (other == null) {
			return curr;
		}
		
		if (curr == null) {
			return other;
		}
		
		if (!(curr instanceof EnrichmentValueTimesWrapper<?>)) {
			curr = new EnrichmentValueTimesWrapper<>(curr.getValue(), ((EnrichmentValueTimeWrapper<T>) curr).getTime());
		}
		
		EnrichmentValueTimesWrapper<T> wrapper = (EnrichmentValueTimesWrapper<T>) curr;
		
		if (other instanceof EnrichmentValueTimeWrapper<?>) { // should be EnrichmentValueTimeWrapper<T>>
			
			EnrichmentValueTimeWrapper<T> otherAsTimeWrapper = (EnrichmentValueTimeWrapper<T>) other;
			wrapper.addTime(otherAsTimeWrapper.getTime());
			
		} else if (other instanceof EnrichmentValueTimesWrapper<?>) {
			
			EnrichmentValueTimesWrapper<T> otherAsTimesWrapper = (EnrichmentValueTimesWrapper<T>) other;
			wrapper.addTimes(otherAsTimesWrapper.getTimes());
		}
		
		// Only the size check can swap in a bucket wrapper, and an existing bucket wrapper is
		// never wrapped twice.
		if (MAX_NUM_OF_TIMES > -1) {
			if (wrapper.size() > MAX_NUM_OF_TIMES) {
				if (!(wrapper instanceof EnrichmentWrapperValueTimeBucketWrapper<?>)) {
					wrapper = new EnrichmentWrapperValueTimeBucketWrapper<>(wrapper);
				}
				
			}
		}
		
		return wrapper;
	}
	
	/**
	 * Returns defaultResult when the node list is null or no wrapper is found. One distinct value
	 * gives that wrapper itself, and more give a collection of them.
	 */
	public static Serializable getMergedWrappers(SearchDataModelComplexEvent complexEvent, String enrichmentKey, Serializable defaultResult) {
		List<SearchDataModelNodeEvent> nodes = complexEvent.getNodesWithoutLoading();
		Map<String, EnrichmentAbstractValueWrapper<String>> valueToWrapper = null;
		if (nodes == null) {
			return defaultResult;
		}
		
		for (SearchDataModelNodeEvent node: nodes) {
			// Every node is assumed to be a routine event; any other node type throws
			// ClassCastException.
			SearchDataModelComplexRoutineEvent complexRoutineEvent =(SearchDataModelComplexRoutineEvent) node;
			Serializable serializable = complexRoutineEvent.getMetaInfo().getExtraMetaByKey(enrichmentKey);
			if (serializable instanceof Collection<?>)  {
				Collection<?> tmpWrappers = (Collection<?>) serializable;
				// A missing key yields null, which still creates the map, but updateWithOneWrapper
				// ignores it, so the result can still be defaultResult.
				if (valueToWrapper == null) { // creating lazily, only once there is something to merge
					valueToWrapper = new HashMap<>();
				}
				
				for (Object tmpWrapperObj: tmpWrappers) {
					updateWithOneWrapper(tmpWrapperObj, valueToWrapper);
				}
				
			} else { // just one
				if (valueToWrapper == null) { // creating lazily, only once there is something to merge
					valueToWrapper = new HashMap<>();
				}
				updateWithOneWrapper(serializable, valueToWrapper);
			}
			
		}
		
		Collection<EnrichmentAbstractValueWrapper<String>> wrappers = valueToWrapper==null ? null : valueToWrapper.values();
		if (CollectionUtils.isEmpty(wrappers)) {
			return defaultResult;
		} else if (wrappers.size() == 1) {
			return (Serializable) wrappers.iterator().next();
		} else {
			// HashMap.values() is not Serializable, so this always copies into a new list or set.
			return (Serializable) getSerializableCollection(useSetForComplexEventCollection, wrappers);
		}
	}

	@SuppressWarnings("unchecked")
	public static void updateWithOneWrapper(Object tmpWrapperObj, Map<String, EnrichmentAbstractValueWrapper<String>> valueToWrapper) {
			if (tmpWrapperObj instanceof EnrichmentAbstractValueWrapper<?>) {
				EnrichmentAbstractValueWrapper<String> tmpWrapper = (EnrichmentAbstractValueWrapper<String>) tmpWrapperObj;
				String key = tmpWrapper.toString();
				
				EnrichmentAbstractValueWrapper<String> currWrapper = valueToWrapper.get(key);
				if (currWrapper == null) {
					valueToWrapper.put(key, tmpWrapper);
				} else {
					currWrapper = merge(currWrapper, tmpWrapper);
					valueToWrapper.put(key,  currWrapper);
				}
			}
	} 

	
	/**
	 * Neither argument is changed: the times of both are copied into a new list, and the value
	 * comes from existing. For example, existing times [3, 8] and cloned times [5] give a new
	 * times wrapper holding [3, 5, 8].
	 */
	public static EnrichmentAbstractValueWrapper<String> inflateAndMergeWrappers(EnrichmentAbstractValueWrapper<String> clonedEnrichment,
			EnrichmentAbstractValueWrapper<String> existing) {
		if(existing == null) {
			return clonedEnrichment;
		}
		
		if(clonedEnrichment == null) {
			return existing;
		}
		
		ArrayList<Long> newTimes = new ArrayList<>();
		newTimes.addAll(existing.getTimes());
		newTimes.addAll(clonedEnrichment.getTimes());
		
		// the combined times are kept sorted
		newTimes.sort(Long::compare);
		
		EnrichmentValueTimesWrapper<String> temp = new EnrichmentValueTimesWrapper<>();
		temp.setValue(existing.getValue());
		temp.setTimes(newTimes);
		
		clonedEnrichment = temp;
		return clonedEnrichment;
	}
	
	/**
	 * The size limit and access-based expiry bound the memory held for shared keys; an evicted key
	 * is cached again on its next lookup.
	 */
	protected static Cache<String, String> keyInternalizing = CacheBuilder.newBuilder()
			.maximumSize(KEY_INTERNALIZATION_MAX_SIZE)
			.expireAfterAccess(KEY_INTERNALIZATION_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
			.build();

	/**
	 * The first string seen for a value is stored and returned for every later equal string, so
	 * repeated keys share one instance. When internalization is disabled, or the cache lookup
	 * fails, the argument itself is returned.
	 */
	public static String getInternalizedObjFromCache(String s) {
		if (!ENABLE_KEY_INTERNALIZATION) {
			return s;
		}
		
		try {
			return keyInternalizing.get(s, () -> s);
		} catch (ExecutionException e) {
			return s;
		}
	}
}
