/*
 * Mutable holder pairing a prefix with a Map, plus optional from and to prefixes and a prefix
 * updater; each field is stored and read through plain accessors with no checks, and setMap keeps
 * the caller's reference.
 */
package zalmerio.eye.search.computation.function.externalres;

import java.util.Map;

public class SearchDataFunctionExternalResources {

	protected Object prefix = null;
	protected Object fromPrefix = null;
	protected Object toPrefix = null;
	protected Map map = null;
	protected ExternalResourcesPrefixUpdater prefixUpdater = null;

	/**
	 * Only prefix and map are set here; fromPrefix, toPrefix and prefixUpdater stay null until
	 * their setters run.
	 */
	public SearchDataFunctionExternalResources(Object prefix, Map map) {
		super();
		this.prefix = prefix;
		this.map = map;
	}

	public Object getPrefix() {
		return prefix;
	}

	public void setPrefix(Object prefix) {
		this.prefix = prefix;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public Object getFromPrefix() {
		return fromPrefix;
	}

	public void setFromPrefix(Object fromPrefix) {
		this.fromPrefix = fromPrefix;
	}

	public Object getToPrefix() {
		return toPrefix;
	}

	public void setToPrefix(Object toPrefix) {
		this.toPrefix = toPrefix;
	}

	public ExternalResourcesPrefixUpdater getPrefixUpdater() {
		return prefixUpdater;
	}

	public void setPrefixUpdater(ExternalResourcesPrefixUpdater prefixUpdater) {
		this.prefixUpdater = prefixUpdater;
	}
}
