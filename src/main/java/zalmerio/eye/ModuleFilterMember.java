/*
 * Holds a filter id and display name and maps them to and from a FilterMember XML element;
 * getMemberConfiguration writes the two attributes that setConfiguration reads back.
 */
package zalmerio.eye;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleFilterMember implements Serializable {
	
	private static final long serialVersionUID = -5000952804798238262L;
	
	public static final String FILTER_MEM_TAG = "FilterMember";
	public static final String FILTER_ID_ATT = "FilterId";
	public static final String FILTER_NAME_ATT = "FilterName";
	public String filterId;
	public String filterName;
	
	public ModuleFilterMember(String _filterId , String _filterName) {
		filterId = _filterId;
		filterName = _filterName;
	}
	
	/**
	 * Leaves both fields null until setConfiguration or the setters fill them.
	 */
	public ModuleFilterMember() {}
	
	public Element getMemberConfiguration(Document doc) {
        Element elem = doc.createElement(FILTER_MEM_TAG);
        elem.setAttribute(FILTER_ID_ATT, getFilterId());
        elem.setAttribute(FILTER_NAME_ATT, getFilterName());
        return elem;
    }

    /**
     * Overwrites both fields from the element's FilterId and FilterName attributes.
     */
    public void setConfiguration(Element elem) {
        setFilterId(elem.getAttribute(FILTER_ID_ATT));
        setFilterName(elem.getAttribute(FILTER_NAME_ATT));
    }

    public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
}
