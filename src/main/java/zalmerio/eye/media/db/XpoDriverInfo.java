/*
 * Describes one driver entry and moves it to and from the attributes of a Driver XML element.
 * setConfiguration reads each attribute into a field, and getConfiguration writes the same
 * attribute names back from the getters, so one undoes the other. Entries sort by their name
 * string.
 */
package zalmerio.eye.media.db;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoDriverInfo implements XmlCofingFile, Comparable
{
	/** tags and attributes names */
	public static final String DRIVER_TAG = "Driver";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	/**
	 * Although named as tags, these names, like the ones above, are only ever used as attribute
	 * names on the single Driver element.
	 */
	public static final String DRIVER_NAME_TAG = "DriverName";
	public static final String DRIVER_VERSION_TAG = "DriverVersion";
	public static final String DRIVER_JSP_TAG = "DriverJspUrl";
	public static final String CONN_STR_FORMAT_TAG = "connStringFormat";
	public static final String ADMIN_BUILDER_TAG = "builder";
	public static final String TYPE_TAG = "type";
	public static final String DOWNLOAD_URL_TAG = "downloadUrl";
	
	/** text descrption of driver*/
	protected String xpoDriverInfoName = null;
	
	/** text description */
	protected String description = null; 
	
	/** class name of driver */
	protected String driver = null;
	
	/** driver version */
	protected String driverVersion = null;
	
	/** driver JSP url */
	protected String driverJspUrl = null;
	
	/**
	 * Starts as an empty string rather than null, like the three fields below, and
	 * setConfiguration reads all four with an empty default.
	 */
	protected String type = "";
	
	/** format of connection string */
	protected String connStringFormat = "";
	
	/** Administrator object for building administration panel */
	protected String builder = "";

	/** download url of jdbc jar */
	protected String url = "";
	
	static Logger log = Logger.getLogger(XpoDriversManager.class);

	public String getXpoDriverName()
	{
		return xpoDriverInfoName;
	}
	
	public void setXpoDriverName(String _name)
	{
		xpoDriverInfoName = _name;
	}
	
	public void setDescription(String _desc)
	{
		description = _desc;
	}
	
	/**
	 * Get description
	 * @return String
	 */
	public String getDescription()
	{
		return description;
	}
	
	public String getDriverName()
	{
		return driver;
	}

	public void setDriverName(String _name)
	{
		driver = _name;
	}

	public String getDriverVersion()
	{
		return driverVersion;
	}

	public void setDriverVersion(String _version)
	{
		driverVersion = _version;
	}

	public String getDriverJspUrl()
	{
		return driverJspUrl;
	}

	public void setDriverJspUrl(String _jsp)
	{
		driverJspUrl = _jsp;
	}

	public String getConnStringFormat()
	{
		return connStringFormat;
	}

	public void setConnStringFormat(String connStringFormat)
	{
		this.connStringFormat = connStringFormat;
	}

	public String getBuilder()
	{
		return builder;
	}

	public void setBuilder(String builder)
	{
		this.builder = builder;
	}

	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setConfiguration(Element elem)
	{
		// A null element leaves every field as it was.
		if (elem == null) return;
		
		setXpoDriverName(elem.getAttribute(ATT_NAME)); 
		setDescription(elem.getAttribute(ATT_DESC));
		// The driver class name, version and JSP url are read with plain getAttribute, so an
		// absent attribute gives an empty string instead of an XMLUtil default.
		setDriverName(elem.getAttribute(DRIVER_NAME_TAG));
		setDriverVersion(elem.getAttribute(DRIVER_VERSION_TAG));
		setDriverJspUrl(elem.getAttribute(DRIVER_JSP_TAG));
		setConnStringFormat(XMLUtil.getAttribute(elem, CONN_STR_FORMAT_TAG, ""));
		setBuilder(XMLUtil.getAttribute(elem, ADMIN_BUILDER_TAG, ""));
		setType(XMLUtil.getAttribute(elem, TYPE_TAG, ""));
		setUrl(XMLUtil.getAttribute(elem, DOWNLOAD_URL_TAG, ""));
	}
	
	/**
	 * @return Element describing this driver
	 */
	public Element getConfiguration(Document doc)
	{
		// The element is created by doc but not appended to it; the caller places it in the tree.
		Element elem = doc.createElement(DRIVER_TAG);
		
		elem.setAttribute(ATT_NAME, getXpoDriverName());
		elem.setAttribute(ATT_DESC, getDescription());
		elem.setAttribute(DRIVER_NAME_TAG, getDriverName());
		elem.setAttribute(DRIVER_VERSION_TAG, getDriverVersion());
		elem.setAttribute(DRIVER_JSP_TAG, getDriverJspUrl());
		elem.setAttribute(CONN_STR_FORMAT_TAG, getConnStringFormat());
		elem.setAttribute(ADMIN_BUILDER_TAG, getBuilder());
		elem.setAttribute(TYPE_TAG, getType());
		elem.setAttribute(DOWNLOAD_URL_TAG, getUrl());

		return elem;
	}

	/**
	 * Orders drivers by their ZalmeRio driver name.
	 */
	public int compareTo(Object o)
	{
		if (o == null) return 1;
		
		// The cast throws ClassCastException for a non-null object of another type. Ordering is
		// case-sensitive String order, so "Zeta" sorts before "alpha" because uppercase letters
		// come first.
		XpoDriverInfo other = (XpoDriverInfo)o;
		return this.getXpoDriverName().compareTo(other.getXpoDriverName());
	}
}
