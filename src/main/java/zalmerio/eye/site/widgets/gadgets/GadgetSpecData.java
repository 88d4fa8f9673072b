/*
 * Holds one gadget's description and converts it between a Module XML element, a JSON form and
 * back. setConfiguration reads the ModulePrefs attributes plus the UserPref, UIPrefs and content
 * children, filling in defaults and checking the image file on disk. getConfiguration writes the
 * same layout and attribute names. toJSONObject flattens the fields, optionally with user and UI
 * preferences, and updateJsonObject copies a gadget's current preference values into a newly built
 * JSON object. GADGET_SPEC_DATA_COMPARATOR orders specs by position, then by name.
 */
package zalmerio.eye.site.widgets.gadgets;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.XMLUtil;

/**
 * GadgetSpecData defines characteristics of a gadget (such as its name, image, position and preferences).
 */
public class GadgetSpecData
{
	public static final GadgetSpecDataComparator GADGET_SPEC_DATA_COMPARATOR = new GadgetSpecDataComparator() ;
	public static final int CURRENT_VERSION = 1 ;
	
	protected String id = null ;
    protected String name = null  ;
    protected String description = null;
    protected String gadgetType ;
    /**
     * Starts at CURRENT_VERSION, but setConfiguration overwrites it with 0 when the XML has no
     * version attribute.
     */
    protected int version = CURRENT_VERSION ;
    protected String imageName  ;
    protected String titleImageName ;
    protected String titleImagePath ;
    /**
     * Sort key used by the comparator; setConfiguration sets 500 when the attribute is absent.
     */
    protected int position  ;
    protected String component ;
    protected boolean allowMoreThanOneInstanceInDashboard = true ;
    protected String secureActionId = null ;
    protected boolean showInDashboards = true ;
    /**
     * Kept as the comma-split pieces of the uiPrefKeys attribute, and joined back with commas when
     * written.
     */
    protected String[] uiPrefKeys = null ;
    /**
     * A single comma-style string taken as-is from the filters attribute, not a parsed list.
     */
    protected String filters ;
    protected List<GadgetUserPref> userPrefs ;
    protected GadgetUIPrefs uiPrefs ;
    protected boolean isUser = false ;
    protected String content = null ;
    protected boolean showInContainerGadgets = false ;
    protected boolean showInSimpleGadgets = true ;
    protected boolean predefinedPinToTop = false ;
    
    public static final String MODULE_TAG = "Module" ;
    public static final String MODULE_PREFS_TAG = "ModulePrefs" ;
    public static final String TITLE_ATT = "title" ;
    public static final String DESCRIPTION_ATT = "description" ;
    public static final String GADGET_TYPE_ATT = "gadgetType" ;
    public static final String VERSION_ATT = "version" ;
    public static final String GADGET_IMAGE_TYPE_ATT = "gadgetImageType" ;
    public static final String POSITION_ATT = "position" ;
    public static final String SHOW_IN_DASHBOARDS_ATT = "showInDashboards" ;
    public static final String COMPONENT_ATT = "component" ;
    public static final String ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT = "allowMoreThanOneInstanceInDashboard" ;
    public static final String SECURE_ACTION_ID_ATT = "secureActionId" ;
    public static final String FILTERS_ATT = "filters" ;
    public static final String UI_PREF_KEYS_ATT = "uiPrefKeys" ;
    public static final String GADGET_ID_ATT = "gadgetId" ;
    public static final String SHOW_IN_CONTAINER_GADGETS_ATT = "showInContainerGadgets" ;
    public static final String SHOW_IN_SIMPLE_GADGETS_ATT = "showInSimpleGadgets" ;
    public static final String PREDEFINED_PIN_TO_TOP_ATT = "predefinedPinToTop" ;
    /**
     * Tag of the child element that holds the CDATA content; reading and writing both use this
     * constant, so they match.
     */
    public static final String CONTENT_ELE = "Conetnt" ;
    
	public  void setConfiguration(Element elem)
	{
		// Most attributes come from the ModulePrefs child, while UserPref, UIPrefs and content are
		// looked up under the Module element itself.
		Element modulePrefsElem = XMLUtil.getFirstElementByTagName(elem, MODULE_PREFS_TAG);
		
		name = XMLUtil.getAttribute(modulePrefsElem, TITLE_ATT, "") ;
		description = XMLUtil.getAttribute(modulePrefsElem, DESCRIPTION_ATT, "") ;
		gadgetType = XMLUtil.getAttribute(modulePrefsElem, GADGET_TYPE_ATT, null) ;
		showInContainerGadgets = XMLUtil.getAttribute(modulePrefsElem, SHOW_IN_CONTAINER_GADGETS_ATT, false);
		showInSimpleGadgets = XMLUtil.getAttribute(modulePrefsElem, SHOW_IN_SIMPLE_GADGETS_ATT, true);
		predefinedPinToTop  = XMLUtil.getAttribute(modulePrefsElem, PREDEFINED_PIN_TO_TOP_ATT, false);
		
		// Both a missing and an empty gadgetType end up as "default".
		if(gadgetType==null || gadgetType.length()==0)
		{
			gadgetType = "default" ;
		}
		
		// A missing version is treated as 0, which selects the .gif image location below; any
		// other value selects the .png location.
		version = XMLUtil.getAttribute(modulePrefsElem, VERSION_ATT, 0);
		imageName = XMLUtil.getAttribute(modulePrefsElem, GADGET_IMAGE_TYPE_ATT, null) ;
		if(imageName==null || imageName.length()==0)
		{
			imageName = "default" ;
		}
		File imageFile = null ;
		// For example, gadgetImageType "pie" with version 1 checks ZALMERIO_SITE_ROOT +
		// "images/apps/gadgets/pie.png". If that file is absent, imageName falls back to
		// "default".
		if(version==0)
		{
			imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + "images/widgets/dashboard/header/addgadget/"+imageName+".gif").getAbsoluteFile() ;
		}
		else
		{
			imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + "images/apps/gadgets/"+imageName+".png").getAbsoluteFile();
		}
		
		if(!imageFile.exists())
		{
			imageName = "default" ;
		}
		
		position = XMLUtil.getAttribute(modulePrefsElem, POSITION_ATT, 500);
		
		showInDashboards = XMLUtil.getAttribute(modulePrefsElem, SHOW_IN_DASHBOARDS_ATT, true);
		
		String uiPrefKeysStr = XMLUtil.getAttribute(modulePrefsElem, UI_PREF_KEYS_ATT, null) ;
		// Split without trimming, so "a, b" gives ["a", " b"]. If the attribute is absent, the
		// uiPrefKeys already held are kept.
		if(uiPrefKeysStr!=null && uiPrefKeysStr.length()>0)
		{
			setUiPrefKeys(uiPrefKeysStr.split(","));
		}
		
		component = XMLUtil.getAttribute(modulePrefsElem,COMPONENT_ATT, null);
		
		SiteManagment mgmt = SiteManagment.getInstance(); 
		
		if(component!=null)
		{
			String[] compIdsArr = component.split(",");
			
			if(component.length()>0 && compIdsArr!=null && compIdsArr.length>0)
			{
				//check if component valid
				boolean componentOk = false;
				for(int k = 0;k < compIdsArr.length;k++)
				{
					String compId = compIdsArr[k] ;
					componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
					if(componentOk)
					{
						break ;
					}
				}
			}
		}
		
		allowMoreThanOneInstanceInDashboard = XMLUtil.getAttribute(modulePrefsElem, ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT, true);
		// The secure action id is read only while security is enabled. Otherwise the field keeps
		// its earlier value, null for a new object.
		if(ZalmerioSecurityManager.getInstance().isEnabled())
		{
			secureActionId = XMLUtil.getAttribute(modulePrefsElem, SECURE_ACTION_ID_ATT, null);
		}
		
		filters = XMLUtil.getAttribute(modulePrefsElem, FILTERS_ATT, "");
		
		List userPrefsList = null;
		List list = XMLUtil.getChildsElementsByTagName(elem, "UserPref");
		// userPrefs ends up null, not empty, when there are no UserPref children.
		if(list!=null && list.size()>0)
		{
			userPrefsList = new ArrayList();
			for(int i=0;i<list.size();i++)
			{
				Element userPrefElement = (Element)list.get(i);
				GadgetUserPref gadgetUserPref = new GadgetUserPref();
				gadgetUserPref.setConfiguration(userPrefElement);;	
				userPrefsList.add(gadgetUserPref) ;
			}
		}
		this.userPrefs = userPrefsList;
		
		// Cleared first, so a reconfigured spec without a UIPrefs element drops its old UI prefs.
		uiPrefs = null ;
		Element uiPrefsElem = XMLUtil.getElementByTagName(elem, "UIPrefs") ;
		if(uiPrefsElem!=null)
		{
			uiPrefs = new GadgetUIPrefs() ;
			uiPrefs.setConfiguration(uiPrefsElem) ;
		}
		
		Element e = XMLUtil.getFirstElementByTagName(elem, CONTENT_ELE);
		if(e!=null)
		{
			String cdata = XMLUtil.getElementData(e) ;
			// Content is replaced only when the element has data; otherwise the earlier content
			// stays.
			if(cdata!=null)
			{
				setContent(cdata);
			}
		}
	}
   
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(MODULE_TAG);
		Element modulePrefsElem = doc.createElement(MODULE_PREFS_TAG);
		// The id is written as gadgetId. setConfiguration does not read that attribute, so the id
		// is set separately through setId.
		if(id!=null)
		{
			modulePrefsElem.setAttribute(GADGET_ID_ATT, id)  ;
		}
		
		// Null string fields are omitted, while the boolean and int fields below are always
		// written.
		if(name!=null)
			modulePrefsElem.setAttribute(TITLE_ATT, name)  ;
		if(description!=null)
			modulePrefsElem.setAttribute(DESCRIPTION_ATT, description)  ;
		if(gadgetType!=null)
			modulePrefsElem.setAttribute(GADGET_TYPE_ATT, gadgetType);
		if(imageName!=null)
			modulePrefsElem.setAttribute(GADGET_IMAGE_TYPE_ATT, imageName);
		
		if(component!=null)
			modulePrefsElem.setAttribute(COMPONENT_ATT, component) ;
		
		if(secureActionId!=null)
			modulePrefsElem.setAttribute(SECURE_ACTION_ID_ATT, secureActionId) ;
		
		if(filters!=null)
			modulePrefsElem.setAttribute(FILTERS_ATT, filters) ;
		
		// Joins the keys with commas, so ["a", "b"] becomes "a,b", the form setConfiguration
		// splits again.
		if(uiPrefKeys!=null)
		{
			StringBuffer buffer = new StringBuffer() ;
			for(int i=0;i<uiPrefKeys.length;i++)
			{
				String string = uiPrefKeys[i];
				
				if(i>0)
				{
					buffer.append(",") ;
				}
				buffer.append(string) ;
			}
			
			modulePrefsElem.setAttribute(UI_PREF_KEYS_ATT, buffer.toString()) ;
		}
		
		modulePrefsElem.setAttribute(ALLOW_MORE_THAN_ONE_INSTANCE_IN_DASHBOARD_ATT, String.valueOf(allowMoreThanOneInstanceInDashboard));
		modulePrefsElem.setAttribute(POSITION_ATT, String.valueOf(position));
		modulePrefsElem.setAttribute(SHOW_IN_DASHBOARDS_ATT, String.valueOf(showInDashboards));
		modulePrefsElem.setAttribute(VERSION_ATT, String.valueOf(getVersion())) ;
		modulePrefsElem.setAttribute(SHOW_IN_CONTAINER_GADGETS_ATT, String.valueOf(isShowInContainerGadgets())) ;
		modulePrefsElem.setAttribute(SHOW_IN_SIMPLE_GADGETS_ATT, String.valueOf(isShowInSimpleGadgets())) ;
		modulePrefsElem.setAttribute(PREDEFINED_PIN_TO_TOP_ATT, String.valueOf(isPredefinedPinToTop())) ;
		
		// Children are appended in a fixed order: ModulePrefs, then each UserPref, then the UI
		// prefs element, then content.
		elem.appendChild(modulePrefsElem) ;
		
		if(userPrefs!=null)
		{
			for(int i=0;i<userPrefs.size();i++)
			{
				GadgetUserPref gadgetUserPref = userPrefs.get(i);
				Element e = gadgetUserPref.getConfiguration(doc);
				if(e!=null)
				{
					elem.appendChild(e);
				}
			}
		}
		
		if(uiPrefs!=null)
		{
			Element e = uiPrefs.getConfiguration(doc) ;
			if(e!=null)
			{
				elem.appendChild(e) ;
			}
		}
		
		// Content is written as a CDATA section only when it is non-empty.
		if(getContent()!=null && getContent().length()>0)
		{
			Element e = doc.createElement(CONTENT_ELE);
			Node n = doc.createCDATASection(getContent());
			if(n!=null)
			{
				e.appendChild(n);
			}
			elem.appendChild(e);
		}
		
		return elem ;
	}
	
	/**
	 * Full form, including both user prefs and UI prefs.
	 */
	public JSONObject toJSONObject() 
	{
		return toJSONObject(true,true) ;
	}
	
	/**
	 * position and allowMoreThanOneInstanceInDashboard are written as strings, while the show and
	 * pin flags are JSON booleans.
	 */
	public JSONObject toJSONObject(boolean includeUserPrefs, boolean includeUIPrefs) 
	{
		JSONObject jsonObject = new JSONObject() ;
		jsonObject.put("id", id);
		jsonObject.put("name", name);
		
		if(description!=null)
		{
			jsonObject.put("description", description);
		}
		if(gadgetType!=null)
		{
			jsonObject.put(GADGET_TYPE_ATT, gadgetType);	
		}
		
		if(imageName!=null)
		{
			// The client image path always uses the .png folder, whatever the version.
			jsonObject.put("img", "images/apps/gadgets/"+imageName+".png");
			jsonObject.put("imageName", imageName);
		}
		
		jsonObject.put("position", String.valueOf(position));
		if(component!=null)
		{
			jsonObject.put("component", component);
		}
		
		jsonObject.put("allowMoreThanOneInstanceInDashboard", String.valueOf(allowMoreThanOneInstanceInDashboard));
		
		jsonObject.put("filters",(filters!=null?filters:"")) ;
		jsonObject.put("isUser", isUser());
		jsonObject.put("showInDashboards",showInDashboards);
		
		jsonObject.put("showInContainerGadgets",showInContainerGadgets);
		jsonObject.put("showInSimpleGadgets",showInSimpleGadgets);
		jsonObject.put("predefinedPinToTop",predefinedPinToTop);
		
		if(uiPrefKeys!=null && uiPrefKeys.length>0)
		{
			JSONArray uiPrefKeysArr = new JSONArray() ;
			for(int i=0;i<uiPrefKeys.length;i++)
			{
				uiPrefKeysArr.add(uiPrefKeys[i]);
			}
			
			jsonObject.put(UI_PREF_KEYS_ATT, uiPrefKeysArr) ;
		}
		
		// The userPrefs key is absent when preferences are excluded or the list is null or empty.
		if(includeUserPrefs && userPrefs!=null && userPrefs.size()>0)
		{
			JSONArray userPrefsArray = new JSONArray();
			for(int i=0;i<userPrefs.size();i++)
			{
				GadgetUserPref gadgetUserPref = userPrefs.get(i);
				
				JSONObject userPrefJsonObj = gadgetUserPref.toJsonObject();
				if(userPrefJsonObj!=null)
				{
					userPrefsArray.add(userPrefJsonObj) ;
				}
			}
			
			jsonObject.put("userPrefs",userPrefsArray);
		}
		
		if(includeUIPrefs && uiPrefs!=null)
		{
			// A missing or empty chart id is sent as "highcharts".
			String chartId = uiPrefs.getChartId() ;
			if(chartId == null || chartId.length() == 0)
			{
				chartId = "highcharts";
			}
			
			jsonObject.put("chartId", chartId) ;
			
			List<GadgetUIPref> uiPrefsList = uiPrefs.getUiPrefs() ;
			
			if(uiPrefsList!=null && uiPrefsList.size()>0)
			{
				JSONArray uiPrefsArray = new JSONArray() ;
				for(int i=0;i<uiPrefsList.size();i++)
				{
					GadgetUIPref gadgetUIPref = uiPrefsList.get(i);
					
					JSONObject uiPrefJsonObj = gadgetUIPref.toJsonObject();
					if(uiPrefJsonObj!=null)
					{
						uiPrefsArray.add(uiPrefJsonObj);
					}
				}
				
				jsonObject.put("uiPrefs",uiPrefsArray);
			}
		}
		
		return jsonObject ;
	}
	
	/**
	 * Copies the values a gadget currently has, taken from currGadgetObj, into the newly built
	 * gadgetObj. gadgetObj keeps its own structure and any entries that have no current value.
	 * currGadgetObj is read without a null check, so it must be present whenever gadgetObj is.
	 */
	public static void updateJsonObject(JSONObject gadgetObj, JSONObject currGadgetObj)
	{
		if(gadgetObj!=null)
		{
			JSONArray currUserPrefsArr = (JSONArray)currGadgetObj.get("userPrefs") ;
			if(currUserPrefsArr!=null)
			{
				// Maps user pref name to current value; for a repeated name, the later entry wins.
				Properties prop = new Properties() ;
				for(int i=0;i<currUserPrefsArr.size();i++)
				{
					JSONObject userPrefObj = (JSONObject)currUserPrefsArr.get(i);
					
					String name = (String)userPrefObj.get("name") ;
					String value = (String)userPrefObj.get("value") ;
					
					prop.put(name, value);
				}
				
				Object obj = gadgetObj.get("userPrefs") ;
				if(obj instanceof JSONArray)
				{
					JSONArray jsonArr = (JSONArray)obj ;
					for(int i=0;i<jsonArr.size();i++)
					{
						JSONObject userPrefObj = (JSONObject)jsonArr.get(i);
						String name = (String)userPrefObj.get("name") ;
						// xplg_graphType always keeps the value from the newly built object and is
						// never overwritten by the current one.
						if(name==null || !name.equals("xplg_graphType"))
						{
							String currValue = prop.getProperty(name) ;
							if(currValue!=null)
							{
								userPrefObj.put("value", currValue);
							}
						}
					}
				}
				
				
			}
				// UI prefs are merged whether or not the current object has a userPrefs array.
				JSONArray currUiPrefsArr = (JSONArray)currGadgetObj.get("uiPrefs") ;
				if(currUiPrefsArr!=null)
				{
					// Maps chartUIOptionKey to current value for the UI prefs.
					Properties prop = new Properties() ;
					for(int i=0;i<currUiPrefsArr.size();i++)
					{
						JSONObject uiPrefObj = (JSONObject)currUiPrefsArr.get(i);
						
						String key   = (String)uiPrefObj.get("chartUIOptionKey")  ;
						String value = (String)uiPrefObj.get("value") ;
							
						prop.put(key, value);
					}
					
					Object obj = gadgetObj.get("uiPrefs") ;
					if(obj instanceof JSONArray)
					{
						JSONArray jsonArr = (JSONArray)obj;
						for(int i=0;i<jsonArr.size();i++)
						{
							JSONObject uiPrefObj = (JSONObject)jsonArr.get(i);
							String chartUIOptionKey = (String)uiPrefObj.get("chartUIOptionKey") ;
							String dataType =  (String)uiPrefObj.get("datatype") ;
							String currValue = prop.getProperty(chartUIOptionKey) ;
							if(currValue!=null)
							{
								// An enum value is copied only if it appears among the entries'
								// "value" fields in enum_values. For example, if enum_values holds
								// "line" and "bar" and the current value is "pie", the new object
								// keeps its own value. A missing enum_values array also blocks the
								// copy.
								if(dataType!=null && dataType.equals("enum"))
								{
									boolean currValueInEnum = false;
									JSONArray enumValuesArr = (JSONArray)uiPrefObj.get("enum_values");
									if(enumValuesArr!=null)
									{
										for(int j=0;j<enumValuesArr.size();j++)
										{
											JSONObject enumValueObj = (JSONObject)enumValuesArr.get(j);
											String enumValue = (String)enumValueObj.get("value");
											
											if(enumValue!=null && enumValue.equals(currValue))
											{
												currValueInEnum = true  ;
												break ;
											}
										}
									}
									
									if(!currValueInEnum)
									{
										continue;
									}
								}
								
								uiPrefObj.put("value", currValue);
							}
						}
					}
				}
		}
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	
	public String getTitleImageName() {
		return titleImageName;
	}

	public void setTitleImageName(String titleImageName) {
		this.titleImageName = titleImageName;
	}

	public String getTitleImagePath() {
		return titleImagePath;
	}

	public void setTitleImagePath(String titleImagePath) {
		this.titleImagePath = titleImagePath;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}
	
	public boolean isAllowMoreThanOneInstanceInDashboard() {
		return allowMoreThanOneInstanceInDashboard;
	}

	public void setAllowMoreThanOneInstanceInDashboard(
			boolean allowMoreThanOneInstanceInDashboard) {
		this.allowMoreThanOneInstanceInDashboard = allowMoreThanOneInstanceInDashboard;
	}


	public boolean isShowInDashboards() {
		return showInDashboards;
	}

	public void setShowInDashboards(boolean showInDashboards) {
		this.showInDashboards = showInDashboards;
	}

	public String[] getUiPrefKeys() {
		return uiPrefKeys;
	}

	public void setUiPrefKeys(String[] uiPrefKeys) {
		this.uiPrefKeys = uiPrefKeys;
	}
	
    public String getSecureActionId() {
		return secureActionId;
	}

	public void setSecureActionId(String secureActionId) {
		this.secureActionId = secureActionId;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public List<GadgetUserPref> getUserPrefs() {
		return userPrefs;
	}

	public void setUserPrefs(List<GadgetUserPref> userPrefs) 
	{
		this.userPrefs = userPrefs;
	}
	
	/**
	 * Returns the first pref whose name equals the argument, or null when there is no match or no
	 * list.
	 */
	public GadgetUserPref getUserPref(String name) 
	{
		GadgetUserPref result = null ;
		if(userPrefs!=null)
		{
			for(int i=0;i<userPrefs.size();i++)
			{
				GadgetUserPref tmp = userPrefs.get(i) ;
				String tmpName = tmp.getName();
				if(tmpName!=null && tmpName.equals(name))
				{
					result = tmp ;
					break ;
				}
			}
		}
		
		return result ;
	}
	
	public GadgetUIPrefs getUiPrefs() {
		return uiPrefs;
	}

	public void setUiPrefs(GadgetUIPrefs uiPrefs) {
		this.uiPrefs = uiPrefs;
	}
	
	/**
	 * Orders specs with nulls last, then by ascending position, then by lowercased name. For
	 * example, positions 100 and 500 give -1. Two specs at 500 named "Beta" and "alpha" put
	 * "alpha" first.
	 */
	static class GadgetSpecDataComparator implements Comparator
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			if(arg0 == null && arg1 == null)
			{
				return 0 ;
			}
			else if(arg0 == null)
			{
				return 1 ;
			}
			else if(arg1 == null)
			{
				return -1 ;
			}
			
			GadgetSpecData spec0 = (GadgetSpecData)arg0 ;
			GadgetSpecData spec1 = (GadgetSpecData)arg1 ;
			
			int position0 = spec0.getPosition() ;
			int position1 = spec1.getPosition() ;
			if(position0<position1)
			{
				return -1 ;
			}
			else if(position0>position1)
			{
				return 1 ;
			}
			
			// Reached only when the positions are equal.
			return spec0.getName().toLowerCase().compareTo(spec1.getName().toLowerCase());
		}
	}
	
	/**
	 * Only exported in JSON as isUser; getConfiguration does not write it.
	 */
	public boolean isUser() 
	{
		return isUser;
	}

	public void setUser(boolean isUser) 
	{
		this.isUser = isUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isShowInContainerGadgets() {
		return showInContainerGadgets;
	}

	public void setShowInContainerGadgets(boolean showInContainerGadgets) {
		this.showInContainerGadgets = showInContainerGadgets;
	}

	public boolean isShowInSimpleGadgets() {
		return showInSimpleGadgets;
	}

	public void setShowInSimpleGadgets(boolean showInSimpleGadgets) {
		this.showInSimpleGadgets = showInSimpleGadgets;
	}

	public boolean isPredefinedPinToTop() {
		return predefinedPinToTop;
	}

	public void setPredefinedPinToTop(boolean predefinedPinToTop) {
		this.predefinedPinToTop = predefinedPinToTop;
	}
}
