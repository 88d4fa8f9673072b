/*
 * Base for converters that turn a filter into a condition string. setConfiguration reads the
 * converter's name, takes the database key from the parent element's tag, and registers an
 * OperationConverter for each OperationConverter element. Subclasses then fetch templates by
 * operation name.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.util.XMLUtil;

public abstract class FilterConverter implements XmlCofingFile {

    public static final String FILTER_CONVERTER_TAG = "FilterConverter";
    public static final String NAME_ATT = "name";
    public static final String FILTER_EXP_ATT = "filterExpression";
    
    
    protected String name;
    protected String db;
    /**
     * Maps operation name to OperationConverter. A later element with the same name replaces an
     * earlier one.
     */
    protected HashMap operations = new HashMap();
    
    
   
    public FilterConverter() {
	super();
    }
    
    public abstract String getFilterAsString(AbstractFilter filter, String colName);
    
    public void setConfiguration(Element elem) {
	name = elem.getAttribute(NAME_ATT);
	// The database key is the parent element's tag name, so each converter must sit inside a
	// per-database element.
	db = ((Element)elem.getParentNode()).getNodeName();
	
	List list = XMLUtil.getChildsElementsByTagName(elem, "OperationConverter");
	Element e = null;
	Object obj = null;
	OperationConverter opConv = null;
	for(int i =0; i < list.size(); i++) {
	    e = (Element) list.get(i);
	    opConv = new OperationConverter();
	    opConv.setConfiguration(e);
	    operations.put(opConv.getName(), opConv);
	}
	
    }

    public Element getConfiguration(Document doc) {
	return null;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns null both for a null name and for a name with no configured operation.
     */
    public OperationConverter getOperationConverterByOpName(String opName) {
	if (opName == null) {
	    return null;
	}
	
	return (OperationConverter) operations.get(opName);
    }
   

}
