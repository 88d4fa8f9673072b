/*
 * Describes one publishing target: an id and name, a selected flag, a local-machine flag, the time
 * of the last publish, a set of node ids and a Properties map. getConfiguration writes these to a
 * ConfigurationPublisher element with XplgCloud and Properties children. setConfiguration reads
 * the same layout back, replacing the node and property maps. Clones get their own node and
 * property maps, and publishers order by name.
 */
package zalmerio.config.image;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ConfigurationPublisher implements Cloneable, Comparable {
	

	public static final String CONFIGURATION_PUBLISHER_TAG = "ConfigurationPublisher";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";	
	public static final String SELECTED_ATT = "selected";
	public static final String LAST_PUBLISHED_ATT = "lastPublished";
	public static final String LOCAL_MACHINE_ATT = "localMachine";
	
	public static final String PROPERTIES_ELE = "Properties";
	public static final String PROP_ELE = "Property";
	public static final String PROP_VALUE_ATT = "value";
	
	protected String id = "";
	protected String name = "";
	
	/**
	 * Serialized as the lastPublished attribute in epoch milliseconds; when null the attribute is
	 * left out.
	 */
	protected Date lastModified;
	
	protected Properties properties = new Properties();
	/**
	 * Each node id is mapped to itself; only the values are written out.
	 */
	protected HashMap xplgNodes = new HashMap();
	
	/**
	 * New publishers start selected.
	 */
	protected boolean selected = true;
	protected boolean localMachine = false;

	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(CONFIGURATION_PUBLISHER_TAG);
		elem.setAttribute(ID_ATT, this.id);
		elem.setAttribute(NAME_ATT, this.name);
		
		if (lastModified != null) {
			elem.setAttribute(LAST_PUBLISHED_ATT, String.valueOf(lastModified.getTime()));
		}
		
		elem.setAttribute(SELECTED_ATT, String.valueOf(isSelected()));
		elem.setAttribute(LOCAL_MACHINE_ATT, (localMachine) ? "true" : "false");
		
		// XplgNodes
		Element xplgCloudElem = doc.createElement("XplgCloud");
		Element xplgNodeElem = null;
		Iterator iter = xplgNodes.values().iterator();
		while (iter.hasNext()) {
			String xplgNodeId = (String)iter.next();
			xplgNodeElem = doc.createElement("XplgNode");
			xplgNodeElem.setAttribute("id", xplgNodeId);
			xplgCloudElem.appendChild(xplgNodeElem);
		}
		elem.appendChild(xplgCloudElem);
		
		// Properties
		Element propsElem = doc.createElement(PROPERTIES_ELE);
		Element propElem = null;
		// Each property becomes a Property element carrying its key as id and its value as value.
		Iterator iter1 = properties.keySet().iterator();
		while (iter1.hasNext()) {
			String memId = (String)iter1.next();
			String val = (String)properties.get(memId);
			propElem = doc.createElement(PROP_ELE);
			propElem.setAttribute(ID_ATT, memId);
			propElem.setAttribute(PROP_VALUE_ATT, val);
			propsElem.appendChild(propElem);
		}
		elem.appendChild(propsElem);
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		this.id = elem.getAttribute(ID_ATT);
		this.name = elem.getAttribute(NAME_ATT);
		// An absent attribute counts as selected; when present, only the exact value "true"
		// selects.
		this.setSelected(!elem.hasAttribute(SELECTED_ATT) || elem.getAttribute(SELECTED_ATT).equals("true"));
		if (elem.hasAttribute(LAST_PUBLISHED_ATT)) {
			try {
				// A value that does not parse as a long is ignored, leaving lastModified
				// unchanged.
				this.lastModified = new Date(Long.parseLong(elem.getAttribute(LAST_PUBLISHED_ATT)));
			} catch (Exception e) {
			}
		}
		// DOM getAttribute gives an empty string for a missing attribute, so then localMachine
		// stays as it was; only "true" changes it, and only to true.
		String locMachine = elem.getAttribute(LOCAL_MACHINE_ATT);
		if ((locMachine != null) && (locMachine.equals("true"))) {
			this.localMachine = true;
		}
		
		this.setXplgNodesConfiguration(elem);
		this.setMappingConfiguration(elem);
	}
	
	protected void setXplgNodesConfiguration(Element elem) {
		xplgNodes = new HashMap();
		Element xplgNodeElem = XMLUtil.getFirstElementByTagName(elem, "XplgCloud");
		if (xplgNodeElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(xplgNodeElem, "XplgNode");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				String id = e.getAttribute("id");
				if (id != null) {
					xplgNodes.put(id, id);
				}
			}		
		}
	}
	
	protected void setMappingConfiguration(Element elem) {
		properties = new Properties();
		Element pElem = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_ELE);
		if (pElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(pElem, PROP_ELE);
			// Each Property child becomes one entry, with its id attribute as key and its value
			// attribute as value; a repeated id keeps the last value.
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				String logId = e.getAttribute(ID_ATT);
				String path = e.getAttribute(PROP_VALUE_ATT);
				if (logId != null) {
					properties.put(logId, path);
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

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HashMap getXplgNodes() {
		return xplgNodes;
	}

	public void setXplgNodes(HashMap xplgNodes) {
		this.xplgNodes = xplgNodes;
	}


	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {		
		ConfigurationPublisher publisher = (ConfigurationPublisher)super.clone();
		// Copy the Properties and node map so the clone does not share them
		publisher.properties = (Properties)properties.clone();
		publisher.xplgNodes = (HashMap)xplgNodes.clone();

		return publisher;
	}

	@Override
	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		}
		return this.getName().compareTo(((ConfigurationPublisher)o).getName());
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isLocalMachine() {
		return localMachine;
	}

	public void setLocalMachine(boolean localMachine) {
		this.localMachine = localMachine;
	}

}
