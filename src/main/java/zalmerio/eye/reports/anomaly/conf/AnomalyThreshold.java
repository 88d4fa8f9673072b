/*
 * Holds one named threshold: a description, an integer value and two image paths. These are read
 * from and written to the attributes of an AnomalyThreshold XML element, and
 * AnomaliesConfiguration keys the objects by name and orders them by value.
 */
package zalmerio.eye.reports.anomaly.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AnomalyThreshold {
    public static final String ANOMALY_THRESHOLD_TAG = "AnomalyThreshold";

    public static final String NAME_ATT = "name";
    public static final String DESC_ATT = "desc";
    public static final String THRESHOLD_ATT = "threshold";
    public static final String IMAGE_ATT = "image";
    public static final String BAR_IMAGE_ATT = "barImage";

    protected String name;
    protected String desc;
    /**
     * An int, although AnomaliesConfiguration compares it against double inputs.
     */
    protected int threshold;
    protected String imagePath;
    protected String barImagePath;

    public AnomalyThreshold() {
        super();
    }

    /**
     * Overwrites every field. Absent attributes take the defaults passed here: empty strings for
     * the text fields and 0 for the value.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) return;
        name = XMLUtil.getAttribute(elem, NAME_ATT, "");
        desc = XMLUtil.getAttribute(elem, DESC_ATT, "");
        threshold = XMLUtil.getAttribute(elem, THRESHOLD_ATT, 0);
        imagePath = XMLUtil.getAttribute(elem, IMAGE_ATT, "");
        barImagePath = XMLUtil.getAttribute(elem, BAR_IMAGE_ATT, "");
    }

    /**
     * The name is always written, while description and image paths are written only when
     * non-null. The value is written as a decimal string so that setConfiguration reads it back.
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(ANOMALY_THRESHOLD_TAG);
        e.setAttribute(NAME_ATT, name);
        if (desc != null) e.setAttribute(DESC_ATT, desc);
        e.setAttribute(THRESHOLD_ATT, String.valueOf(threshold));
        if (imagePath != null) e.setAttribute(IMAGE_ATT, imagePath);
        if (barImagePath != null)
            e.setAttribute(BAR_IMAGE_ATT, barImagePath);

        return e;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getBarImagePath() {
        return barImagePath;
    }

    public void setBarImagePath(String barImagePath) {
        this.barImagePath = barImagePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

}
