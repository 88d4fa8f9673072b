/*
 * Holds a dashboard's identity and metadata (id, name, description, image path, version numbers,
 * created and updated times, time frame) and converts it to and from a DOM element.
 * createDashboardConfig chooses the concrete class from the element's classKey attribute, falling
 * back to DashboardConfig itself, and then fills it in through setConfiguration. getConfiguration
 * writes the attributes back, and hands element creation to the Configurator parent only for
 * subclasses. The widgetsView reference is kept only in memory and is never written to XML.
 */
package zalmerio.eye.apps.config;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DashboardConfig extends Configurator implements Serializable, Cloneable {

	private static final long serialVersionUID = 3844552447203344718L;
	protected static Logger log = Logger.getLogger(DashboardConfig.class);

    public static final String DASHBOARD_TAG = "Dashboard";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String IMAGE_PATH_ATT = "imagePath";
	
	public static final String DESC_ATT = "description";
	public static final String VERSION_ATT = "version";
	public static final String ZALMERIO_VERSION_ATT = "zalmerioSupportVersion";
	
	public static final String CREATED_TIME_ATT = "createdTime";
	public static final String UPDATED_TIME_ATT = "updatedTime";
	public static final String TIME_FRAME_ATT = "timeFrame";
	
	/**
	 * setConfiguration overwrites id, name and description with the results of
	 * XMLUtil.getAttribute using null fallbacks, so these empty-string starting values apply only
	 * to configs built in code.
	 */
	protected String id="";
	protected String name="";
	protected String description="";
	protected String imagePath=null;
	/**
	 * Starts at 1, the same fallback setConfiguration uses when reading the version attribute.
	 */
	protected int version = 1;
	protected String zalmerioSupportVersion = null;
	
	protected String createdTime=null;
	protected String lastUpdateTime=null;
	
    protected String timeFrame = "";
    
    protected WidgetsView widgetsView=null;
	
	public DashboardConfig() {
	}

	public String getTagName() {
		return DASHBOARD_TAG ;
	}
	
	public void setConfiguration(Element elem){
		// The parent reads its part of the element first; the dashboard attributes are read
		// afterwards.
		super.setConfiguration(elem);
		
		setId(XMLUtil.getAttribute(elem,ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDescription(XMLUtil.getAttribute(elem, DESC_ATT, null));
		setVersion(XMLUtil.getAttribute(elem, VERSION_ATT, 1));
		setZalmerioSupportVersion(XMLUtil.getAttribute(elem, ZALMERIO_VERSION_ATT, null));
		
		setImagePath(XMLUtil.getAttribute(elem, IMAGE_PATH_ATT, null));
		
		setCreatedTime(XMLUtil.getAttribute(elem, CREATED_TIME_ATT, null));
        setLastUpdateTime(XMLUtil.getAttribute(elem, UPDATED_TIME_ATT, null));        
        
        setTimeFrame(XMLUtil.getAttribute(elem, TIME_FRAME_ATT, null));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = null;

		
		// The exact class name is compared, so only a plain DashboardConfig creates a bare
		// element, and every subclass takes its element from Configurator.getConfiguration.
		if( getClass().getName().equals(DashboardConfig.class.getName()))
			elem = doc.createElement(getTagName()) ;
		else
			elem=super.getConfiguration(doc);

		// Null attributes are skipped, so a null value is left out of the XML rather than written
		// as text.
		if(getId() != null)			
			elem.setAttribute(ID_ATT, getId());
		if(getName() != null)
			elem.setAttribute(NAME_ATT, getName());
		if(getDescription() != null)
			elem.setAttribute(DESC_ATT, getDescription());
		// Version is written every time, because an int cannot be null.
		elem.setAttribute(VERSION_ATT, String.valueOf( getVersion())); 
		if(getZalmerioSupportVersion()!=null)
		    elem.setAttribute(ZALMERIO_VERSION_ATT, getZalmerioSupportVersion());
		
		if(getImagePath() != null)
            elem.setAttribute(IMAGE_PATH_ATT, getImagePath());		
		
		if(getCreatedTime() != null)
            elem.setAttribute(CREATED_TIME_ATT, getCreatedTime());
		if(getLastUpdateTime() != null)
            elem.setAttribute(UPDATED_TIME_ATT, getLastUpdateTime());
		
		if(getTimeFrame() != null)
            elem.setAttribute(TIME_FRAME_ATT, getTimeFrame());
	
		
		return elem;
	}
	
	/**
	 * Only the first Dashboard child is used. If there is none, createDashboardConfig receives
	 * null and returns null.
	 */
	public static DashboardConfig createDashboardConfigFromParent(Element elem){
		Element e = XMLUtil.getFirstElementByTagName(elem,DASHBOARD_TAG);
		return createDashboardConfig(e);
	}
	
	public static DashboardConfig createDashboardConfig(Element elem){
		if(elem==null)
			return null;
		
		DashboardConfig result=null;
		String classKey = elem.getAttribute("classKey");
		// DOM returns an empty string for a missing attribute
		if(classKey == null || classKey.length() == 0)
			result = new DashboardConfig();
		else
			result=(DashboardConfig)createInstance(classKey);
		
		// If createInstance gives no object, the method logs the classKey and returns null. An
		// object of the wrong type throws ClassCastException at the cast above instead.
		if(result==null){
			log.error("Failed to load object of DashboardConfig from classKey " + classKey);
			return null;
		}
		
		// Parsing runs on the chosen class, so a subclass's setConfiguration override applies.
		result.setConfiguration(elem);
		return result;
	}


	/**
	 * Shallow copy: the clone shares its widgetsView with the original.
	 */
	protected Object clone() throws CloneNotSupportedException {
    	return super.clone();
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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getZalmerioSupportVersion() {
		return zalmerioSupportVersion;
	}

	public void setZalmerioSupportVersion(String zalmerioSupportVersion) {
		this.zalmerioSupportVersion = zalmerioSupportVersion;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public String getTimeFrame() {
        return timeFrame;
    }

    public void setTimeFrame(String timeFrame) {
        this.timeFrame = timeFrame;
    }

    public WidgetsView getWidgetsView() {
        return widgetsView;
    }

    public void setWidgetsView(WidgetsView widgetsView) {
        this.widgetsView = widgetsView;
    }
}
