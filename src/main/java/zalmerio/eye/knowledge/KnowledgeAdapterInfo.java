/*
 * Serializable description of a knowledge adapter (id, name, description and type) that
 * round-trips through the attributes of a KnowledgeInfo element.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class KnowledgeAdapterInfo implements Serializable {

	static final long serialVersionUID = 5770691793413028540L;

	public final static String INFO_ELE = "KnowledgeInfo";
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String DESC_ATT = "description";
	public final static String TYPE_ATT = "type";

	protected String id;
	protected String name;
	protected String description;
	protected String type;

	/**
	 * Reads the info attributes from the given element.
	 */
	public void setConfiguration(Element elem) {
		// Every setter is always called, so each previous value is replaced by whatever XMLUtil
		// returns, with an empty string passed as its default.
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));

		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));

		setDescription(XMLUtil.getAttribute(elem, DESC_ATT, ""));

		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
	}

	/**
	 * Writes all four fields as attributes of a new KnowledgeInfo element created by doc; the
	 * caller must append it where it belongs.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(INFO_ELE);

		elem.setAttribute(ID_ATT, getId());

		elem.setAttribute(NAME_ATT, getName());

		elem.setAttribute(DESC_ATT, getDescription());

		elem.setAttribute(TYPE_ATT, getType());

		return elem;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
