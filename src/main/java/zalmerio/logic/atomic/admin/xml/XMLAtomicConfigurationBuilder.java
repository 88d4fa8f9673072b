package zalmerio.logic.atomic.admin.xml;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * Keeps atomic paradigms and their data sources as XML: each AtomicParadigm element holds its
 * data source as an XplgDataSource child. The paradigms are read from any element that holds such
 * elements (a descriptor file, or the AtomicParadigms of an exported transaction paradigm).
 * With a descriptor file, every save and delete writes the whole configuration back to it;
 * without one, changes stay in memory.
 */
public class XMLAtomicConfigurationBuilder extends AtomicConfigurationBuilder {
	public static final String ATOMIC_PARADIGMS_ELE = "AtomicParadigms";
	public static final String DATA_SOURCE_ELE = "XplgDataSource";
	public static final String DS_ID_ATT = "id";
	public static final String DS_NAME_ATT = "name";
	public static final String DS_DESCRIPTION_ATT = "description";
	public static final String DS_NODE_ID_ATT = "nodeId";
	public static final String DS_LBM_ID_ATT = "lbmId";
	public static final String DS_FILTER_ID_ATT = "fullFilterId";
	public static final String DESCRIPTOR_FILE_ATT = "descriptorFile";

	protected Logger log = Logger.getLogger(getClass());

	protected String descriptorFile = null;

	public XMLAtomicConfigurationBuilder() {
	}

	public XMLAtomicConfigurationBuilder(String descriptorFile) {
		this.descriptorFile = descriptorFile;
	}

	/**
	 * Besides the builder handlers, reads the descriptorFile attribute, when given.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		if (elem.hasAttribute(DESCRIPTOR_FILE_ATT)) {
			descriptorFile = elem.getAttribute(DESCRIPTOR_FILE_ATT);
		}
	}

	/**
	 * Reads the descriptor file; without one, or when it cannot be read, the manager holds no
	 * paradigms.
	 */
	public AtomicConfigurationManager createAtomicConfiguration() {
		AtomicConfigurationManager manager = new AtomicConfigurationManager();
		Element root = getDescriptorElement();
		if (root != null) {
			createAtomicConfiguration(manager, root, null);
		}
		manager.setBuilderHandlers(createBuilderHandlers());
		return manager;
	}

	/**
	 * A new manager holding the paradigms found in elem. When this builder has no configuration
	 * yet, the new manager becomes it, so later saves and deletes change that manager.
	 */
	public synchronized AtomicConfigurationManager createAtomicConfiguration(Element elem, HashMap logIdsMapping) {
		AtomicConfigurationManager manager = new AtomicConfigurationManager();
		createAtomicConfiguration(manager, elem, logIdsMapping);
		manager.setBuilderHandlers(createBuilderHandlers());
		if (config == null) {
			config = manager;
		}
		return manager;
	}

	/**
	 * Adds to manager every AtomicParadigm found in elem (at any depth) and its data source, each
	 * linked to the other. The manager's own builder is not called, so nothing is stored by
	 * loading. logIdsMapping, when given, maps a log id in the XML to the log id to use (for
	 * imported descriptors); an id it does not hold is kept.
	 */
	public void createAtomicConfiguration(AtomicConfigurationManager manager, Element elem, HashMap logIdsMapping) {
		if (manager == null || elem == null) {
			return;
		}
		List list = XMLUtil.getElementsByTagName(elem, ZalmerioXMLAtomicParadigmBuilder.ATOMIC_PARADIGM_ELE);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ZalmeRioAtomicParadigm paradigm = (ZalmeRioAtomicParadigm) createAtomicFromDescriptor(e);
			if (paradigm == null) {
				continue;
			}
			XplgDataSource ds = createDataSourceFromDescriptor(e);
			if (ds != null) {
				if (logIdsMapping != null && ds.getLbmId() != null && logIdsMapping.containsKey(ds.getLbmId())) {
					ds.setLbmId((String) logIdsMapping.get(ds.getLbmId()));
				}
				manager.getDataSourcesMap().put(ds.getId(), ds);
				paradigm.setDataSourceId(ds.getId());
				paradigm.setDateSource(ds);
			} else {
				XplgDataSource known = manager.getDataSourceById(paradigm.getDataSourceId());
				if (known != null) {
					paradigm.setDateSource(known);
				}
			}
			manager.setPardigm(paradigm);
		}
	}

	/**
	 * The paradigm's element, made by the builder the paradigm names, or null for a paradigm of
	 * another kind.
	 */
	public Object getAtomicDescriptor(Document doc, AtomicModelParadigm paradigm) {
		if (doc == null || !(paradigm instanceof ZalmeRioAtomicParadigm)) {
			return null;
		}
		return new ZalmerioXMLAtomicParadigmBuilder().getZalmerioParadigmElement(doc, (ZalmeRioAtomicParadigm) paradigm);
	}

	/**
	 * The paradigm of an AtomicParadigm element, read by the builder class it names (the default
	 * builder when it names none or one that cannot be created); null for any other element.
	 */
	public AtomicModelParadigm createAtomicFromDescriptor(Object descriptor) {
		if (!(descriptor instanceof Element)) {
			return null;
		}
		Element elem = (Element) descriptor;
		if (!ZalmerioXMLAtomicParadigmBuilder.ATOMIC_PARADIGM_ELE.equals(elem.getTagName())) {
			return null;
		}
		ZalmerioXMLAtomicParadigmBuilder builder = null;
		String className = elem.getAttribute(ZalmerioXMLAtomicParadigmBuilder.BUILDER_CLASS_ATT);
		if (className != null && className.length() > 0) {
			Object obj = ClassResourceManager.createObject(className);
			if (obj instanceof ZalmerioXMLAtomicParadigmBuilder) {
				builder = (ZalmerioXMLAtomicParadigmBuilder) obj;
			}
		}
		if (builder == null) {
			builder = new ZalmerioXMLAtomicParadigmBuilder();
		}
		return builder.createZalmerioParadigm(elem);
	}

	public Object getDataSourceDescriptor(Document doc, XplgDataSource ds) {
		if (doc == null || ds == null) {
			return null;
		}
		Element elem = doc.createElement(DATA_SOURCE_ELE);
		setAttribute(elem, DS_ID_ATT, ds.getId());
		setAttribute(elem, DS_NAME_ATT, ds.getName());
		setAttribute(elem, DS_DESCRIPTION_ATT, ds.getDescription());
		setAttribute(elem, DS_NODE_ID_ATT, ds.getNodeId());
		setAttribute(elem, DS_LBM_ID_ATT, ds.getLbmId());
		setAttribute(elem, DS_FILTER_ID_ATT, ds.getFullFilterId());
		return elem;
	}

	/**
	 * The data source of an XplgDataSource element, or of the first such child of the given
	 * element (an AtomicParadigm); null when there is none. An empty node or filter id reads as
	 * null.
	 */
	public XplgDataSource createDataSourceFromDescriptor(Object descriptor) {
		if (!(descriptor instanceof Element)) {
			return null;
		}
		Element elem = (Element) descriptor;
		if (!DATA_SOURCE_ELE.equals(elem.getTagName())) {
			elem = XMLUtil.getFirstElementByTagName(elem, DATA_SOURCE_ELE);
			if (elem == null) {
				return null;
			}
		}
		XplgDataSource ds = new XplgDataSource();
		ds.setId(elem.getAttribute(DS_ID_ATT));
		ds.setName(elem.getAttribute(DS_NAME_ATT));
		ds.setDescription(elem.getAttribute(DS_DESCRIPTION_ATT));
		ds.setNodeId(emptyToNull(elem.getAttribute(DS_NODE_ID_ATT)));
		ds.setLbmId(elem.getAttribute(DS_LBM_ID_ATT));
		ds.setFullFilterId(emptyToNull(elem.getAttribute(DS_FILTER_ID_ATT)));
		return ds;
	}

	/**
	 * A paradigm without an id gets the next free number. The configuration holds it and the
	 * descriptor file, when set, is written.
	 */
	public synchronized void saveAtomic(AtomicModelParadigm paradigm) {
		if (paradigm == null) {
			return;
		}
		if (paradigm.getId() == null || paradigm.getId().trim().length() == 0) {
			paradigm.setId(nextParadigmId());
		}
		if (config != null) {
			config.setPardigm(paradigm);
		}
		saveDescriptor();
	}

	public synchronized void deleteAtomic(String id) {
		if (id == null) {
			return;
		}
		if (config != null) {
			config.removePardigm(id);
		}
		saveDescriptor();
	}

	/**
	 * A data source without an id gets the next free number.
	 */
	public synchronized void saveDataSource(XplgDataSource xplgDs) {
		if (xplgDs == null) {
			return;
		}
		if (xplgDs.getId() == null || xplgDs.getId().trim().length() == 0) {
			xplgDs.setId(nextDataSourceId());
		}
		if (config != null) {
			config.getDataSourcesMap().put(xplgDs.getId(), xplgDs);
		}
		saveDescriptor();
	}

	public synchronized void deleteDataSource(String id) {
		if (id == null) {
			return;
		}
		if (config != null) {
			config.getDataSourcesMap().remove(id);
		}
		saveDescriptor();
	}

	/**
	 * Reads the configuration again from the descriptor file; false when there is no file to read.
	 */
	public synchronized boolean reset() {
		Element root = getDescriptorElement();
		if (root == null) {
			return false;
		}
		if (config != null) {
			AtomicConfigurationManager manager = new AtomicConfigurationManager();
			createAtomicConfiguration(manager, root, null);
			config.setParadigms(manager.getParadigms());
			config.setDataSources(manager.getDataSources());
		}
		return true;
	}

	/**
	 * Writes every paradigm, each with its data source, under an AtomicParadigms element.
	 */
	public Element getConfigurationElement(Document doc) {
		Element elem = doc.createElement(ATOMIC_PARADIGMS_ELE);
		if (config == null) {
			return elem;
		}
		ZalmeRioAtomicParadigm[] paradigms = config.getParadigms();
		for (int i = 0; i < paradigms.length; i++) {
			Element e = (Element) getAtomicDescriptor(doc, paradigms[i]);
			if (e == null) {
				continue;
			}
			XplgDataSource ds = config.getDataSourceById(paradigms[i].getDataSourceId());
			if (ds != null) {
				e.appendChild((Element) getDataSourceDescriptor(doc, ds));
			}
			elem.appendChild(e);
		}
		return elem;
	}

	protected void saveDescriptor() {
		if (descriptorFile == null || descriptorFile.length() == 0 || config == null) {
			return;
		}
		try {
			Document doc = XMLUtil.buildXml();
			doc.appendChild(getConfigurationElement(doc));
			XMLUtil.saveXml(doc, new File(descriptorFile));
		} catch (Exception e) {
			log.error("Failed to save atomic configuration to " + descriptorFile, e);
		}
	}

	protected Element getDescriptorElement() {
		if (descriptorFile == null || descriptorFile.length() == 0 || !new File(descriptorFile).exists()) {
			return null;
		}
		Document doc = XMLUtil.parseXML(descriptorFile);
		return doc == null ? null : doc.getDocumentElement();
	}

	protected String nextParadigmId() {
		long max = 0;
		if (config != null) {
			ZalmeRioAtomicParadigm[] paradigms = config.getParadigms();
			for (int i = 0; i < paradigms.length; i++) {
				max = Math.max(max, toLong(paradigms[i].getId()));
			}
		}
		return String.valueOf(max + 1);
	}

	protected String nextDataSourceId() {
		long max = 0;
		if (config != null) {
			XplgDataSource[] dsa = config.getDataSources();
			for (int i = 0; i < dsa.length; i++) {
				max = Math.max(max, toLong(dsa[i].getId()));
			}
		}
		return String.valueOf(max + 1);
	}

	protected static long toLong(String id) {
		try {
			return id == null ? 0 : Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected static String emptyToNull(String value) {
		return (value == null || value.length() == 0) ? null : value;
	}

	protected static void setAttribute(Element elem, String name, String value) {
		elem.setAttribute(name, value == null ? "" : value);
	}
}
