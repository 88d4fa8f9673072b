/*
 * Holds one pair of fromPattern and toPattern values and converts it to and from an XML element
 * that carries both values as attributes, using the tag in PATTERN_MAP_TAG. Both patterns start
 * out as empty strings.
 */
package zalmerio.eye.smart.patternmap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;

public class PatternMap extends Configurator {
	public static final String PATTERN_MAP_TAG = "MagicDir";
	public static final String FROM_PATTERN_ATT = "fromPattern";
	public static final String TO_PATTERN_ATT = "toPattern";

	private String fromPattern = "";
	private String toPattern = "";
	
	public PatternMap() {
		super();
	}


	public String getTagName() {
		return PATTERN_MAP_TAG;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PATTERN_MAP_TAG);
		elem.setAttribute(FROM_PATTERN_ATT, getFromPattern());
		elem.setAttribute(TO_PATTERN_ATT, getToPattern());
		return elem;
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so neither pattern becomes
	 * null here.
	 */
	public void setConfiguration(Element elem){
		setFromPattern(elem.getAttribute(FROM_PATTERN_ATT));
		setToPattern(elem.getAttribute(TO_PATTERN_ATT));
    }

	public String getFromPattern() {
		return fromPattern;
	}

	public String getToPattern() {
		return toPattern;
	}

	public void setFromPattern(String string) {
		fromPattern = string;
	}

	public void setToPattern(String string) {
		toPattern = string;
	}

}
