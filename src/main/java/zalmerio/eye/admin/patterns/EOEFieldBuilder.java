/*
 * Represents an "eoe" field, which has no settings of its own. setConfiguration, update and
 * updatePattern each set the fixed pattern "{eoe}", ignoring the element or converter contents
 * beyond the superclass handling. getConfiguration adds the type and the builder and converter
 * keys for reloading.
 */
package zalmerio.eye.admin.patterns;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class EOEFieldBuilder extends FieldBuilder {
	public static final String TYPE = "eoe";
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
		
		zalmerioPattern = "{" + TYPE + "}";
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute("type", getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.EOEFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.EOEZalmerioConverter");

		return elem;
	}

	@Override
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		
		// The converter only feeds the superclass update; the pattern stays fixed whatever the
		// converter holds.
		zalmerioPattern = "{" + TYPE + "}";
	}

	
	@Override
	public void updatePattern() {
		zalmerioPattern = "{" + TYPE + "}";
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
