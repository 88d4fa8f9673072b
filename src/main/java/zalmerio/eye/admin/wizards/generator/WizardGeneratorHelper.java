/*
 * Locates and updates steps in a wizard's chain of view controls. Each public method goes from a
 * WizardInfo to its builder, and only when that builder is a DefaultWizardBuilder with a
 * controller does it start at the controller's head and follow getNext links. Any other builder,
 * or a null at any step, gives null, false or no change. The private overloads walk the chain
 * recursively and return the first control of the requested type, so recursion depth grows with
 * chain length.
 */
package zalmerio.eye.admin.wizards.generator;

import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardConfigurationViewControl;
import zalmerio.eye.site.WizardUIControllerPage;

//======================================================================================================================================
public class WizardGeneratorHelper {
	protected static final String WIZARD_APP_VIEW_CONTROL = "WIZARD_APP_VIEW_CONTROL";
	protected static final String WIZARD_LIST_VIEW_CONTROL = "WIZARD_LIST_VIEW_CONTROL";
	protected static final String WIZARD_VIEW_CONTROL = "WIZARD_VIEW_CONTROL";
	
	public static final String[] signatureOs = new String[] {
		"windows",
		"linux",
	};
	
	/**
	 * Each page pairs a JSP path with a true flag; the module node pages reuse the same action
	 * page as the log node pages.
	 */
	protected static WizardUIControllerPage[] WIZARD_LOG_NODE_ADMIN_PAGES = new WizardUIControllerPage[] {
		new WizardUIControllerPage("wizards/generator/wizardLogNode.jsp",true),
		new WizardUIControllerPage("wizards/generator/wizardLogNodeAction.jsp",true),
	};
	
	protected static WizardUIControllerPage[] WIZARD_MODULE_NODE_ADMIN_PAGES = new WizardUIControllerPage[] {
		new WizardUIControllerPage("wizards/generator/modules/wizardModuleNodeAdmin.jsp",true),
		new WizardUIControllerPage("wizards/generator/wizardLogNodeAction.jsp",true),
	};
	
	//----------------------------------------------------------------------------------------------------------------------------------
	public static void setConfigFilePath(WizardInfo wizardInfo, String configFilePath) {
		// Null arguments leave the wizard untouched rather than clearing existing paths.
		if(wizardInfo == null || configFilePath == null) return;
		WizardBuilder builder = wizardInfo.getWizardBuilder();
		if(builder != null && builder instanceof DefaultWizardBuilder) {
			WizardControler controller = ((DefaultWizardBuilder)builder).getControler();
			if(controller == null) return;
			WizardConfigurationViewControl conf = getWizardConfigurationViewControl(controller.getHead());
			// Each pass restarts the search from the control after the last match, so every
			// configuration control in the chain gets the path, not only the first; with controls
			// C1, A, C2, both C1 and C2 are set.
			while(conf != null) {
				conf.setConfigurationFile(configFilePath);
				conf = getWizardConfigurationViewControl(conf.getNext());
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public static WizardConfigurationViewControl getWizardConfigurationViewControl(WizardInfo wizardInfo) {
		if(wizardInfo == null) return null;
		WizardBuilder builder = wizardInfo.getWizardBuilder();
		if(builder != null && builder instanceof DefaultWizardBuilder) {
			WizardControler controller = ((DefaultWizardBuilder)builder).getControler();
			if(controller == null) return null;
			return getWizardConfigurationViewControl(controller.getHead());
		}
		return null;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	private static WizardConfigurationViewControl getWizardConfigurationViewControl(WizardViewControl control) {
		if(control == null) return null;
		if(control instanceof WizardConfigurationViewControl) return (WizardConfigurationViewControl)control;
		return getWizardConfigurationViewControl(control.getNext());
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public static WizardApplicationViewControl getWizardApplicationViewControl(WizardInfo wizardInfo) {
		if(wizardInfo == null) return null;
		WizardBuilder builder = wizardInfo.getWizardBuilder();
		if(builder != null && builder instanceof DefaultWizardBuilder) {
			WizardControler controller = ((DefaultWizardBuilder)builder).getControler();
			if(controller == null) return null;
			return getWizardApplicationViewControl(controller.getHead());
		}
		return null;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	private static WizardApplicationViewControl getWizardApplicationViewControl(WizardViewControl control) {
		if(control == null) return null;
		if(control instanceof WizardApplicationViewControl) return (WizardApplicationViewControl)control;
		return getWizardApplicationViewControl(control.getNext());
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public static boolean isConfigurationWizard(WizardInfo wizardInfo) {
		if(wizardInfo == null) return false;
		WizardBuilder builder = wizardInfo.getWizardBuilder();
		if(builder != null && builder instanceof DefaultWizardBuilder) {
			WizardControler controller = ((DefaultWizardBuilder)builder).getControler();
			if(controller == null) return false;
			WizardViewControl viewControl = getWizardConfigurationViewControl(controller.getHead());
			if(viewControl == null) return false;
			else return true;
		}
		return false;
	}
	
}
//======================================================================================================================================
