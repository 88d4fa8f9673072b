/*
 * Yields the same configured value as the name token for every query, ignoring the query's
 * contents, and stores it in the value attribute of its XML element.
 */
package zalmerio.eye.util.naming;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Fixed name log naming pattern produces log name with hard coded
 * value
 */
public class FixedNamePattern extends LogNamePattern {
    public final static String VALUE_ATT = "value";

    protected String value;

    public FixedNamePattern() {}

    public FixedNamePattern(String value) {
        this.value = value;
    }

    @Override
    protected String getNameToken(LogNamingQuery query) {
        return value;
    }

    @Override
    public void setConfiguration(Element elem) {
        // Only the value attribute is read; when it is missing, value becomes null and
        // getNameToken returns null.
        setValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The attribute is skipped when the base element is null or no value is set.
        if (elem!= null && getValue() != null)
            elem.setAttribute(VALUE_ATT, getValue());
        return elem;
    }

    @Override
    public Object clone(){
    	FixedNamePattern result = null;
    	// value is an immutable String, so sharing it between copies cannot affect either one.
    	result = (FixedNamePattern) super.clone();
    	return result;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
