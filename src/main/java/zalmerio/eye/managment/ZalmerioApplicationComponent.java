/*
 * Extends the base component configuration with an optional management section read from the same
 * element.
 */
package zalmerio.eye.managment;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

/**
 * Application component that may also carry a component management configuration.
 */
public class ZalmerioApplicationComponent extends ApplicationComponent
{
	protected ComponentManagement componentManagement;
		
	public ZalmerioApplicationComponent()
	{
		super();
	}
	
	public void setConfiguration(Element elem, UserSecurity user)
	{
		super.setConfiguration(elem, user);
		
		Element manageElem = XMLUtil.getElementByTagName(elem, ComponentManagement.COMP_MANAGE_TAG);
		// Without a ComponentManagement child the field is left unchanged, so
		// getComponentManagement returns null on a fresh instance.
		if (manageElem != null)
		{
			componentManagement = new ComponentManagement();
			componentManagement.setConfiguration(manageElem, user);
		}
	}
	
	public ComponentManagement getComponentManagement()
	{
		return componentManagement;
	}
}
