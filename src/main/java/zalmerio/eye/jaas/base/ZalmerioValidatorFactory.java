/*
 * Abstract validator factory that adds one optional settingsUrl attribute on top of the superclass
 * settings. The attribute is read as null when absent and written back only when non-null, so a
 * missing attribute stays missing after a read and write round trip.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public abstract class ZalmerioValidatorFactory extends AbstractValidatorFactory {
	
	protected static final String SETTINGS_URL_ATT = "settingsUrl";

	protected String settingsUrl;
	
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		this.settingsUrl = XMLUtil.getAttribute(elem, SETTINGS_URL_ATT, null);
	}
	
	@Override
	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		
		if (getSettingsUrl() != null) {
			elem.setAttribute(SETTINGS_URL_ATT, getSettingsUrl());
		}
	}

	/**
	 * @return the settingsUrl
	 */
	public String getSettingsUrl() {
		return settingsUrl;
	}

	/**
	 * @param settingsUrl the settingsUrl to set
	 */
	public void setSettingsUrl(String settingsUrl) {
		this.settingsUrl = settingsUrl;
	}
	
	

}
