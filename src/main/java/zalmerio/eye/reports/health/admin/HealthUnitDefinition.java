/*
 * Describes one health unit as a UnitDef XML element with five attributes. setConfiguration reads
 * the attributes into the fields, and getConfiguration writes the same five attributes back, so
 * the two calls round-trip each other.
 */
package zalmerio.eye.reports.health.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HealthUnitDefinition {

    public static final String UNIT_DEF_TAG         = "UnitDef";
    public static final String ID_ATT               = "id";
    public static final String UNIT_ID_ATT          = "unitId";
    public static final String NAME_ATT             = "name";
    public static final String TYPE_ATT             = "type";
    public static final String DEEP_CALCULATE_ATT   = "deepCalculate";

    /**
     * These defaults hold until setConfiguration or a setter replaces them.
     */
    protected String id             = "";
    protected String unitId         = "";
    protected String name           = "";
    protected String type           = "";
    protected boolean deepCalculate = false;

    public void setConfiguration(Element elem) {
        // A null element leaves every field at its current value.
        if (elem == null)
            return;
        // Each attribute is read with a default of an empty string or false, so an element missing
        // an attribute resets that field.
        setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
        setUnitId(XMLUtil.getAttribute(elem, UNIT_ID_ATT, ""));
        setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
        setDeepCalculate(XMLUtil.getAttribute(elem, DEEP_CALCULATE_ATT, false));
        setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
    }

    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(UNIT_DEF_TAG);
        e.setAttribute(ID_ATT, getId());
        e.setAttribute(UNIT_ID_ATT, getUnitId());
        e.setAttribute(NAME_ATT, getName());
        // The boolean is written as the text "true" or "false".
        e.setAttribute(DEEP_CALCULATE_ATT, String.valueOf(isDeepCalculate()));
        e.setAttribute(TYPE_ATT, getType());
        return e;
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

    public boolean isDeepCalculate() {
        return deepCalculate;
    }

    public void setDeepCalculate(boolean deepCalculate) {
        this.deepCalculate = deepCalculate;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
