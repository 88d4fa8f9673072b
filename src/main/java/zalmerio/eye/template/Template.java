/*
 * Template that holds identity attributes, a raw XML configuration element and metadata, and
 * round-trips them through a DOM element. setConfiguration fills the fields from a "Template"
 * element. getConfiguration builds a new element owned by the given document and nests
 * buildFromData's output under an "XmlConfiguration" child. Subclasses can override getType and
 * buildFromData to change what is written, and the element records the concrete class name so a
 * loader can recreate the right subclass.
 */
package zalmerio.eye.template;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;

public class Template implements XmlCofingFile {
	public static final String TEMPLATE_TYPE_SIMPLE = "simple";

	public static final String TEMPLATE_TAG = "Template";
	public static final String TEMPLATE_CONF_TAG = "XmlConfiguration";

	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";
	public static final String UID_ATT = "uid";
	public static final String DESC_ATT = "descriptioner";
	public static final String CLS_ATT = "class";
	public static final String TYPE_ATT = "type";

	protected String name;

	protected String description;
	protected String id;
	protected String uid;
	protected Element xmlconfiguration;

	protected MetaData metaData = new MetaData();

	public void setName(String _name) {
		name = _name;
	}

	public void setId(String _id) {
		id = _id;
	}

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setXmlData(Element elem) {
		xmlconfiguration = elem;
	}

	public Element getXmlData() {
		return xmlconfiguration;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String _description) {
		description = _description;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return TEMPLATE_TYPE_SIMPLE;
	}

	/**
	 * Under DOM rules, getAttribute returns an empty string for a missing attribute, so fields
	 * read here are never null. getElementsByTagName searches all descendants, so item(0) is the
	 * first match at any depth. A missing XmlConfiguration child leaves the XML data null.
	 */
	public void setConfiguration(Element elem) {
		setName(elem.getAttribute(NAME_ATT));
		setId(elem.getAttribute(ID_ATT));
		setUid(elem.getAttribute(UID_ATT));
		setDescription(elem.getAttribute(DESC_ATT));

		Element e = (Element) elem.getElementsByTagName(TEMPLATE_CONF_TAG)
				.item(0);
		setXmlData(e);

		e = (Element) elem.getElementsByTagName("MetaData")
				.item(0);
		// Metadata keeps its current state when the element has no MetaData child.
		if (e != null) {
			metaData.setConfiguration(e);
		}

	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(TEMPLATE_TAG);

		elem.setAttribute(ID_ATT, getId());
		// uid is skipped only when null; a template read from XML holds an empty string instead
		// and so writes uid="".
		if(getUid() != null){
			elem.setAttribute(UID_ATT, getUid());
		}
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(DESC_ATT, getDescription());
		elem.setAttribute(TYPE_ATT, getType());
		// TemplateManager reads this attribute back and instantiates the class by reflection when
		// loading the file.
		elem.setAttribute(CLS_ATT, getClass().getName());

		Element e = doc.createElement(TEMPLATE_CONF_TAG);
		Element ch = buildFromData(doc);

		if (ch != null) {
			// A node from another document must be deep-imported before appendChild, or DOM raises
			// WRONG_DOCUMENT_ERR.
			if (ch.getOwnerDocument() != doc) {
				ch = (Element) doc.importNode(ch, true);
			}
			e.appendChild(ch);
		}
		elem.appendChild(e);

		return elem;
	}

	/**
	 * By default this returns the stored element unchanged; getConfiguration copies it when it
	 * belongs to a different document.
	 */
	protected Element buildFromData(Document doc) {
		return xmlconfiguration;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public String toString() {
		return name;
	}

	/**
	 * Permissions are looked up under the object kind "Template" and this template's id.
	 */
	public ModuleMemberPermissions getPermissions() {
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("Template", id, true, false);
	}
}
