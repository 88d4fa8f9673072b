/*
 * Leaf entry of a dashboards group tree, identified by an id, read from XML attributes and written
 * back as XML or JSON. DashboardsGroup extends it for group nodes. getType supplies the JSON type
 * marker that the DashboardsGroup JSON constructor uses to tell dashboards from groups.
 */
package zalmerio.eye.apps.config;

import java.io.Serializable;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DashboardsGroupItem extends Configurator implements Serializable, Cloneable {

    private static final long serialVersionUID = -6005801550825762620L;

    public static final String DASHBOARDS_GROUP_ITEM_TAG = "DashboardsGroupItem";

    public static final String ID_ATT = "id";
    public static final String TYPE_ATT = "type";

    protected String id;
    protected String type;

    @Override
    public String getTagName() {

        return DASHBOARDS_GROUP_ITEM_TAG;
    }

    /**
     * Absent id or type attributes become null instead of keeping earlier values.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        setId(XMLUtil.getAttribute(elem, ID_ATT, null));
        setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
        
    }

    /**
     * Serialize object by building the XML document for it.
     *
     * @param doc
     *        Generic utility to build XML document.
     * @return Element xml element corresponding to serialized object of this class
     */
    @SuppressWarnings("unchecked")
    public Element getConfiguration(Document doc) {
        // Only the id goes back into XML; the element name comes from getTagName, so a subclass
        // can reuse this method under its own tag.
        Element elem = doc.createElement(getTagName());
        if (getId() != null) {
            elem.setAttribute(ID_ATT, getId());
        }
        return elem;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A fixed "dashboard", independent of the type set from XML, so JSON output always uses the
     * marker the group constructor expects.
     */
    public String getType() {

        return "dashboard";
    }

    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * A shallow copy is enough here because both fields are immutable strings.
     */
    public DashboardsGroupItem clone() throws CloneNotSupportedException{
        return (DashboardsGroupItem)super.clone();
    }
    
	@SuppressWarnings("unchecked")
    public JSONObject toJsonObject(HashMap<String, Object> extData) {
	    JSONObject result = new JSONObject();
	    // id is put even when null, giving a JSON null, whereas type is skipped when null.
	    result.put("id", getId());
        if (getType() != null) {
            result.put("type", getType());
        }
	    return result;
	}

}
