package zalmerio.logic.detect;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * A user defined identifier for transaction detection, read from a DetectionId element of the
 * detection ids file: its id, the regular expression that finds the identifier in a field value
 * (group 1 when it has one, else the whole match) and whether it is used.
 */
public class DetectionId implements XmlCofingFile
{
    public static final String DETECTION_ID_TAG = "DetectionId";

    public static final String ID_ATT = "id";

    public static final String VALUE_ATT = "value";

    public static final String ACTIVE_ATT = "active";

    private String id;

    private String value;

    /**
     * An identifier is active unless its element says active="false".
     */
    private boolean active = true;


    public DetectionId()
    {
    }


    /**
     * Returns xml Element of the detection id
     *
     * @return Element
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(DETECTION_ID_TAG);

        elem.setAttribute(ID_ATT, id == null ? "" : id);
        elem.setAttribute(VALUE_ATT, value == null ? "" : value);
        elem.setAttribute(ACTIVE_ATT, Boolean.toString(active));

        return elem;
    }


    /**
     * Sets the detection id from xml
     *
     * @param elem
     *            detection id configuration xml Element
     */
    public void setConfiguration(Element elem)
    {
        id = elem.getAttribute(ID_ATT);
        value = elem.getAttribute(VALUE_ATT);
        String activeStr = elem.getAttribute(ACTIVE_ATT);
        active = activeStr == null || activeStr.length() == 0 || Boolean.valueOf(activeStr).booleanValue();
    }


    public String getId()
    {
        return id;
    }


    public void setId(String id)
    {
        this.id = id;
    }


    public String getValue()
    {
        return value;
    }


    public void setValue(String value)
    {
        this.value = value;
    }


    public boolean isActive()
    {
        return active;
    }


    public void setActive(boolean active)
    {
        this.active = active;
    }
}
