/*
 * Shared string keys for the wizard package: the XML attribute naming a class to instantiate,
 * session and request names, an error page path and a configuration path placeholder.
 */
package zalmerio.eye.admin.wizards.common;

public class WizardConstants
{
	public static final String WIZARD_BUILDER_SESSION_ATT = "WIZARD_BUILDER";
	
	public static final String WIZARD_CLASS_ATT = "class";
	
	public static final String VIEW_CONTROL_POSITION_PARAM = "viewControlPosition";
	
	public static final String DEFAULT_ERROR_URL = "wizards/common/wizardErrorpage.jsp";
	
	public static final String ROOT_DIRECTORY_ATT = "rootDir";
	
	public static final String CONFIG_PATH_PROPERTY = "$CONFIG_PATH$";
	
}
