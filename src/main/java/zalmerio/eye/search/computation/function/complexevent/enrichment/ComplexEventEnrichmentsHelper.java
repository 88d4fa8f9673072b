package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentConfig;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentWrapper;
import zalmerio.eye.util.JSONUtil;

/**
 * Loads enrichment definitions from a JSON file once, as a singleton. It resolves keys, display
 * names and aliases to either a shared instance or a fresh instance.
 */
public class ComplexEventEnrichmentsHelper {
	
	private static final Logger log = Logger.getLogger(ComplexEventEnrichmentsHelper.class);
	
	/**
	 * The path to a JSON representation of available enrichments
	 */
	public static final String pathToEnrichmentsConf =Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/search/configs/system/trix/enrichments.json";

	
	// ---------------------- Attributes -------------------------------
	
	/**
	 * a map that associates an enrichment key (The enrichment key in configuration), with the enrichments constructor
	 * if such an enrichment exists. 
	 * In this way, whenever an enrichment is requested by its key, we get the constructor and call the newInstance 
	 * method, to get an instance of the same enrichment.
	 * Notice that we use the enrichment key given within the configuration
	 */
	protected Map<String,Constructor<? extends ComplexEventEnrichment>> keyToConstructor = new HashMap<>();
	
	/**
	 * A map from an enrichment key to its basic configuration (used when creating a new instance). 
	 * The configuration may be null if none was given in the enrichments JSON file.
	 */
	protected Map<String,EnrichmentConfig> keyToBasicConfig = new HashMap<>();
	
	/**
	 * A map between any available key representing specific enrichment, to a display name
	 * representing a pointer to the actual key representing this enrichment. 
	 * By default, key is always sent with its own display name, however this might indicate 
	 * different key to use when multiple display name represents one key.
	 * keys which has been overridden (exists both as key and as display name) would appear both as key mapped to itself,
	 * and also as display name, once within the entry where they had been overridden, representing
	 * the actual key, and another representing the key they had been overridden by 
	 */
	protected  Map<String, String> displayNamesToKey = new HashMap<>();
	
	
	/**
	 * Maps from any alias to the applicable enrichment display name, case insensitive
	 */
	protected  Map<String, String> aliasesToDisplayName = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * this map associates an enrichment key with a shared enrichment instance created when loading
	 * the configuration, so a new enrichment is not generated each time it is requested.
	 */
	protected Map<String,ComplexEventEnrichment> keyToEnrichment = new HashMap<>();
	
	

	// ---------------------- CTOR and Singleton -------------------------------
	
	/**
	 * just a holder for the single instance of this class, so we can lazy-init on demand
	 *
	 */
	private static class InstanceHolder {
		
		/**
		 * The holder class is initialised only on the first getInstance() call, so the JSON file
		 * is read lazily and exactly once by JVM class-init rules.
		 */
		private static  ComplexEventEnrichmentsHelper instance = new ComplexEventEnrichmentsHelper();
	}
	
	/**
	 * 
	 * @return the same single instance of this class
	 */
	public static ComplexEventEnrichmentsHelper getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * used for easier JSON parsing of all enrichments configurations
	 *
	 */
	private static class Enrichments {
		
		/**
		 * a list of all known enrichments configurations
		 */
		private List<EnrichmentWrapper> enrichments;

		/**
		 * @return the enrichments
		 */
		public List<EnrichmentWrapper> getEnrichments() {
			return enrichments;
		}

		/**
		 * @param enrichments the enrichments to set
		 */
		public void setEnrichments(List<EnrichmentWrapper> enrichments) {
			this.enrichments = enrichments;
		}
	}
	
	
	/**
	 * hidden ctor (for singleton)
	 */
	private ComplexEventEnrichmentsHelper() {
		// Failures never escape the constructor. A broken file leaves every map empty, and lookups
		// then return null instead of failing class initialisation.
		try {
			
			Enrichments enrichmetns = JSONUtil.parseJSON(Enrichments.class, pathToEnrichmentsConf);
			if (enrichmetns!=null && CollectionUtils.isNotEmpty(enrichmetns.getEnrichments())) {
				for (EnrichmentWrapper enrichment: enrichmetns.getEnrichments()) {
					// Each entry is guarded separately, so one bad class name or missing no-arg
					// constructor skips only that enrichment.
					try {
						String key = enrichment.getKey();
						EnrichmentConfig config = enrichment.getConfig();
						@SuppressWarnings("unchecked")
						Class<? extends ComplexEventEnrichment> clazz =(Class<? extends ComplexEventEnrichment>) Class.forName(enrichment.getClassName());
						// Every enrichment class must have a no-arg constructor. Without one, this
						// throws and the entry is skipped before anything is registered.
						Constructor<? extends ComplexEventEnrichment> declaredConstructor =clazz.getDeclaredConstructor();
						keyToConstructor.put(key, declaredConstructor);
						keyToBasicConfig.put(key, config);
						// The constructor is registered even if creating the shared instance
						// fails. getEnrichmentByKey can then still try, while
						// getStatelessEnrichmentByKey returns null.
						ComplexEventEnrichment enrichmentInstance= createEnrichmentInstance(declaredConstructor,config);
						if (enrichmentInstance != null) {
							keyToEnrichment.put(key, enrichmentInstance);
						}
						
						// A key always resolves to itself. A later display name identical to some
						// other key will overwrite this mapping.
						displayNamesToKey.put(key, key);
						if (config != null && !config.getDisplayNameToAliases().isEmpty()) {
							Map<String, List<String>> displayNamesToAliases = config.getDisplayNameToAliases();
							for (Map.Entry<String, List<String>> displayNameToAliases: displayNamesToAliases.entrySet()) {
								// For example, display name "foo" under key "bar" makes lookups of
								// "foo" resolve to "bar".
								displayNamesToKey.put(displayNameToAliases.getKey(), key);
								for (String alias: displayNameToAliases.getValue()) {
									// Aliases are case-insensitive. A duplicate alias across
									// entries keeps the display name loaded last.
									aliasesToDisplayName.put(alias, displayNameToAliases.getKey());
								}
							}
						}
						
					} catch (Exception ex) {
						log.error("Could not load enrichment: " + (enrichment != null ? enrichment.getKey() : "null"), ex);
					}
				}
			}
			
		} catch (Throwable t) {
			// The throwable is not passed to the logger, so only the message is recorded here.
			log.error("General error while loading " + pathToEnrichmentsConf);
		}
		
	}
	
	/**
	 * internal utility method for creating the static enrichment instance
	 * @param constructor
	 * @param config
	 * @return
	 */
	private ComplexEventEnrichment createEnrichmentInstance(Constructor<? extends ComplexEventEnrichment> constructor, EnrichmentConfig config) {
		try {
			// Any failure, including exceptions thrown by the constructor, is reduced to null. The
			// caller then skips registering a shared instance.
			ComplexEventEnrichment complexEventEnrichment = constructor.newInstance();
			complexEventEnrichment.setConfig(config);
			return complexEventEnrichment;
		} catch (Throwable t) {
			log.error("Could not create enrichment instance", t);
			return null;
		}
	}
	
	/**
	 * Only forces the singleton to load, which exercises parsing of the configuration file.
	 */
	public static void main(String[] args) {
		Enrichments enrichments = new Enrichments();
		enrichments.setEnrichments(new ArrayList<>());
		getInstance();
	}

	
	
	// ---------------------- Public API -------------------------------
	
	/**
	 * Gets the shared enrichment instance of the given key
	 * @param key
	 * @return the shared object that represents the enrichment with the given key, or null if there is no such enrichment
	 */
	public ComplexEventEnrichment getStatelessEnrichmentByKey(String key) {
		// Lookup goes through displayNamesToKey first, so both keys and display names are
		// accepted. Aliases are not: resolve them first with getDisplayNameFromAlias.
		key= displayNamesToKey.get(key);
		if (key==null) {
			return null;
		}
		
		// The instance is shared across all callers, so implementations used through this method
		// must not keep per-event state.
		return keyToEnrichment.get(key);
	}
	
	/**
	 * 
	 * @param key
	 * @return a new object that should represent the enrichment with the given key, or null if there is no such enrichment
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public ComplexEventEnrichment getEnrichmentByKey(String key) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
		
		key= displayNamesToKey.get(key);
		if (key==null) {
			return null;
		}
		Constructor<? extends ComplexEventEnrichment> declaredConstructor =keyToConstructor.get(key);
		if (declaredConstructor==null) {
			return null;
		}
		// Unlike the shared path, constructor exceptions propagate to the caller here.
		ComplexEventEnrichment complexEventEnrichment = declaredConstructor.newInstance();
		// The base config object is shared by every instance of this key, not copied.
		complexEventEnrichment.setConfig(keyToBasicConfig.get(key));
		return complexEventEnrichment;
	}
	
	/**
	 * 
	 * @param key
	 * @return a constructor for the enrichment with the given key, or null if there is no such enrichment
	 */
	public Constructor<? extends ComplexEventEnrichment> getConstructor(String key) {
		// Unlike the other lookups, this uses the raw configured key only; display names are not
		// resolved.
		return keyToConstructor.get(key);
	}
	
	/**
	 * 
	 * @param key
	 * @return true iff any enrichment of the given type exists
	 */
	public boolean hasEnrichmentType(String key) {
		return getConstructor(key)!=null;
	}
	
	/**
	 * Maps an alias to its display name and keeps an "ext." prefix around the mapping. For
	 * example, "ext.a1" with alias a1→"disp" yields "ext.disp". Unknown aliases are returned
	 * unchanged.
	 */
	public String getDisplayNameFromAlias(String alias) {
		if (alias == null) {
			return null;
		}
		
		boolean addExtKey = false;
		
		if (alias.startsWith("ext.")) {
			alias = alias.substring("ext.".length());
			addExtKey = true;
		}
		
		// The lookup is case-insensitive, but an unmatched alias keeps its original casing.
		alias = aliasesToDisplayName.getOrDefault(alias, alias);
		if (addExtKey ) {
			alias = "ext." + alias;
		}
		return alias;
	}
}
