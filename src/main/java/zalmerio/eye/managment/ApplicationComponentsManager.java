/*
 * Loads application components from a fixed XML file, creating each one through its classKey and
 * keeping only licensed ones. Every lookup re-parses the file and builds fresh component objects
 * for the given user. Only isComponentExists caches anything, and it holds the ids from its first
 * build. Visibility filtering and default selection work on top of that full list.
 */
package zalmerio.eye.managment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

/**
 * Reads component definitions from applicationComponents.xml under the ZALMERIO root.
 */
public class ApplicationComponentsManager
{
	protected static Logger log = Logger.getLogger(ApplicationComponentsManager.class);
	public static String COMPS_TAG = "Components";
	/**
	 * Holds the lazily built set of component ids. It is volatile so the double-checked build
	 * below publishes only a finished set.
	 */
	protected volatile HashSet components;
	public String filePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/applicationComponents.xml";
	
	public List getVisibleApplicationComponents(UserSecurity user)
	{
		List list = getApplicationComponents(user);
		ArrayList newList = new ArrayList();
		ApplicationComponent comp;
		for (int i=0; i<list.size(); i++)
		{
			comp = (ApplicationComponent)list.get(i);
			if (comp.isVisible())
			{
				newList.add(comp);
			}
		}
		
		return newList;
	}
	
	public List getApplicationComponents(UserSecurity user)
	{
		try
		{
			Document doc = XMLUtil.parseXML(filePath);
			if (doc != null)
			{
				Element elem = XMLUtil.getElementByTagName(doc.getDocumentElement(), COMPS_TAG);
				if (elem != null)
				{
					return getApplicationComponents(elem, user);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get application components from "+filePath, e);
		}
		
		// Reached when parsing fails, the document is null or it has no Components element, so
		// callers always get a list.
		return new ArrayList();
	}
	
	protected List getApplicationComponents(Element elem, UserSecurity user)
	{
		ArrayList comps = new ArrayList();
		
		List list = XMLUtil.getChildsElementsByTagName(elem, ApplicationComponent.APP_COMP_TAG);
		Element element;
		ApplicationComponent comp;
		ZalmerioManagment mgmt = SiteManagment.getInstance().getZalmerioManagment();
		for (int i=0; i<list.size(); i++)
		{
			element = (Element)list.get(i);
			String classKey = element.getAttribute(ApplicationComponent.CLASS_ATT);
			// The class named by classKey must be an ApplicationComponent. A null from the factory
			// is logged and that element is skipped.
			comp = (ApplicationComponent) ClassResourceManager.createObject(classKey);
			if (comp != null)
			{
				comp.setConfiguration(element, user);
				// A component whose id fails the license check is dropped even though it was
				// already configured.
				if (comp.getId() != null && mgmt.isComponentLicenseValid(comp.getId()))
				{
					comps.add(comp);
				}
			}
			else
			{
				log.error("Failed to load comp for element "+element);
			}
		}
		
		return comps;
	}
	
	public ApplicationComponent getApplicationComponent(UserSecurity user, String compId, boolean returnDefault)
	{
		List list = getApplicationComponents(user);
		ApplicationComponent comp;
		ApplicationComponent defaultComp = null;
		// Returns the first component whose id matches compId. Failing that, it returns the first
		// one whose isValid holds, or null if none does.
		for (int i=0; i<list.size(); i++)
		{
			comp = (ApplicationComponent)list.get(i);
			if (compId != null && comp.getId().equals(compId))
			{
				return comp;
			}
			else if ( defaultComp==null && comp.isValid(user) )			
			{
				defaultComp = comp;				
			}
		}
		
		return defaultComp;
	}
	
	public boolean isComponentExists(String compId)
	{
		if ( compId == null )
		{
			return false;
		}
		if (components==null)
		{
			synchronized(this)
			{
				if (components==null)
				{
					HashSet newComponents = new HashSet();
					// The set reflects the file as it was at the first call, so later edits to the
					// file are not seen here.
					List list = getApplicationComponents(null);
					ApplicationComponent component;
					for (int i=0; i<list.size(); i++)
					{
						component = (ApplicationComponent)list.get(i);
						newComponents.add(component.getId());
					}
					components = newComponents;
				}
			}
		}
		
		return components.contains(compId);
	}
}
