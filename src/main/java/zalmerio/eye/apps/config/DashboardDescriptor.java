/*
 * Holds a dashboard's descriptive settings (group type, image path, overview text and id) and
 * converts them between an XML element and a JSON object. setConfiguration reads child elements
 * and the id attribute, keeping the current value whenever one is absent. If no image path was
 * given, it then probes parentDir for an image file named after the id. getConfiguration writes
 * the same values back as CDATA children plus an id attribute, and toDescriptorObject builds the
 * JSON view with the image path resolved against parentDir. parentDir must be set before
 * setConfiguration for that image lookup to run.
 */
package zalmerio.eye.apps.config;

import java.io.File;
import java.io.Serializable;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DashboardDescriptor extends Configurator implements Serializable, Cloneable {

    private static final long serialVersionUID = -675157340411739781L;

    public static final String DASHBOARD_DESCRIPTOR_TAG = "DashboardDescriptor";
    public static final String GROUP_TYPE_TAG = "GroupType";
    public static final String DASHBOARD_IMAGE_PATH_TAG = "DashboardImagePath";
    public static final String OVERVIEW_TAG = "Overview";
    public static final String ID_ATT = "id";

    protected String groupType = null;
    protected String dashboardImagePath = null;
    protected String overview = null;
    protected String id = null;
    /**
     * Transient, so Java serialization skips it; after deserialization it is null until
     * setParentDir is called again, and the id-based image lookup is then skipped.
     */
    protected transient File parentDir = null;

    /**
     * Returns the data of the first element named tagName that XMLUtil finds under elem, or the
     * given default when that element or its data is missing; callers pass the current value as
     * the default so an absent tag leaves the setting unchanged.
     */
    protected String getStringData(Element elem, String tagName, boolean includeInner, String deafultValue) {
        Element e = XMLUtil.getFirstElementByTagName(elem, tagName);
        if (e != null) {
            String value = XMLUtil.getElementData(e);
            if (value != null) {
                value = value.toString();
                return value;
            }
        }
        return deafultValue;
    }

    /**
     * The value is wrapped in a CDATA element by XMLUtil and appended only when an element comes
     * back.
     */
    protected void addStringData(Document doc, Element elem, String tagName, String value) {
        Element e = XMLUtil.createCDataElementValue(doc, tagName, value);
        if (e != null) {
            elem.appendChild(e);
        }
    }

    /**
     * Every read falls back to the current value, so an element carrying only id="sales" keeps the
     * previous group type, image path and overview.
     */
    public void setConfiguration(Element elem) {
        setGroupType(getStringData(elem, GROUP_TYPE_TAG, false, getGroupType()));
        setDashboardImagePath(getStringData(elem, DASHBOARD_IMAGE_PATH_TAG, false, getDashboardImagePath()));
        setOverview(getStringData(elem, OVERVIEW_TAG, true, getOverview()));
        setId(XMLUtil.getAttribute(elem, ID_ATT, getId()));

        // Without an explicit image path, look for an image file named after the id
        if (getId() != null && parentDir != null && (dashboardImagePath == null || dashboardImagePath.length() == 0)) {
            // Suffixes are tried in this order and the first existing file wins: with both
            // sales.png and sales.gif present, the path becomes "sales.png". Only the bare file
            // name is stored; getFullDashboardImagePath resolves it later.
            String[] filesSuffix = new String[] {"png", "jpg", "jpeg", "gif"};
            for (int i = 0; i < filesSuffix.length; i++) {
                String suffix = filesSuffix[i];
                File f = new File(parentDir, getId() + "." + suffix);
                if (f.exists()) {
                    setDashboardImagePath(getId() + "." + suffix);
                    return;
                }
            }
        }
    }

    /**
     * Null fields are left out, so reading the element back through setConfiguration keeps
     * whatever defaults the reader already holds.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(getTagName());
        if (elem != null) {
            if (getGroupType() != null) {
                addStringData(doc, elem, GROUP_TYPE_TAG, getGroupType());
            }
            if (getDashboardImagePath() != null) {
                addStringData(doc, elem, DASHBOARD_IMAGE_PATH_TAG, getDashboardImagePath());
            }
            if (getOverview() != null) {
                addStringData(doc, elem, OVERVIEW_TAG, getOverview());
            }

            if (getId() != null) {
                elem.setAttribute(ID_ATT, getId());
            }
        }
        return elem;
    }

    /**
     * The image path emitted is the resolved one from getFullDashboardImagePath, not the stored
     * relative name, and the same overview text is written under both shortOverview and
     * fullOverview.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toDescriptorObject() {
        JSONObject jsonObject = new JSONObject();

        if (getGroupType() != null) {
            jsonObject.put("groupType", getGroupType());
        }
        if (getDashboardImagePath() != null) {
            jsonObject.put("dashboardImagePath", this.getFullDashboardImagePath());
        }

        if (getOverview() != null) {
            jsonObject.put("shortOverview", getOverview());
        }

        if (getOverview() != null) {
            jsonObject.put("fullOverview", getOverview());
        }
        return jsonObject;
    }

    @Override
    public String getTagName() {
        return DASHBOARD_DESCRIPTOR_TAG;
    }

    /**
     * @return the groupType
     */
    public String getGroupType() {
        return groupType;
    }

    /**
     * @param groupType
     *            the groupType to set
     */
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * @return the dashboardImagePath
     */
    public String getDashboardImagePath() {
        return dashboardImagePath;
    }

    /**
     * @param dashboardImagePath
     *            the dashboardImagePath to set
     */
    public void setDashboardImagePath(String dashboardImagePath) {
        this.dashboardImagePath = dashboardImagePath;
    }

    /**
     * Combines parentDir with the stored relative name through AppsAdminHelper; this is the form
     * the JSON output uses.
     */
    public String getFullDashboardImagePath() {
        return AppsAdminHelper.getImagePath(parentDir, dashboardImagePath);
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the parentDir
     */
    public File getParentDir() {
        return parentDir;
    }

    /**
     * @param parentDir
     *            the parentDir to set
     */
    public void setParentDir(File parentDir) {
        this.parentDir = parentDir;
    }

    /**
     * @return the overview
     */
    public String getOverview() {
        return overview;
    }

    /**
     * @param overview
     *            the overview to set
     */
    public void setOverview(String overview) {
        this.overview = overview;
    }

}
