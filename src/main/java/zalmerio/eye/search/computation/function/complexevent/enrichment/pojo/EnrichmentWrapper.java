package zalmerio.eye.search.computation.function.complexevent.enrichment.pojo;

/**
 * One entry of the enrichments configuration file: the enrichment key, the class that implements
 * it and its basic configuration.
 */
public class EnrichmentWrapper {

	/**
	 * the enrichment key
	 */
	private String key;

	/**
	 * full name of the enrichment class (needs a no-arg constructor)
	 */
	private String className;

	/**
	 * the basic configuration of the enrichment
	 */
	private EnrichmentConfig config;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public EnrichmentConfig getConfig() {
		return config;
	}

	public void setConfig(EnrichmentConfig config) {
		this.config = config;
	}
}
