package zalmerio.eye.admin.wizards.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builder whose configuration holds one optional WizardControler child element. The controler does
 * the work of running the wizard.
 */
public class DefaultWizardBuilder extends WizardBuilder
{
	
	public static final String WIZARD_CONTROLER_ELE = "WizardControler";
	protected WizardControler controler = null;
	protected boolean useSetupController = false;
	
	protected void setConfiguration(Element elem)
	{
		// Only the first WizardControler element is read. If there is none, the controler keeps
		// its current value, which is null on a new builder.
		Element e = WizardUtil.getFirstElementByTagName(elem,WIZARD_CONTROLER_ELE);
		if(e != null)
		{
			initControler(e);
		}
		
	}
	
	protected void initControler(Element elem)
	{
		// The "class" attribute names the controler class, and it is loaded through the wizard's
		// class loader. This means wizardInfo must already be set, as
		// WizardBuilder.setConfiguration does before calling here.
		controler = (WizardControler)WizardUtil.createWizardBuilder(elem.getAttribute(WizardConstants.WIZARD_CLASS_ATT),wizardInfo.getClassLoader());
		controler.setConfiguration(elem,wizardInfo);
		
	}
	
	public Element getConfiguration(Document doc)
	{
		// The output nests the controler's element under WizardBuilder, the shape setConfiguration
		// reads back.
		Element elem  = doc.createElement("WizardBuilder");
		elem.setAttribute(WizardConstants.WIZARD_CLASS_ATT,this.getClass().getName());
		
		Element controllerElem = controler.getConfiguration(doc);
		if( controllerElem != null)
		{
			elem.appendChild(controllerElem);
		}
		
		return elem;
	}
	/**
	 * return the controler. The controler controls the wizard run process 
	 * the process contains position control
	 * context control 
	 * @return
	 */
	public WizardControler getControler() {
		return controler;
	}

	/**
	 * return true when the setup controller is used
	 * @return
	 */
	public boolean isUseSetupController() {
		return useSetupController;
	}

	/**
	 * set whether the setup controller is used
	 * @param useSetupController
	 */
	public void setUseSetupController(boolean useSetupController) {
		this.useSetupController = useSetupController;
	}

	/**
	 * set the controler which controls the wizard run process
	 * @param controler
	 */
	public void setControler(WizardControler controler) {
		this.controler = controler;
	}
}
