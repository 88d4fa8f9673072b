/*
 * Abstract contract for a repository-backed store of UI preferences. setConfiguration supplies the
 * element and loadConfiguration loads it. Global properties are deleted by instance id and
 * property name, and default properties by object type and property name; inserts and updates take
 * a whole UIProperty. Per-entity methods fetch one property, list all of them, insert or delete.
 * The boolean results report success to the caller.
 */
package zalmerio.logic.ui.conf.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.logic.brain.repository.RepositoryHandler;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;

public abstract class UIPreferencesBuilder extends RepositoryHandler {
	protected Logger log = Logger.getLogger(getClass()); 
	/**
	 * Stored XML must use this element name exactly as spelled.
	 */
	public static final String UI_PREF_ELE 		= "UIPrefrences";

	public abstract void setConfiguration(Element elem);
	
	public abstract void loadConfiguration();

	public abstract boolean deleteGlobalProperties(String instanceId, String propertyName);

	public abstract boolean insertGlobalProperties(UIProperty property);

	public abstract boolean updateGlobalProperties(UIProperty uiProperty);

	public abstract boolean deleteDefaultProperties(String objectType, String propertyName);

	public abstract boolean insertDefaultProperties(UIProperty uiProperty);

	public abstract boolean updateDefaultProperties(UIProperty uiProperty);

	public abstract UIProperty getPropertyForEntity(String instanceId, String entityClass, String entityId, String groupType, String propertyName);
	
	public abstract UIProperties getAllPropertiesForEntity(String instanceId, String entityClass, boolean includeDefaults, String groupType);

	/**
	 * Takes the properties to delete as an XML string together with a group type, not as ids.
	 */
	public abstract boolean deletePropertiesForEntity(String propertyXML,String groupType);

	public abstract boolean insertPropertyForEntity(String instanceId, String entityClass, String entityId, UIProperty uiProperty);

}
