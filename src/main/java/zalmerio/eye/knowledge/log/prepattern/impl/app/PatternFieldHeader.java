/*
 * Holds one mapping from a header token to the pattern text that replaces it, plus a type and a
 * name. It converts to and from a FieldHeader element with one attribute per field.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class PatternFieldHeader {

	public static final String FIELD_HEADER_ELE = "FieldHeader";
	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";
	public static final String HEADER_TOKEN_ATT = "headerToken";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";

	protected String type = "";
	protected String name = "";
	/**
	 * Used as a regex by HeaderPatternLogAdminHandler.parseHeader, so regex metacharacters here
	 * need escaping.
	 */
	protected String headerToken = "";
	/**
	 * Inserted literally in place of each token match.
	 */
	protected String zalmerioPattern = "";

	public PatternFieldHeader() {
		super();
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FIELD_HEADER_ELE);

		// All four attributes are written even when empty, so a later read restores the same
		// values.
		elem.setAttribute(TYPE_ATT, getType());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(HEADER_TOKEN_ATT, getHeaderToken());
		elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());

		return elem;
	}

	public void setConfiguration(Element elem) {
		// Each missing attribute falls back to the empty string.
		setType(XMLUtil.getAttribute(elem,TYPE_ATT,""));
		setName(XMLUtil.getAttribute(elem,NAME_ATT,""));
		setHeaderToken(XMLUtil.getAttribute(elem,HEADER_TOKEN_ATT,""));
		setZalmerioPattern(XMLUtil.getAttribute(elem,ZALMERIO_PATTERN_ATT,""));
	}

	/**
	 * @return String
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param string
	 */
	public void setType(String string) {
		type = string;
	}

	/**
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param string
	 */
	public void setName(String string) {
		name = string;
	}

	/**
	 * @return String
	 */
	public String getHeaderToken() {
		return headerToken;
	}

	/**
	 * @param string
	 */
	public void setHeaderToken(String string) {
		headerToken = string;
	}

	/**
	 * @return String
	 */
	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	/**
	 * @param string
	 */
	public void setZalmerioPattern(String string) {
		zalmerioPattern = string;
	}
}
