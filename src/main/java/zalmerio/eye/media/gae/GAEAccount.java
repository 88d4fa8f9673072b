/*
 * Holds the email and password of a Google App Engine account and moves them to and from an XML
 * element. setConfiguration reads the attributes and decrypts the password when the stored flag
 * says it was encrypted. getConfiguration writes them back, and the inherited mode decides whether
 * the password is encrypted, kept plain or left out. The useEncrypt flag links the two methods:
 * the value getConfiguration writes decides whether setConfiguration will decrypt.
 */
package zalmerio.eye.media.gae;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class GAEAccount extends Account implements Serializable
{

	private static final long serialVersionUID = 6347567537337515121L;
	
	static Logger log = Logger.getLogger(GAEAccount.class);

	public static final String TYPE_GAE = "";

	public final String ATT_EMAIL = "email";
	public final String ATT_PWD = "password";
	public final String USE_ENCRYPT_PWD = "useEncrypt";
	
	protected String email;
	protected String password;
	/**
	 * Defaults to true, but setConfiguration overwrites it on every load.
	 */
	protected boolean useEncrypt = true;

	@Override
	public String getType() {
		return TYPE_GAE;
	}
	
	@Override
	public String getTypeForDisplay() {
		return "Google App Engine";
	}
	

	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}


	@Override
	public String getPassword() {
		return password;
	}


	@Override
	public void setPassword(String password) {
		this.password = password;
	}


	public boolean isUseEncrypt() {
		return useEncrypt;
	}


	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}


	@Override
	public boolean isVerifiable() 
	{
		return true;
	}
	
	@Override
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		setEmail(elem.getAttribute(ATT_EMAIL));
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		// Only the exact text "true" turns decryption on. A missing or blank attribute, or any
		// other text such as "TRUE", turns it off.
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0)
			useEncrypt = useEncryptStr.equals("true");
		else
			useEncrypt = false;
		String passwd = elem.getAttribute(ATT_PWD);
		if (useEncrypt) 
		{
			try
			{
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e)
			{
				// On a decryption error the text read from the element is kept as the password.
				log.error("Failed to decrypt password - ",e);
			}
		}
		setPassword(passwd);
	}

	@Override
	public Element getConfiguration(Document doc) 
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey",
				"zalmerio.eye.media.gae.GAEAccount");
		elem.setAttribute(ATT_EMAIL, getEmail());
		// mode 2 stores no password, mode 1 stores it unencrypted
		boolean encrypt = (mode == 2)?false:useEncrypt;
		String passwd = null;
		if (mode == 2)
			passwd = "";
		else 
		{
			passwd = getPassword();
			// Example: in any mode other than 1 and 2 with useEncrypt true, the password is stored
			// as hex. In mode 1 it is stored as plain text even when useEncrypt is true.
			if (passwd != null && encrypt && mode != 1)
			{
				try
				{
					String result = CryptoUtil.encryptToHex(passwd);
					if (result != null)
						passwd = result;
				} catch (Exception e)
				{
					log.error("Failed to encrypt password",e);
				}
			}
		}
		// A null password writes neither attribute. Otherwise the flag is true only when
		// encryption was requested and mode is not 1, and that flag tells setConfiguration to
		// decrypt.
		if (passwd != null) {
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(encrypt && mode != 1));
			elem.setAttribute(ATT_PWD, passwd);
		}
		return elem;
	}

}
