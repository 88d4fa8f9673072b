package zalmerio.logic.atomic.admin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;

/**
 * Reads and writes the AtomicParadigm element of an atomic paradigm: its id, name, description,
 * type, data source id and filter collection id. The element names this builder in its
 * builderClass attribute, so a subclass that writes more is also the one that reads it back.
 */
public class ZalmerioXMLAtomicParadigmBuilder {

	public static final String ATOMIC_PARADIGM_ELE = "AtomicParadigm";
	public static final String BUILDER_CLASS_ATT = "builderClass";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String DATA_SOURCE_ID_ATT = "dataSourceId";
	public static final String FILTER_COLLECTION_ID_ATT = "filterCollectionId";

	public ZalmerioXMLAtomicParadigmBuilder() {
	}

	/**
	 * Creates a paradigm from its element. A null element gives a paradigm with no values set,
	 * for the caller to fill; an absent attribute reads as an empty string.
	 */
	public ZalmeRioAtomicParadigm createZalmerioParadigm(Element elem) {
		ZalmeRioAtomicParadigm paradigm = new ZalmeRioAtomicParadigm();
		if (elem != null) {
			updateZalmerioParadigm(paradigm, elem);
		}
		return paradigm;
	}

	protected void updateZalmerioParadigm(ZalmeRioAtomicParadigm paradigm, Element elem) {
		paradigm.setId(elem.getAttribute(ID_ATT));
		paradigm.setName(elem.getAttribute(NAME_ATT));
		paradigm.setDescription(elem.getAttribute(DESCRIPTION_ATT));
		paradigm.setType(elem.getAttribute(TYPE_ATT));
		paradigm.setDataSourceId(elem.getAttribute(DATA_SOURCE_ID_ATT));
		paradigm.setFilterCollectionId(elem.getAttribute(FILTER_COLLECTION_ID_ATT));
	}

	/**
	 * Writes the paradigm in the form createZalmerioParadigm reads; null values are written empty.
	 */
	public Element getZalmerioParadigmElement(Document doc, ZalmeRioAtomicParadigm paradigm) {
		Element elem = doc.createElement(ATOMIC_PARADIGM_ELE);
		elem.setAttribute(BUILDER_CLASS_ATT, getClass().getName());
		setAttribute(elem, ID_ATT, paradigm.getId());
		setAttribute(elem, NAME_ATT, paradigm.getName());
		setAttribute(elem, DESCRIPTION_ATT, paradigm.getDescription());
		setAttribute(elem, TYPE_ATT, paradigm.getType());
		setAttribute(elem, DATA_SOURCE_ID_ATT, paradigm.getDataSourceId());
		setAttribute(elem, FILTER_COLLECTION_ID_ATT, paradigm.getFilterCollectionId());
		return elem;
	}

	protected static void setAttribute(Element elem, String name, String value) {
		elem.setAttribute(name, value == null ? "" : value);
	}
}
