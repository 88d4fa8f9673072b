/*
 * Abstract base for principal-searcher factories that reads three optional attributes (settings
 * URL, configuration path and searcher class name) from a configuration element and writes back
 * only those that are non-null. It builds a searcher by instantiating the configured class by
 * name. If that gives no object, it falls back to an overridable default hook, which returns null
 * here. A subclass that overrides neither therefore gets null when no class is configured.
 */
package zalmerio.eye.jaas.base;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.util.XMLUtil;

public abstract class ZalmerioPrincipalSearcherFactory extends AbstractPrincipalSearcheFactory {
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected static final String SEARCHER_CONF_ELE = "SearcherConf";
	
	protected static final String SETTINGS_URL_ATT = "settingsUrl";

	protected static final String CONF_PATH_ATT = "ConfPath";

	protected static final String SEARCHER_CLASS_ATT = "searcherClass";
	
	protected String searcherClass = null;

	protected String confPath = null;
	
	protected String settingsUrl;

	@Override
	public void setConfiguration(Element elem)
	{
		// The superclass reads its own settings first. Each attribute here defaults to null when
		// absent, and updateConfiguration relies on that to leave it out.
		super.setConfiguration(elem);
		
		this.settingsUrl = XMLUtil.getAttribute(elem, SETTINGS_URL_ATT, null);
		this.confPath = XMLUtil.getAttribute(elem, CONF_PATH_ATT, null);		
		this.searcherClass = XMLUtil.getAttribute(elem, SEARCHER_CLASS_ATT, null);		
	}
	
	@Override
	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		
		if (getSettingsUrl() != null) {
			elem.setAttribute(SETTINGS_URL_ATT, getSettingsUrl());
		}
		
		if (confPath != null) {
			elem.setAttribute(CONF_PATH_ATT, confPath);
		}
		
		if (searcherClass != null) {
			elem.setAttribute(SEARCHER_CLASS_ATT, searcherClass);
		}
	}

	/**
	 * @return the settingsUrl
	 */
	public String getSettingsUrl() {
		return settingsUrl;
	}

	/**
	 * @param settingsUrl the settingsUrl to set
	 */
	public void setSettingsUrl(String settingsUrl) {
		this.settingsUrl = settingsUrl;
	}

	
	
	/**
	 * @return the confPath
	 */
	public String getConfPath() {
		return confPath;
	}

	/**
	 * @param confPath the confPath to set
	 */
	public void setConfPath(String confPath) {
		this.confPath = confPath;
	}
	
	

	/**
	 * @return the searcherClass
	 */
	public String getSearcherClass() {
		return searcherClass;
	}

	/**
	 * @param searcherClass the searcherClass to set
	 */
	public void setSearcherClass(String searcherClass) {
		this.searcherClass = searcherClass;
	}

	protected PrincipalSearcher createPrincipalSearcherInstance() {
		
		PrincipalSearcher result = null;
		// An empty or missing class name skips creation by name. If no object results, the default
		// hook decides the result.
		if (searcherClass != null && searcherClass.length() > 0) {
			result = (PrincipalSearcher) ClassResourceManager.createObject(searcherClass);
		}
		
		if (result == null) {
			result = createDefaultPrincipalSearcherIndtance();
		}
		
		return result;
	}
	
	/**
	 * Subclasses override this to supply a fallback searcher. Returning null here makes
	 * createPrincipalSearcherInstance return null when no class is configured.
	 */
	protected PrincipalSearcher createDefaultPrincipalSearcherIndtance(){
		return null;
	}
}
