package zalmerio.eye.admin.wizards.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WizardBuilder
{
	protected WizardInfo wizardInfo = new WizardInfo();
	
	/**
	 * wizardInfo is stored before the subclass parses, so the subclass can use its class loader.
	 */
	public void setConfiguration(Element elem,WizardInfo wizardInfo)
	{
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	protected abstract void setConfiguration(Element elem);
	public abstract Element getConfiguration(Document doc);
	
	/**
	 * Reparses with the wizardInfo already held, leaving it unchanged.
	 */
	public void updateConfiguration(Element elem)
	{
		setConfiguration(elem);
	}

	/**
	 * return pointer to the wizard which owner the builder
	 * @return
	 */
	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	/**
	 * set pointer to the wizard which owner the buildedr
	 * @param wizardInfo
	 */
	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	
	
}
