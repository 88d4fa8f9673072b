package zalmerio.eye.data.util.converters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * One operation of a filter converter: the operation name (for example "equals" or "between") and
 * the SQL filter expression used for it, read from an OperationConverter element.
 */
public class OperationConverter implements XmlCofingFile {

    public static final String OPERATION_CONVERTER_TAG = "OperationConverter";

    protected String name;
    protected String filterExpression;

    public OperationConverter() {
	super();
    }

    public void setConfiguration(Element elem) {
	name = elem.getAttribute(FilterConverter.NAME_ATT);
	filterExpression = elem.getAttribute(FilterConverter.FILTER_EXP_ATT);
    }

    public Element getConfiguration(Document doc) {
	Element elem = doc.createElement(OPERATION_CONVERTER_TAG);
	elem.setAttribute(FilterConverter.NAME_ATT, name);
	elem.setAttribute(FilterConverter.FILTER_EXP_ATT, filterExpression);
	return elem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }
}
