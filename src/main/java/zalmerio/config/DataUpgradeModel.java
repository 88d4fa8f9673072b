package zalmerio.config;

import org.w3c.dom.Element;

/**
 * DataUpgradeModel - represents an element that should be upgraded on load
 *
 */
public interface DataUpgradeModel {
	
	/**
	 * As interface fields these are implicitly public, static and final. They are the XML names of
	 * an upgrade element and its class attribute.
	 */
	final String DAT_UPGRADE_TAG = "DataUpgrade";
	
	final String CLASS_ATT = "class";
	
	
	
	/**
	 * Execute any upgrade related changes before all configuration are loaded
	 * @param dataElem
	 */
	public void upgradeBasicConfiguration(Element dataElem);
	
	/**
	 * Execute any upgrade related changes,  last possible time to make changes at upgrade
	 * @param dataElem
	 */
	public void upgradeEndConfiguration(Element dataElem);
	
	/**
	 * Checks if upgrade need to take place
	 * @param dataElem
	 * @return true if an upgrade is needed
	 */
	public boolean checkForUpdate(Element dataElem);
	
	/**
	 * Executes the upgrade process
	 * @param dataElem
	 * @param className
	 */
	public void doUpdate(Element dataElem, String className) throws Exception;

}
