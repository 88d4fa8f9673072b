/*
 * Keeps UI property settings for routine, atomic, transaction and edge paradigms behind one
 * eagerly created shared instance. setConfiguration creates a UIPreferencesBuilder from a class
 * name, and each entity read, save and delete is handed to that builder together with a query name
 * and a group type. Without a builder, entity lookups return null and persistence calls do
 * nothing. Global and default properties are also held in memory in UIProperties collections,
 * which inserts and updates change only when there is no builder or the builder reports success.
 * Saving replaces all stored properties of an entity, and the cached properties of transactions
 * and edges can be exported as DOM elements.
 */
package zalmerio.logic.ui.conf;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.brain.repository.RepositoryHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.admin.UIPreferencesBuilder;

public class UIPreferences extends RepositoryHandler {
	public static final String UI_PREF_CONF_ELE = "UIPrefrencesConfiguration";
	public static final String CLASS_KEY = "class";
	
	public static final String PROPERTIES_ELE = "Properties";
	public static final String PROPERTY_ELE = "Property";
	
	/**
	 * Holds the entity id on every exported Property element, including those written for
	 * transaction paradigms.
	 */
	public static final String EDGE_PARADIGM_ID_ATT = "edgeParadigmId";
	public static final String GLOBAL_PROPERTY_ID_ATT = "globalPropertyId";
	public static final String PROPERTY_TYPE_ATT = "propertyType";
	public static final String PROPERTY_NAME_ATT = "propertyName";
	public static final String PROPERTY_KEY_ATT = "propertyKey";
	public static final String PROPERTY_VALUE_ATT = "propertyValue";
;
	/**
	 * Created when the class loads; getInstance returns this one object, and UIProperties reaches
	 * the default properties through it.
	 */
	private static final UIPreferences current = new UIPreferences();
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * These are filled only through the setters below, and the global and default insert, update
	 * and delete methods dereference them without a check, so they must be set before those
	 * methods run.
	 */
	protected UIProperties globalProperties;
	protected UIProperties defaultProperies;
	protected ParadigmInfo paradigmInfo;
	
	/**
	 * Stays null until setConfiguration succeeds; every method that would reach the store checks
	 * it and otherwise uses memory only or returns null.
	 */
	protected UIPreferencesBuilder builder = null;

	/**
	 * The class named in the element's class attribute is instantiated. Any failure is logged and
	 * leaves the previous builder in place, so a failed first call keeps builder null. This must
	 * run before loadConfiguration.
	 */
	public void setConfiguration(Element elem) {
		try {
			builder = (UIPreferencesBuilder) ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY));
		} catch (Exception e) {
			log.error("Failed to set ui prefrences configuration ",e);
		}
	}
	
	/**
	 * Does nothing without a builder.
	 */
	public void loadConfiguration() {
		if(builder != null) {
			builder.loadConfiguration();
		}
	}
	
	public static UIPreferences getInstance() {
		return current;
	}

	/**
	 * The in-memory entry is removed first, before and regardless of the builder call.
	 */
	public void deleteGlobalProperties(String type, String id) {
		globalProperties.removeGlobalProperty(type, id);
		if(builder != null) {
			builder.deleteGlobalProperties(type, id);
		}
	}

	/**
	 * A null property is ignored. The in-memory set changes only when there is no builder or the
	 * builder's insert returns true, so memory holds only what the store accepted.
	 */
	public void insertGlobalProperties(UIProperty property) {
		if(property == null) {
			return;
		}
		
		if(builder == null || builder.insertGlobalProperties(property)){
			globalProperties.addProperty(property);
		}
	}

	/**
	 * The existing entry is found by type and id, so the global collection must be keyed by id for
	 * the match. When one is found it is updated in place with set, so other holders of that
	 * object see the change; otherwise the property is added.
	 */
	public void updateGlobalProperties(UIProperty property) {
		if(builder == null || builder.updateGlobalProperties(property)) {
			UIProperty oldProperty = globalProperties.getProperty(property.getType(), property.getId());
			if(oldProperty != null) {
				oldProperty.set(property);
			} else {
				globalProperties.addProperty(property);
			}
		}
		
	}

	/**
	 * As with the global delete, memory is updated before the builder call, whatever the builder
	 * then does.
	 */
	public void deleteDefaultProperties(String type, String key) {
		defaultProperies.removeGlobalProperty(type, key);
		if(builder != null) {
			builder.deleteDefaultProperties(type, key);
		}
	}

	/**
	 * Memory is updated only when there is no builder or its insert returns true.
	 */
	public void insertDefaultProperties(UIProperty property) {
		if(builder == null || builder.insertDefaultProperties(property)) {
			defaultProperies.addProperty(property);
		}
	}

	/**
	 * Defaults are matched by type and key, not by id; an existing entry is overwritten in place
	 * via set.
	 */
	public void updateDefaultProperties(UIProperty property) {
		if(builder == null || builder.updateDefaultProperties(property)) {
			UIProperty oldProperty = defaultProperies.getProperty(property.getType(), property.getKey());
			if(oldProperty != null) {
				oldProperty.set(property);
			} else {
				defaultProperies.addProperty(property);
			}
			defaultProperies.addProperty(property);
		}
		
	}
	
	/**
	 * Reads only the in-memory defaults; no builder query is made.
	 */
	public UIProperty getDefaultUIPreference(String type, String key) {
		return defaultProperies.getProperty(type,key);
	}
	
	
	//ROUTINE
	public String getPropertyForRoutineAsString(RoutineParadigm routine,String type, String key) {
		// The routine's cached UIProperties answers first when it exists, and it may fall back to
		// the defaults itself. Only without it is the builder queried, with defaults allowed. The
		// property's value is returned, or null when nothing is found.
		UIProperties properties = (UIProperties) routine.getUIObject();
		UIProperty property = null;
		if(properties != null) {
			property = properties.getProperty(type, key);
		} else {
			property = getPropertyForRoutine(routine, type, key, true);
		}
		if(property != null) {
			return property.getValue();
		}
		
		return null;
	}
	
	/**
	 * Queries the builder under the routine group. A miss falls back to the in-memory default only
	 * when checkForDefault is set. A hit goes through the atomic-marker check, which receives the
	 * same flag.
	 */
	public UIProperty getPropertyForRoutine(RoutineParadigm routine, String type, String key, boolean checkForDefault) {
		UIProperty result = getPropertyForEntity(routine.getId(), "getPropertyByRoutine", type, key, UIConstants.ROUTINE_GROUP_TYPE);
		if(result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		} else if(result != null) {
			updateIfSpecialRoutineValues(routine, result, checkForDefault);
		}
		
		return result;	
	}
	
	/**
	 * Work happens only for the marker value, and then the routine is cast, so it must be an
	 * AtomicRoutineParadigm. The result keeps its marker value and gains a reference property.
	 * Example: a routine property of type Images, key icon, value Atomic gets the atomic
	 * paradigm's Images/icon property, or the default Images/icon when the atomic paradigm has
	 * none and checkForDefault is true.
	 */
	protected void updateIfSpecialRoutineValues(RoutineParadigm routine,UIProperty result, boolean checkForDefault) {
		if(result.getValue().equals(UIConstants.USE_ATOMIC_PROPERTY_SPECIAL_VALUE)) {
			result.setReferenceProperty(getPropertyForAtomic(((AtomicRoutineParadigm)routine).getAtomicParadigmID(), result.getType(), result.getKey(), checkForDefault));
		}
	}
	
	/**
	 * All properties are loaded through the routine query and group whatever the node's class, but
	 * the marker is resolved only for AtomicRoutineParadigm nodes, always with defaults allowed.
	 * The properties are changed in place, so the returned collection carries the resolved
	 * references.
	 */
	public UIProperties getAllPropertiesForNode(NodeModelParadigm node, boolean includeDefaults) {
		UIProperties properties = getAllPropertiesForEntity(node.getId(), "getAllPropertiesByRoutine", includeDefaults, UIConstants.ROUTINE_GROUP_TYPE);
		Collection allProperties = properties.getAllProperties();
		Iterator iter = allProperties.iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			if(node instanceof AtomicRoutineParadigm) {
				updateIfSpecialRoutineValues((AtomicRoutineParadigm)node, property, true);
			}
		}
		return properties;
	}
	
	//ATOMIC
	public String getPropertyForAtomicAsString(AtomicModelParadigm paradigm, String type, String key) {
		// Same order as the routine case: the cached UIProperties first, otherwise a builder query
		// by id with defaults allowed.
		UIProperties properties = (UIProperties) paradigm.getUIObject();
		UIProperty property = null;
		if(properties != null) {
			property = properties.getProperty(type, key);
		} else {
			property = getPropertyForAtomic(paradigm.getId(), type, key, true);
		}
		if(property != null) {
			return property.getValue();
		}
		
		return null;
	}
	
	/**
	 * There is no marker handling here. The stored atomic property is returned as is, or the
	 * default when it is missing and checkForDefault is true.
	 */
	public UIProperty getPropertyForAtomic(String atomicPaqradigmId, String type, String key, boolean checkForDefault) {
		UIProperty result = getPropertyForEntity(atomicPaqradigmId, "getPropertyByAtomic", type, key, UIConstants.ATOMIC_GROUP_TYPE);
		if(result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
		
		return result;	
	}
	
	public UIProperties getAllPropertiesForAtomic(String atomicPaqradigmId, boolean includeDefaults ) {
		return getAllPropertiesForEntity(atomicPaqradigmId, "getAllPropertiesByAtomic", includeDefaults, UIConstants.ATOMIC_GROUP_TYPE);
	}
	
	//TRANSACTION
	public String getPropertyForTransactionAsString(TransactionParadigm paradigm,String type, String key) {
		// Cached UIProperties first, otherwise a builder query by id with defaults allowed.
		UIProperties properties = (UIProperties) paradigm.getUIObject();
		UIProperty property = null;
		if(properties != null) {
			property = properties.getProperty(type, key);
		} else {
			property = getPropertyForTransaction(paradigm.getId(), type, key, true);
		}
		if(property != null) {
			return property.getValue();
		}
		
		return null;
	}
	
	public UIProperty getPropertyForTransaction(String transactionPaqradigmId, String type, String key, boolean checkForDefault) {
		UIProperty result = getPropertyForEntity(transactionPaqradigmId, "getPropertyByTransaction", type, key, UIConstants.TRANSACTION_GROUP_TYPE);
		
		if(result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
		
		return result;	
	}
	
	public UIProperties getAllPropertiesForTransaction(String transactionPaqradigmId, boolean includeDefaults) {
		return getAllPropertiesForEntity(transactionPaqradigmId, "getAllPropertiesByTransaction", includeDefaults, UIConstants.TRANSACTION_GROUP_TYPE);
	}
	
	//EDGE
	public String getPropertyForEdgeAsString(EdgeParadigm paradigm, String type, String key, boolean checkForDefault) {
		// Cached UIProperties first, otherwise a builder query by id that passes true for
		// defaults.
		UIProperties properties = (UIProperties) paradigm.getUIObject();
		UIProperty property = null;
		if(properties != null) {
			property = properties.getProperty(type, key);
		} else {
			property = getPropertyForEdge(paradigm.getId(), type, key, true);
		}
		
		if(property != null) {
			return property.getValue();
		}
		
		return null;
	}
	
	public UIProperty getPropertyForEdge(String edgePaqradigmId, String type, String key, boolean checkForDefault) {
		UIProperty result = getPropertyForEntity(edgePaqradigmId, "getPropertyByEdge", type, key, UIConstants.EDGE_GROUP_TYPE);
		
		if(result == null && checkForDefault) {
			result = getDefaultUIPreference(type, key);
		}
		
		return result;	
	}
	
	public UIProperties getAllPropertiesForEdge(String edgePaqradigmId, boolean includeDefaults) {
		return getAllPropertiesForEntity(edgePaqradigmId, "getAllPropertiesByEdge", includeDefaults, UIConstants.EDGE_GROUP_TYPE);
	}
	
	/**
	 * Every single-property lookup goes through here. queryKey names the builder query and
	 * groupType the entity kind, and a null result is treated by the callers as a miss.
	 */
	protected UIProperty getPropertyForEntity(String entityPaqradigmId, String queryKey, String type, String key, String groupType) {
		return(builder != null) ? builder.getPropertyForEntity(entityPaqradigmId, queryKey, type, key, groupType) : null;
	}
	
	/**
	 * Returns null without a builder, so callers that iterate the result, such as
	 * getAllPropertiesForNode, need a configured builder.
	 */
	protected UIProperties getAllPropertiesForEntity(String entityPaqradigmId, String queryKey, boolean includeDefaults, String groupType) {
		return (builder != null ) ? builder.getAllPropertiesForEntity(entityPaqradigmId, queryKey, includeDefaults, groupType) : null;
	}
	
	/**
	 * Synchronized on the shared instance like the other persistence methods, so a delete cannot
	 * run in the middle of another thread's delete-then-insert save.
	 */
	public synchronized void deletePropertiesForRoutine(String routineParadigmId) {
		deletePropertiesForEntity(routineParadigmId, "deletePropertiesForRoutine");
	}

	/**
	 * Stores the routine's cached UIProperties under its id. A null paradigm is ignored, while a
	 * null cached object only removes what is stored.
	 */
	public synchronized void saveProperties(RoutineParadigm paradigm) {
		if(paradigm == null) {
			return;
		}
		savePropertiesForRoutine(paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}

	/**
	 * Everything stored for the id is deleted first, and then each current property is inserted
	 * one at a time, so the store ends up matching this set. The lock is reentrant, so the nested
	 * synchronized calls proceed while it is held.
	 */
	public synchronized void savePropertiesForRoutine(String routineParadigmId, UIProperties properties) {
		deletePropertiesForRoutine(routineParadigmId);

		if(properties == null) {

			return;
		}

		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			insertPropertyForRoutine(routineParadigmId, property);
		}
	}

	/**
	 * The insert query name and the last-id query name are both passed to the builder unchanged.
	 */
	public synchronized void insertPropertyForRoutine(String routineParadigmId, UIProperty property) {
		insertPropertyForEntity(routineParadigmId, "insertPropertyForRoutine", "getLastRoutinePropertyId", property);
	}
	
	
	public synchronized void deletePropertiesForAtomic(String atomicParadigmId) {
		deletePropertiesForEntity(atomicParadigmId, "deletePropertiesForAtomic");
	}
	public synchronized void saveProperties(AtomicModelParadigm paradigm) {
		if(paradigm == null) {
			return;
		}

		savePropertiesForAtomic(paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}
	
	/**
	 * Same delete-then-insert sequence as the routine variant.
	 */
	public synchronized void savePropertiesForAtomic(String atomicParadigmId, UIProperties properties) {
		deletePropertiesForAtomic(atomicParadigmId);

		if(properties == null) {
			return;
		}

		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			insertPropertyForAtomic(atomicParadigmId, property);
		}
	} 
	
	
	
	public synchronized void insertPropertyForAtomic(String atomicParadigmId, UIProperty property) {
		insertPropertyForEntity(atomicParadigmId, "insertPropertyForAtomic", "getLastAtomicPropertyId", property);
	}
	
	public synchronized void deletePropertiesForTransaction(String transactionParadigmId) {
		deletePropertiesForEntity(transactionParadigmId, "deletePropertiesForTransaction");
	}
	
	
	public synchronized void saveProperties(TransactionParadigm paradigm) {
		if(paradigm == null) {
			return;
		}

		savePropertiesForTransaction(paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}

	/**
	 * Same delete-then-insert sequence as the routine variant.
	 */
	public synchronized void savePropertiesForTransaction(String transactionParadigmId, UIProperties properties) {
		deletePropertiesForTransaction(transactionParadigmId);

		if(properties == null) {
			return;
		}

		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			insertPropertyForTransaction(transactionParadigmId, property);
		}
	} 
	
	public synchronized void insertPropertyForTransaction(String transactionParadigmId, UIProperty property) {
		insertPropertyForEntity(transactionParadigmId, "insertPropertyForTransaction", "getLastTransactionPropertyId", property);
	}
	
	public synchronized void deletePropertiesForEdge(String edgeParadigmId) {
		deletePropertiesForEntity(edgeParadigmId, "deletePropertiesForEdge");
	}
	
	public synchronized void saveProperties(EdgeParadigm paradigm) {
		if(paradigm == null) {
			return;
		}

		savePropertiesForEdge(paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}
	
	/**
	 * Same delete-then-insert sequence as the routine variant.
	 */
	public synchronized void savePropertiesForEdge(String edgeParadigmId, UIProperties properties) {
		deletePropertiesForEdge(edgeParadigmId);

		if(properties == null) {
			return;
		}

		Iterator iter = properties.getAllProperties().iterator();
		while(iter.hasNext()) {
			UIProperty property = (UIProperty) iter.next();
			insertPropertyForEdge(edgeParadigmId, property);
		}
	} 
	
	public synchronized void insertPropertyForEdge(String edgeParadigmId, UIProperty property) {
		insertPropertyForEntity(edgeParadigmId, "insertPropertyForEdge", "getLastEdgePropertyId", property);
	}
	
	/**
	 * Without a builder nothing is removed from any store.
	 */
	protected void deletePropertiesForEntity(String entityPaqradigmId , String queryKey) {
		if(builder != null) {
			builder.deletePropertiesForEntity(entityPaqradigmId, queryKey);
		}
	}
	
	/**
	 * Without a builder the property is not stored anywhere.
	 */
	protected void insertPropertyForEntity(String entityPaqradigmId, String queryKey, String queryLastId,  UIProperty property) {
		if(builder != null) {
			builder.insertPropertyForEntity(entityPaqradigmId, queryKey, queryLastId, property);
		}
	}
	
	public UIProperties getDefaultProperies() {
		return defaultProperies;
	}
	
	public void setDefaultProperies(UIProperties defaultProperies) {
		this.defaultProperies = defaultProperies;
	}

	public UIProperties getGlobalProperties() {
		return globalProperties;
	}

	public void setGlobalProperties(UIProperties globalProperties) {
		this.globalProperties = globalProperties;
	}

	public ParadigmInfo getParadigmInfo() {
		return paradigmInfo;
	}

	public void setParadigmInfo(ParadigmInfo paradigmInfo) {
		this.paradigmInfo = paradigmInfo;
	}

	/**
	 * Returns null for a null paradigm; otherwise exports the paradigm's cached UIProperties.
	 */
	public Element getPropertiesForTransactionXMLElement(Document doc, TransactionParadigm paradigm) {
		if(paradigm == null) {
			return null;
		}

		return getPropertiesForEntityXMLElement(doc, paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}
	
	public Element getPropertiesForEdgeXMLElement(Document doc, EdgeParadigm paradigm) {
		if(paradigm == null) {
			return null;
		}

		return getPropertiesForEntityXMLElement(doc, paradigm.getId(), (UIProperties) paradigm.getUIObject());
	}
	
	/**
	 * Builds one Properties element with a Property child for each property, in the unspecified
	 * order of the set from getAllProperties. Null properties give null, and null children are
	 * skipped. An exception is logged and whatever was built so far is returned, which is null if
	 * the Properties element itself could not be created.
	 */
	protected Element getPropertiesForEntityXMLElement(Document doc, String entityParadigmId, UIProperties properties) {
		Element elem = null;
		if(properties == null) {
			return elem;
		}

		try {
			elem = doc.createElement(PROPERTIES_ELE);
			
			Iterator iter = properties.getAllProperties().iterator();
			while(iter.hasNext()) {
				UIProperty property = (UIProperty) iter.next();
				Element e = getPropertyForEntityXMLElement(doc, entityParadigmId, property);
				if(e != null) {
					elem.appendChild(e);
				}
			}
		} catch (Exception e) {
			log.error("failed to create edge properties element for entity "+ entityParadigmId, e);
		}

		return elem;
	} 
	
	/**
	 * Writes the entity id, a global-property id, the type, and the property's orig name, key and
	 * value, not the resolved value. A missing doc is replaced by a new one from XMLUtil.buildXml.
	 * On error the property's key, name and value are logged, and the element built so far is
	 * returned.
	 */
	protected Element getPropertyForEntityXMLElement(Document doc, String entityPaqradigmId,  UIProperty property) {
		Element elem = null;
		UIProperty result = null;
		try {
			if(doc == null) {
				doc = XMLUtil.buildXml();
			}
			elem = doc.createElement(UIPreferences.PROPERTY_ELE);
			elem.setAttribute(EDGE_PARADIGM_ID_ATT,entityPaqradigmId);
			UIProperty refProperty = property.getReferenceProperty();
			// Only a reference property flagged global supplies its id; in every other case,
			// including no reference at all, the constant below is written.
			if(refProperty != null && refProperty.isGlobal()) {
				elem.setAttribute(GLOBAL_PROPERTY_ID_ATT, refProperty.getId());
			} else {
				elem.setAttribute(GLOBAL_PROPERTY_ID_ATT, String.valueOf(4));
			}
			elem.setAttribute(PROPERTY_TYPE_ATT, property.getType());
			elem.setAttribute(PROPERTY_NAME_ATT, property.getOrigName());
			elem.setAttribute(PROPERTY_KEY_ATT, property.getOrigKey());
			elem.setAttribute(PROPERTY_VALUE_ATT, property.getOrigValue());

		} catch (Exception e) {
			log.error("Failed to insertPropertyForEntity for "+entityPaqradigmId +" with property - " + ((property == null) ? "null" : (property.getKey()+","+property.getName()+","+property.getValue())), e);
		}

		return elem;
	}

	/**
	 * Reloads through the builder only; the in-memory collections are not cleared here.
	 */
	public void reset() {
		loadConfiguration();
	}
}
