/*
 * Describes an app for browsing, covering grouping, short and full overview text, a preview image
 * and per-dashboard descriptors, which it reads from and writes to XML and exports as JSON.
 * setConfiguration fills the fields, looks for an image file in parentDir when none is named, and
 * builds DashboardDescriptor children that share that directory; getConfiguration writes the same
 * tags back as CDATA. Dashboard descriptors are kept in document order in a list and keyed by id
 * in a map, which the lookup methods use. parentDir should be set before setConfiguration for
 * image and dashboard file resolution.
 */
package zalmerio.eye.apps.config;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AppDescriptor extends Configurator implements Serializable, Cloneable
{
    private static final long serialVersionUID = -675157340411739781L;

    public static final String APP_DESCRIPTOR_TAG = "AppDescriptor";
    public static final String GROUP_TYPE_TAG = "GroupType";
    public static final String GROUPS_TAG = "Groups";
    
    
    public static final String OVERVIEW_TAG = "Overview";
    public static final String FULL_OVERVIEW_TAG = "FullOverview";
    
    public static final String APP_IMAGE_PATH_TAG = "DashboardImagePath";
    
    
    protected String groupType  = null;
    protected String groups = null;
    protected String shortOverview = null;
    protected String fullOverview = null;
    
    
    /**
     * Transient, so a deserialized descriptor has no directory until setParentDir is called again;
     * the image probe and getFullAppImagePath depend on it.
     */
    protected transient File parentDir = null;
    
    protected String appImagePath = null;
    
    
    /**
     * Stays null until a Dashboards element with at least one DashboardDescriptor child is read.
     */
    protected List<DashboardDescriptor> dashboardsDescriptors = null;
    /**
     * Id lookup for the same descriptors; those without an id appear only in the list.
     */
    protected HashMap<String, DashboardDescriptor> dashboardsDescriptorsMap = new HashMap<String, DashboardDescriptor>();

    
    
    /**
     * Returns the trimmed text of the first element with the tag, or the default when the tag is
     * missing or has no data; an element holding only spaces gives an empty string, not the
     * default.
     */
    protected String getStringData(Element elem, String tagName, boolean includeInner, String deafultValue)
    {
  
        Element e = XMLUtil.getFirstElementByTagName(elem, tagName);
        if(e != null)
        {
            String value = XMLUtil.getElementData(e);
            if(value != null)
            {
                value = value.trim();
                return value;
            }
        }
        return deafultValue;
    }

    /**
     * Appends nothing when XMLUtil creates no element.
     */
    protected void addStringData(Document doc, Element elem, String tagName, String value)
    {
        Element e = XMLUtil.createCDataElementValue(doc, tagName, value);
        if(e != null) elem.appendChild(e);        
    }

    
    @Override
    public void setConfiguration(Element elem)
    {
        
        // Each current value is passed as the default, so a tag missing from the XML keeps the
        // value already held instead of clearing it.
        setGroupType(getStringData(elem, GROUP_TYPE_TAG, false, getGroupType()));
        setGroups(getStringData(elem, GROUPS_TAG, false, getGroups()));
        setShortOverview(getStringData(elem, OVERVIEW_TAG, true, getShortOverview()));
        setFullOverview(getStringData(elem, FULL_OVERVIEW_TAG, true, getFullOverview()));
        setAppImagePath(getStringData(elem, APP_IMAGE_PATH_TAG, false, getAppImagePath()));
        
        // When a directory is known and no image is named, it is probed for app.png, app.jpg,
        // app.jpeg and app.gif in that order, and the first existing file is stored by its bare
        // name, for example "app.jpg" when only that one exists.
        if(parentDir != null && (appImagePath == null || appImagePath.length() == 0))
        {
            String[] filesSuffix = new String[]{"png","jpg","jpeg", "gif"};
            for(int i=0;i<filesSuffix.length;i++)
            {
                String suffix = filesSuffix[i];
                
                File f = new File(parentDir,"app." + suffix);
                if(f.exists()) 
                {
                    setAppImagePath("app." +  suffix);
                    break;
                }
            }
        }

        Element dashboardsElem = XMLUtil.getFirstElementByTagName(elem, "Dashboards");
        if(dashboardsElem != null)
        {
            List list = XMLUtil.getChildsElementsByTagName(dashboardsElem, "DashboardDescriptor");
            if(list != null && list.size() > 0)
            {
                dashboardsDescriptors = new ArrayList<DashboardDescriptor>();
                for (int i = 0; i < list.size(); i++)
                {
                    Element e = (Element)list.get(i);
                    DashboardDescriptor dash = new DashboardDescriptor();
                    // Each dashboard gets the app's directory before reading its own XML, so it
                    // resolves files against the same folder.
                    dash.setParentDir(getParentDir());
                    dash.setConfiguration(e);
                    dashboardsDescriptors.add(dash);
                    if(dash.getId() != null) 
                    {
                        // Descriptors sharing an id both stay in the list, but the later one
                        // replaces the earlier in the map; the map is not cleared before filling.
                        dashboardsDescriptorsMap.put(dash.getId(), dash);
                    }
                }
            }
        }
    }
    

    @Override
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(getTagName());
        if(elem != null)
        {

            // Only non-null fields are written, so reading the output back leaves the missing ones
            // at whatever values the reader already holds.
            if(getGroupType() != null) addStringData(doc, elem, GROUP_TYPE_TAG,getGroupType());
            if(getGroups() != null) addStringData(doc, elem, GROUPS_TAG,getGroups());
            if(getShortOverview() != null) addStringData(doc, elem, OVERVIEW_TAG,getShortOverview());
            if(getFullOverview() != null) addStringData(doc, elem, FULL_OVERVIEW_TAG,getFullOverview());
            if(getAppImagePath() != null) addStringData(doc, elem,APP_IMAGE_PATH_TAG,getAppImagePath());
            
            // The Dashboards wrapper is written only when there is at least one descriptor.
            if(dashboardsDescriptors != null && dashboardsDescriptors.size() > 0)
            {
                Element dashboardsElem = doc.createElement("Dashboards");
                for (int i = 0; i < dashboardsDescriptors.size(); i++)
                {
                    DashboardDescriptor dashboardDescriptor = dashboardsDescriptors.get(i);
                    Element e = dashboardDescriptor.getConfiguration(doc);
                    if(e != null) dashboardsElem.appendChild(e);
                }
                elem.appendChild(dashboardsElem);
            }
        }
        return elem;
    }
    

    
    public JSONObject toDescriptorObject()
    {
        JSONObject jsonObject = new JSONObject();
        if(getGroupType() != null) jsonObject.put("groupType", getGroupType());
        if(getGroups() != null) jsonObject.put("groups", getGroups());
        if(getShortOverview() != null) jsonObject.put("shortOverview", getShortOverview());
        if(getFullOverview() != null) jsonObject.put("fullOverview", getFullOverview());
        // The JSON carries the path resolved against parentDir rather than the stored relative
        // name.
        if(getAppImagePath() != null) jsonObject.put("appImagePath",getFullAppImagePath());
        return jsonObject;
    }
    
    public JSONObject toDashboardDescriptorObject(String key)
    {
        
        // Looks up by id only, so an unknown key, or a descriptor stored without an id, gives
        // null.
        DashboardDescriptor dash = dashboardsDescriptorsMap.get(key);
        if(dash != null)
        {
            return dash.toDescriptorObject();
        }
        return null;
    }
    
    public DashboardDescriptor getDashboardDescriptor(String key)
    {
        return dashboardsDescriptorsMap.get(key);
    }
    
    @Override
    public String getTagName()
    {
        return APP_DESCRIPTOR_TAG;
    }


    public String getGroups()
    {
        return groups;
    }


    public void setGroups(String groups)
    {
        this.groups = groups;
    }


    public String getShortOverview()
    {
        return shortOverview;
    }


    public void setShortOverview(String shortOverview)
    {
        this.shortOverview = shortOverview;
    }


    public String getFullOverview()
    {
        return fullOverview;
    }


    public void setFullOverview(String fullOverview)
    {
        this.fullOverview = fullOverview;
    }

    public String getGroupType()
    {
        return groupType;
    }
    
    public void setGroupType(String groupType)
    {
        this.groupType = groupType;
    }
    
    public File getParentDir()
    {
        return parentDir;
    }

    
    public void setParentDir(File parentDir)
    {
        this.parentDir = parentDir;
    }
    
    public String getAppImagePath()
    {
        return appImagePath;
    }
    
    public void setAppImagePath(String appImagePath)
    {
        this.appImagePath = appImagePath;
    }
    
    
    public String getFullAppImagePath()
    {
        return AppsAdminHelper.getImagePath(parentDir, appImagePath);
    }
    
   
}
