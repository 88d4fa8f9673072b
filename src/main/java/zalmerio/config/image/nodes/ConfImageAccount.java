/*
 * Holds an optional Account and moves it to and from an XML element, adding an overrideAccount
 * flag. setAccount must come before setConfiguration, because loading does nothing while the
 * account is null.
 */
package zalmerio.config.image.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

public class ConfImageAccount 
{
	public static final String ACCOUNT_TAG = "Account";
	public static final String OVERRIDE_ACCOUNT_ATT = "overrideAccount";
	
	protected Account account = null;

	protected boolean isOverride = false;
	
	public ConfImageAccount() {}
	
	/**
	 * If either the element or the account is null, the account and the flag stay unchanged. A
	 * missing attribute sets the flag to false.
	 */
	public void setConfiguration(Element elem)
	{
		if(elem == null) return;
		
		if(account == null) return;
		
		account.setConfiguration(elem);
		
		isOverride = XMLUtil.getAttribute(elem, OVERRIDE_ACCOUNT_ATT, false);
	}
	
	public Element getConfiguration(Document doc)
	{
		if(account == null) return null;

		Element elem = doc.createElement(ACCOUNT_TAG);
		
		elem = account.getConfiguration(doc);
		
		// The flag is added to the element the account built, written as "true" or "false".
		elem.setAttribute(OVERRIDE_ACCOUNT_ATT, String.valueOf(isOverride()));
		
		return elem;
	}
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public boolean isOverride() {
		return isOverride;
	}

	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
	
}
