/*
 * Windows authentication account that reports its own type and display name and adds a classKey
 * attribute naming this class to the element the base class writes.
 */
package zalmerio.eye.media.auth.win;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.auth.AuthenticationAccount;

public class WinAuthenticationAccount extends AuthenticationAccount {
	public static final String TYPE_WIN_AUTHENTICATION = "winAuthentication";

	public String getType() {
		return TYPE_WIN_AUTHENTICATION;
	}

	public String getTypeForDisplay() {
		return "Windows Authentication";
	}

	public Element getConfiguration(Document doc) {
		Element configElem = super.getConfiguration(doc);
		// Added after the base attributes are set, on the same element.
		configElem.setAttribute("classKey",
				"zalmerio.eye.media.auth.win.WinAuthenticationAccount");
		return configElem;
	}

}
