/*
 * Holds the host, domain, user name and password for a WMI connection, plus a flag saying whether
 * the password is stored encrypted. setConfiguration reads these from the attributes of an XML
 * element and decrypts the password with CryptoUtil when the flag is on. getConfiguration writes
 * them back, and the inherited mode value decides whether the password is written empty (mode 2),
 * in plain text (mode 1) or hex-encrypted.
 */
package zalmerio.eye.media.wmi;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class WMIAccount extends Account {
	protected static Logger log = Logger.getLogger(WMIAccount.class);

	public final String ATT_HOST = "host";
	public final String ATT_DOMAIN = "domain";
	public final String ATT_USER_NAME = "UserName";
	public final String ATT_PWD = "Password";
	public final String USE_ENCRYPT_PWD = "useEncrypt";

	/**
	 * Account type of WMI accounts.
	 */
	public static final String TYPE_WMI = "WMI";

	/**
	 * script type
	 */
	public final int SCRIPT_MEDIA_TYPE = 1;

	protected String host = "";
	protected String domain = "";
	protected String user = "";
	protected String password = "";
	protected boolean useEncrypt = true;
	protected int mediaType = SCRIPT_MEDIA_TYPE;
	

	/**
	 * Get the account type.
	 */
	@Override
	public String getType() {
		return TYPE_WMI;
	}

	@Override
	public String getTypeForDisplay() {
		return TYPE_WMI;
	}

	@Override
	public void setPassword(String _password) {
		this.password = _password;

	}

	@Override
	public String getPassword() {
		return this.password;
	}

	public void setUserName(String _user) {
		this.user = _user;
	}

	public String getUserName() {
		return this.user;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getHost() {
		return this.host;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		setHost(elem.getAttribute(ATT_HOST));
		setUserName(elem.getAttribute(ATT_USER_NAME));

		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		// A missing attribute (DOM returns an empty string) or a blank one turns encryption off.
		// Only the exact text "true" turns it on, so "True" or "yes" also give false.
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			useEncrypt = useEncryptStr.equals("true");
		} else {
			useEncrypt = false;
		}

		String passwd = elem.getAttribute(ATT_PWD);

		if (useEncrypt) {
			try {
				// If decryption throws, passwd keeps the raw attribute text and that text becomes
				// the password; the failure is only logged.
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		setDomain(elem.getAttribute(ATT_DOMAIN));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Records the concrete class name, so a subclass instance writes its own class here.
		elem.setAttribute("classKey", getClass().getName());
		elem.setAttribute(ATT_HOST, getHost());
		elem.setAttribute(ATT_DOMAIN, getDomain());
		elem.setAttribute(ATT_USER_NAME, getUserName());
		// Mode 2 forces the flag false and the password empty. For example, with useEncrypt true
		// and mode 2, the element gets useEncrypt="false" and Password="".
		boolean encrypt = mode == 2 ? false : useEncrypt;

		String passwd;

		if (mode == 2) {
			passwd = "";
		} else {
			passwd = getPassword();

			// Mode 1 writes the password in plain text. If encryptToHex returns null, the plain
			// text is kept as well.
			if (encrypt && mode != 1) {
				try {
					String result = CryptoUtil.encryptToHex(passwd);
					if (result != null) {
						passwd = result;
					}
				} catch (Exception e) {
					log.error("Failed to encrypt password", e);
				}
			}
		}

		// The flag written here is true only when useEncrypt holds and the mode is neither 1 nor
		// 2, which is the same condition under which encryption was attempted.
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(encrypt && mode != 1));
		elem.setAttribute(ATT_PWD, passwd);

		return elem;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
}
