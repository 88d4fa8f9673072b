package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentConfig;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

/**
 * An abstract class for any enrichment functionality to be executed during complex event evaluation 
 *
 */
public abstract  class ComplexEventEnrichment {
	
	/**
	 * The configuration for this enrichment
	 */
	protected EnrichmentConfig config;
	
	/**
	 * Can disable enrichment via configuration
	 */
	protected boolean isEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.computation.search.complex.trix.enrichments."+getEnrichmentKey()+".enabled", true);
	
	/** Logger */
	protected static Logger log = Logger.getLogger(ComplexEventEnrichment.class);
	
	/**
	 * A transient cache for the lower-case version of the enrichment key (the enrichment key
	 * used within the result map)
	 */
	protected transient String lowerCaseEnrichmentKey;
	
	/**
	 * @return The unique key for this enrichment, which is the key of the enrichment
	 * within the elements of the list returned by {@link #enrichFromScratchMap(SearchDataModelComplexEvent, boolean)} and also
	 * the name used within the computation's functions to represent this enrichment.
	 */
	public abstract String getEnrichmentKey();
	
	/**
	 * 
	 * @return The {@link #getEnrichmentKey()}'s lower-case value
	 */
	public String getLowerCaseEnrichmentKey() {
		// The key is computed once and then reused. If getEnrichmentKey() can return different
		// values over time, later changes are not picked up.
		if (lowerCaseEnrichmentKey ==null) {
			// The lower-case form is the key under which results are stored in the event's extra
			// meta. Callers that look results up must use this form.
			lowerCaseEnrichmentKey = getEnrichmentKey().toLowerCase();
		}
		return lowerCaseEnrichmentKey;
	}
	
	
	/**
	 * pre-init
	 * @param info
	 */
	public void init(Object info) {
		//nothing to do here
	}
	
	
	/**
	 * Adds the given result to the given complex event's extra meta, based on the given key (lower-cased).
	 * Can be used from the implementations for easier and similar logic for both enriching from scratch and using a copy method
	 * @param complexEvent
	 * @param key
	 * @param result
	 */
	protected void addToEnrichmentMapFromComplexEvent(SearchDataModelComplexEvent complexEvent, String key, Serializable result) {
		//TODO: map init - I'd prefer the creation of this map to be lazy, as in many cases
		//it won't be used at all, to save heap and performance 
		complexEvent.getComplexInfo().getExtraMeta().put(key==null ? null : key.toLowerCase(), result);
	}
	
	/**
	 * Adds the given result to the given complex event based on the default enrichment key ({@link #getLowerCaseEnrichmentKey()})
	 * Can be used from the implementations for easier and similar logic for both enriching from scratch and using a copy method
	 * @param complexEvent
	 * @param result
	 */
	protected void addToEnrichmentMapFromComplexEvent(SearchDataModelComplexEvent complexEvent,  Serializable result) {
		// Lower-casing an already lower-cased key changes nothing, so both overloads store the
		// result under the same key.
		addToEnrichmentMapFromComplexEvent(complexEvent, getLowerCaseEnrichmentKey(), result);
	}
	
	/**
	 * Performs the enrichment itself (on the given complexEvent). 
	 * 
	 * @param complexEvent
	 * @param addToEvent whether the computed enrichment should also be added to the given complex event
	 * @return a {@link Map} which represents the given event's computed enrichments.
	 * 
	 * Notice that the keys sent with each value should be in lowercase, as this is how enrichments are being 
	 * stored
	 */
	protected abstract Map<String,Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean addToEvent);
	
	/**
	 * Just calls {@link #enrichFromScratchMap(SearchDataModelComplexEvent, boolean)} while promising to send the given argument as false,
	 * this way making sure that this method can safely be used without side effects
	 * @param complexEvent
	 * @return the result of {@link #enrichFromScratchMap(SearchDataModelComplexEvent, boolean)}
	 */
	public final Map<String,Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent) {
		// Passing false means the implementation is asked only to compute the map, not to write it
		// into the event.
		return enrichFromScratchMap(complexEvent, false);
	}
	
	
	/**
	 * Just calls {@link #enrichFromScratchMap(SearchDataModelComplexEvent, boolean)} and promising to send the given argument as true,
	 * thus the enrichment will be added.
	 * @param complexEvent
	 */
	public final void enrichAndUpdateFromScratchMap(SearchDataModelComplexEvent complexEvent) {
		// The returned map is discarded, so callers rely only on the writes to the event that
		// addToEvent=true triggers.
		enrichFromScratchMap(complexEvent, true);
	}
	
	/**
	 * Lazily enriches the given complex event based on the given enrichment key.
	 * Returns null by default.
	 * @param complexEvent
	 * @param extKey
	 * @return
	 */
	public Object lazyEnrichFromScratch(SearchDataModelComplexEvent complexEvent, String extKey) {
		// Subclasses that support lazy lookup override this. Callers must treat null as "not
		// available lazily".
		return null;
	}
	
	/**
	 * Basically maintained by the {@link ComplexEventEnrichmentsHelper}, and gets the configuration of this enrichment
	 * @return
	 */
	public EnrichmentConfig getConfig() {
		return config;
	}

	/**
	 * Basically used by the {@link ComplexEventEnrichmentsHelper} when creating new instances
	 * @param config new configuration to put.
	 */
	public void setConfig(EnrichmentConfig config) {
		this.config = config;
	}
	
	/**
	 * Determines whether or not the evaluated complex event should be enriched with the current 
	 * computed enrichment, at the end of the evaluation.
	 * We return false by default as in most cases the enrichment is not required to be INGRAINED within the complex event, and thus we
	 * save processing overhead by avoiding this.
	 * @return
	 */
	public boolean canEnrichAndUpdateComplexEvent() {
		// Subclasses that must write their result into the event at the end of evaluation override
		// this and return true.
		return false;
	}
	
}
