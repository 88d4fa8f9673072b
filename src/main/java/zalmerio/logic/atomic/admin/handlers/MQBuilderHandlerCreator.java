/*
 * Builds MQ builder handlers whose data source and data mapping come from two XML files. The
 * dsFile and mappingFile attributes name these files, and each path is resolved under
 * Configuration.ZALMERIO_ROOT_PATH. createBuilderHandler parses both files, attaches the results
 * to the new handler and records each file's modification time. isConfigurationChanged compares
 * those times with the files on disk, and updateBuilderHandler reloads only the file whose time is
 * newer. The save methods write a data source or a mapping back to the same paths, in the element
 * layout that loading reads.
 */
package zalmerio.logic.atomic.admin.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;
import zalmerio.logic.atomic.data.MQAtomicBuilderHandler;
import zalmerio.logic.data.mapping.mq.MQConfiguration;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQMessageMetaDataCollection;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

public class MQBuilderHandlerCreator extends BuilderHandlerCreator {

	public static final String DS_MAPPING_ELE = "DSMappingConfiguration";
	public static final String DS_ELE = "DSConfiguration";
	public static final String MAPPING_FILE_ATT = "mappingFile";
	public static final String DS_FILE_ATT = "dsFile";
	public static final String DATA_MAP_ELE = "MQDataMapping";
	public static final String MAP_KEY_ELE = "MapKey";
	public static final String MAP_KEY_PROPERTY_ELE = "MapKeyProperty";
	public static final String MAP_KEYS_COLLECTION_ELE = "MapKeysCollection";

	public static final String MQ_DATA_SOURCE_ELE = "MQDataSource";
	public static final String ELEMENT_ATT = "elementName";
	public static final String ATTRIBUTE_ATT = "attributeName";
	public static final String VALUE_ATT = "value";
	public static final String REF_ATT = "referenceKey";
	public static final String KEY_ATT = "key";

	protected String mappingFilePath;
	protected String dsFilePath;

	/**
	 * These hold the modification times taken when each file was last parsed. They are zero before
	 * any load, so an existing file counts as changed until it is loaded.
	 */
	protected long dsLastModified;
	protected long mappingLastModified;

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (mappingFilePath != null) {
			elem.setAttribute(MAPPING_FILE_ATT, mappingFilePath);
		}
		if(dsFilePath != null) {
			elem.setAttribute(DS_FILE_ATT, dsFilePath);
		}

		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		mappingFilePath = elem.getAttribute(MAPPING_FILE_ATT);
	    dsFilePath = elem.getAttribute(DS_FILE_ATT);
	}

	@Override
	public AtomicBuilderHandler createBuilderHandler() {
		// Both file paths are required; without either one, not even the base handler is created.
		if (mappingFilePath == null || dsFilePath == null) {
			return null;
		}

		// The configured class must be an MQAtomicBuilderHandler for this cast to succeed. The
		// base call also stores the handler in the inherited field that updateBuilderHandler later
		// uses.
		MQAtomicBuilderHandler handler = (MQAtomicBuilderHandler) super.createBuilderHandler();
		if (handler == null) {
			return null;
		}
		handler.setMqDataSource(createDataSource());
		handler.setDataMapping(createDataMapping());

		return handler;
	}

	protected MQDataSource createDataSource() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + dsFilePath);
		// The time is read before parsing, so an edit that lands during the parse still looks
		// newer at the next check.
		dsLastModified = f.lastModified();
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		Element e = doc.getDocumentElement();

		return createDataSource(e);
	}

	protected MQDataSource createDataSource(Element e) {
		MQDataSource ds = new MQDataSource();
		// The MQ configuration and the metadata collection are both configured from the same root
		// element of the data source file.
		ds.setMQConfiguration(createMQConfiguration(e));
		ds.setMetaDataCollection(createMQMetaDataCollection(e));

		return ds;
	}

	protected MQConfiguration createMQConfiguration(Element elem) {
		MQConfiguration config = new MQConfiguration();
		config.setConfiguration(elem);

		return config;
	}

	protected MQMessageMetaDataCollection createMQMetaDataCollection(Element elem) {
		MQMessageMetaDataCollection col = new MQMessageMetaDataCollection();
		col.setConfiguration(elem);

		return col;
	}

	/**
	 * This method is synchronized on the creator, so concurrent loads parse and stamp
	 * mappingLastModified one at a time.
	 */
	protected synchronized MQXMLLinearDataMapping createDataMapping() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + mappingFilePath);
		mappingLastModified = f.lastModified();
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		Element e = doc.getDocumentElement();

		return createDataMapping(e);
	}

	protected synchronized MQXMLLinearDataMapping createDataMapping(Element elem) {

		MQXMLLinearDataMapping result = new MQXMLLinearDataMapping();
		// Only the first MQDataMapping element is read, and each MapKeysCollection child under it
		// becomes one key map.
		Element mapElem = XMLUtil.getFirstElementByTagName(elem, DATA_MAP_ELE);
		if (mapElem != null) {
			List colList = XMLUtil.getChildsElementsByTagName(mapElem, MAP_KEYS_COLLECTION_ELE);
			for (int i = 0; i < colList.size(); i++) {
				ArrayList elementsNames = new ArrayList();
				ArrayList attributesNames = new ArrayList();
				ArrayList values = new ArrayList();
				Element colElem = (Element) colList.get(i);
				List list = XMLUtil.getChildsElementsByTagName(colElem, MAP_KEY_ELE);
				String value = null;
				for (int j = 0; j < list.size(); j++) {
					Element e = (Element) list.get(j);
					// value is set again for every MapKey. A MapKey without a value attribute
					// therefore adds null instead of the previous key's value.
					if (e.hasAttribute(VALUE_ATT)) {
						value = e.getAttribute(VALUE_ATT);
					} else {
						value = null;
					}
					// The three lists grow together, so index j in each describes the same MapKey.
					// For example, two MapKey children give three arrays of length two.
					elementsNames.add(e.getAttribute(ELEMENT_ATT));
					attributesNames.add(e.getAttribute(ATTRIBUTE_ATT));
					values.add(value);
				}
				Properties metaData = new Properties();
				List propList = XMLUtil.getChildsElementsByTagName(colElem, MAP_KEY_PROPERTY_ELE);
				String key = null;
				for (int j = 0; j < propList.size(); j++) {
					Element e = (Element) propList.get(j);
					// If two MapKeyProperty elements share a key, the later one overwrites the
					// earlier one in metaData.
					key = e.getAttribute(KEY_ATT);
					value = e.getAttribute(VALUE_ATT);
					metaData.setProperty(key, value);
				}

				// A collection with neither MapKey nor MapKeyProperty children is skipped. Any
				// other collection is added with its referenceKey attribute as the reference.
				if (list.size() != 0 || propList.size() != 0)
					result.addKeyMap((String[]) elementsNames.toArray(new String[elementsNames.size()]),
							(String[]) attributesNames.toArray(new String[attributesNames.size()]),
							(String[]) values.toArray(new String[values.size()]), colElem.getAttribute(REF_ATT),
							metaData);
			}

		}

		return result;
	}

	public void save(MQDataSource ds) throws Exception {
		Document doc = XMLUtil.buildXml();
		Element elem = getMQDataSourceElement(doc, ds);
		doc.appendChild(elem);
		// As in loading, saving prefixes the path with ZALMERIO_ROOT_PATH.
		XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + dsFilePath));

	}

	public void save(MQXMLLinearDataMapping mapping) throws Exception {
		Document doc = XMLUtil.buildXml();
		// The root is DSMappingConfiguration with MQDataMapping nested inside it, which is where
		// createDataMapping looks below the document element.
		Element elem = doc.createElement(DS_MAPPING_ELE);
		if (mapping != null) {
			Element mapElem = getDataMappingElement(doc, mapping);
			if (mapElem != null) {
				elem.appendChild(mapElem);
			}
		}
		doc.appendChild(elem);
		// Saves with the mapping path prefixed by ZALMERIO_ROOT_PATH, as in
		// createDataMapping.
		XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + mappingFilePath));

	}

	/**
	 * Builds the data source element from its MQ configuration and metadata collection.
	 */
	protected Element getMQDataSourceElement(Document doc, MQDataSource ds) {
		Element e = doc.createElement(MQ_DATA_SOURCE_ELE);

		MQConfiguration mqc = ds.getMQConfiguration();
		if (mqc != null) {
			Element mqcElem = mqc.getConfiguration(doc);
			if (mqcElem != null) {
				e.appendChild(mqcElem);
			}
		}

		MQMessageMetaDataCollection col = ds.getMetaDataCollection();
		if (col != null) {
			Element colElem = col.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}

		return e;
	}

	/**
	 * Builds the data mapping element, one keys collection per map key.
	 */
	protected Element getDataMappingElement(Document doc, MQXMLLinearDataMapping mapping) {
		Element result = doc.createElement(DATA_MAP_ELE);

		Set set = mapping.getKeysSet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			MQXMLLinearDataMapping.MapKey key = (MQXMLLinearDataMapping.MapKey) iter.next();
			Element keyColElem = doc.createElement(MAP_KEYS_COLLECTION_ELE);
			if (key.ref != null) {
				keyColElem.setAttribute(REF_ATT, key.ref);
			}
			// attributesName and values are indexed by the length of elementsName, so all three
			// must be at least that long. Null attribute names and values are left off the element
			// rather than written.
			for (int i = 0; i < key.elementsName.length; i++) {
				Element keyElem = doc.createElement(MAP_KEY_ELE);
				keyElem.setAttribute(ELEMENT_ATT, key.elementsName[i]);
				if (key.attributesName[i] != null) {
					keyElem.setAttribute(ATTRIBUTE_ATT, key.attributesName[i]);
				}
				if (key.values[i] != null) {
					keyElem.setAttribute(VALUE_ATT, key.values[i]);
				}
				keyColElem.appendChild(keyElem);
			}

			// properties
			if (key.metaDataProp != null) {
				// Properties are written in the order their key set iterates, not necessarily the
				// order they were read.
				Iterator iterator = key.metaDataProp.keySet().iterator();
				while (iterator.hasNext()) {
					String propKey = (String) iterator.next();
					String propValue = key.metaDataProp.getProperty(propKey);
					Element keyPropElem = doc.createElement(MAP_KEY_PROPERTY_ELE);
					keyPropElem.setAttribute(KEY_ATT, propKey);
					if (propValue != null) {
						keyPropElem.setAttribute(VALUE_ATT, propValue);
					}
					keyColElem.appendChild(keyPropElem);
				}
			}
			result.appendChild(keyColElem);

		}
		return result;
	}

	@Override
	public boolean isConfigurationChanged() {
		// The mapping is checked first, and if it has already changed, the data source file is not
		// examined.
		return isDataMappingChanged() || isDataSourceChanged();
	}

	protected boolean isDataMappingChanged() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + mappingFilePath);
		// A missing file reports a lastModified of zero, so it never counts as changed.
		return mappingLastModified < f.lastModified();
	}

	protected boolean isDataSourceChanged() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + dsFilePath);
		return dsLastModified < f.lastModified();
	}

	@Override
	protected void updateBuilderHandler(AtomicBuilderHandler handler) {
		super.updateBuilderHandler(handler);
		MQAtomicBuilderHandler mqHandler = (MQAtomicBuilderHandler) handler;
		// The handler keeps its existing mapping object, and the freshly parsed mapping is handed
		// to it through set.
		if (isDataMappingChanged()) {
			MQXMLLinearDataMapping mapping = mqHandler.getDataMapping();
			mapping.set(createDataMapping());
		}

		if (isDataSourceChanged()) {
			// The current data source is closed before the one parsed from the file is set on the
			// same object.
			mqHandler.getMqDataSource().close();
			mqHandler.getMqDataSource().setDataSource(createDataSource());
		}
	}

}
