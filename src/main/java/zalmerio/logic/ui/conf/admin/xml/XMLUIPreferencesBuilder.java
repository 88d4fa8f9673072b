/*
 * Loads UI preference settings and paradigm info from three XML files under the repository config
 * directory and installs them into the UIPreferences singleton. loadConfiguration drives three
 * independent loaders: default properties, global properties, then paradigm info. Each loader
 * builds a fresh container, fills it only when its file exists and parses to a document with a
 * root element, and always installs the result, even if empty. The shared parsing helpers walk a
 * wrapper element and turn each child element's attributes into one property object. The
 * entity-level and write methods return fixed results and never touch the files.
 */
package zalmerio.logic.ui.conf.admin.xml;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.conf.ParadigmInfo;
import zalmerio.logic.ui.conf.ParadigmInfoProperty;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.conf.admin.UIPreferencesBuilder;

public class XMLUIPreferencesBuilder extends UIPreferencesBuilder {
	
	/**
	 * Resolved once per instance from Configuration.ZALMERIO_ROOT_PATH, which must end with a
	 * separator because "conf/logic/repository" is appended by plain string concatenation.
	 */
	protected File repositoryConfigDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository").getAbsoluteFile();
	
	/**
	 * Field initializers run in declaration order, so repositoryConfigDir is already set when
	 * these three paths are resolved against it.
	 */
	protected File defaultFilePath = new File(repositoryConfigDir, "general/preferencesDefault.xml");
	
	protected File globalFilePath = new File(repositoryConfigDir, "general/preferencesGlobal.xml");
	
	protected File paradigmInfoFilePath = new File(repositoryConfigDir, "general/paradigmInfo.xml");
	
	public static final String PROPERTIES_ELE = "Properties";
	
	public static final String PROPERTY_ELE = "Property";
	
	public static final String EDGE_PARADIGM_ID_ATT = "edgeParadigmId";
	
	public static final String GLOBAL_PROPERTY_ID_ATT = "globalPropertyId";
	
	public static final String PROPERTY_TYPE_ATT = "propertyType";
	
	public static final String PROPERTY_NAME_ATT = "propertyName";
	
	public static final String PROPERTY_KEY_ATT = "propertyKey";
	
	public static final String PROPERTY_VALUE_ATT = "propertyValue";
	
	public static final String PROPERTY_ID_ATT = "id";
	
	public static final String PROPERTY_GROUP_TYPE_ATT = "groupType";
	
	public static final String PARADIGM_INFO_ELE = "ParadigmInfo";
	
	public static final String PARADIGM_INFO_PROPERTY_ELE = "ParadigmInfoProperty";
	
	public static final String INFO_DESC_ATT = "desc";
	
	public static final String INFO_NAME_ATT = "name";
	
	public static final String INFO_KEY_ATT = "key";
	
	public static final String INFO_VALUE_ATT = "value";
	
	public static final String INFO_IS_DEFAULT_ATT = "isDefault";
	
	
	/**
	 * Returns false for any arguments; no method of this class writes to the XML files.
	 */
	@Override
	public boolean deleteDefaultProperties(String type, String key) {
		return false;
	}

	@Override
	public boolean deleteGlobalProperties(String type, String id) {
		return false;
	}

	@Override
	public boolean deletePropertiesForEntity(String entityPaqradigmId, String queryKey) {
		return false;
	}

	/**
	 * Returns a new empty UIProperties whatever the arguments, so no per-entity properties come
	 * from this class.
	 */
	@Override
	public UIProperties getAllPropertiesForEntity(String entityPaqradigmId,	String queryKey, boolean includeDefaults, String groupType) {
		
		return new UIProperties();
	}

	@Override
	public UIProperty getPropertyForEntity(String entityPaqradigmId, String queryKey,
			String type, String key, String groupType) {
		return null;
	}

	@Override
	public boolean insertDefaultProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean insertGlobalProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean insertPropertyForEntity(String entityPaqradigmId, String queryKey, String queryLastId, UIProperty property) {
		return false;
	}

	@Override
	public void setConfiguration(Element elem) {
		
	}

	@Override
	public boolean updateDefaultProperties(UIProperty property) {
		return false;
	}

	@Override
	public boolean updateGlobalProperties(UIProperty property) {
		return false;
	}
	
	
	/**
	 * Each call replaces all three UIPreferences entries, so calling it again discards anything
	 * set on them since the last load.
	 */
	@Override
	public void loadConfiguration() {
		loadDefaultProperties();
		loadGlobalProperties();
		
		loadParadigmInfo();
	}

	protected void loadDefaultProperties() {
		UIProperties defaultProperties = new UIProperties();
		// The defaults container is built with setCheckForDefaults(false), while
		// loadGlobalProperties uses the UIProperties(true) constructor instead.
		defaultProperties.setCheckForDefaults(false);
		
		// A missing file, a failed parse or a document without a root element all fall through, so
		// an empty default set still replaces the previous one.
		if (defaultFilePath.exists()) {
			Document doc = XMLUtil.parseXML(defaultFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadProperties(docElem, defaultProperties);
				}
			}	
		}
		
		UIPreferences.getInstance().setDefaultProperies(defaultProperties);
	}

	protected void loadGlobalProperties() {
		UIProperties globalProperties = new UIProperties(true);
		
		if (globalFilePath.exists()) {
			Document doc = XMLUtil.parseXML(globalFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadProperties(docElem, globalProperties);
				}
			}	
		}
		
		UIPreferences.getInstance().setGlobalProperties(globalProperties);
	}

	/**
	 * Reassigns elem to the Properties element found under the given element; without one,
	 * properties is left unchanged.
	 */
	protected void loadProperties(Element elem, UIProperties properties) {
		elem = XMLUtil.getElementByTagName(elem, PROPERTIES_ELE);
		if(elem == null) {
			return;
		}
		
		// Each Property element becomes one UIProperty, added in the order XMLUtil returns them.
		List list = XMLUtil.getElementsByTagName(elem, PROPERTY_ELE);
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			UIProperty property = createUIProperty(e);
			properties.addProperty(property);
		}
	}
	
	/**
	 * Every attribute falls back to an empty string, so <Property propertyName="x"/> yields name
	 * "x" with empty type, key, value, id and groupType.
	 */
	public UIProperty createUIProperty(Element elem) {
		UIProperty property = new UIProperty();
		property.setName(XMLUtil.getAttribute(elem, PROPERTY_NAME_ATT, ""));
		property.setType(XMLUtil.getAttribute(elem, PROPERTY_TYPE_ATT, ""));
		property.setKey(XMLUtil.getAttribute(elem, PROPERTY_KEY_ATT, ""));
		property.setValue(XMLUtil.getAttribute(elem, PROPERTY_VALUE_ATT, ""));
		property.setId(XMLUtil.getAttribute(elem, PROPERTY_ID_ATT, ""));
		property.setGroupType(XMLUtil.getAttribute(elem, PROPERTY_GROUP_TYPE_ATT, ""));
		
		return property;
	}
	
	/**
	 * Follows the same missing-file and failed-parse fallbacks as loadDefaultProperties,
	 * installing an empty ParadigmInfo in those cases.
	 */
	public void loadParadigmInfo() {
		ParadigmInfo paradigmInfo = new ParadigmInfo();
		
		if (paradigmInfoFilePath.exists()) {
			Document doc = XMLUtil.parseXML(paradigmInfoFilePath.getAbsolutePath());
			if (doc != null) {
				Element docElem = doc.getDocumentElement();
				if (docElem != null) {
					loadParadigmInfo(docElem, paradigmInfo);
				}
			}	
		}
		
		UIPreferences.getInstance().setParadigmInfo(paradigmInfo);
	}
	
	public void loadParadigmInfo(Element elem, ParadigmInfo paradigmInfo) {
		elem = XMLUtil.getElementByTagName(elem, PARADIGM_INFO_ELE);
		if(elem == null) {
			return;
		}
		
		List list = XMLUtil.getElementsByTagName(elem, PARADIGM_INFO_PROPERTY_ELE);
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			
			ParadigmInfoProperty property = new ParadigmInfoProperty();
			
			property.setName(XMLUtil.getAttribute(e, INFO_NAME_ATT, ""));
			property.setDescription(XMLUtil.getAttribute(e, INFO_DESC_ATT, ""));
			property.setKey(XMLUtil.getAttribute(e, INFO_KEY_ATT, ""));
			property.setValue(XMLUtil.getAttribute(e, INFO_VALUE_ATT, ""));
			// An element without isDefault is read as not default, since the fallback is false.
			property.setDefault(XMLUtil.getAttribute(e, INFO_IS_DEFAULT_ATT, false));
			
			paradigmInfo.addParadigmInfoProperty(property);
		}
	}

}
