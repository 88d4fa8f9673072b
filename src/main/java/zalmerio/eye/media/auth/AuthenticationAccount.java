/*
 * Holds a user name, a password, a default flag and a password-encryption flag for an account, and
 * maps them to and from the attributes of an XML element. Reading the configuration decodes the
 * stored password from hex when encryption is on. Writing it picks the stored form of the password
 * from the inherited mode and records the encryption flag that matches. Two accounts count as
 * having the same settings when their user names and passwords match, with null handled on both
 * sides.
 */
package zalmerio.eye.media.auth;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public abstract class AuthenticationAccount extends Account {

    Logger log = Logger.getLogger(AuthenticationAccount.class);
	public static final String TYPE_AUTHENTICATION = "authentication";
	
	public final String ATT_IS_DEFAULT = "isDefault";
	public final String ATT_USER = "user";
	public final String ATT_PWD = "Password";
	public final String USE_ENCRYPT_PWD = "useEncrypt";

	public static final String TYPE_AUTH = "auth";

	
	protected String user;
	protected String password;
	protected boolean isDefault;
	/**
	 * Starts as true, so a freshly built account is written with an encrypted password unless the
	 * mode says otherwise.
	 */
	protected boolean useEncrypt=true;
	
	public boolean isDefault()
	{
		return isDefault;
	}
	
	public void setDefault(boolean isDefault)
	{
		this.isDefault=isDefault;
	}
	
	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password=password;
	}

	
	public String getUser()
	{
		return this.user;
	}
	
	public void setUser(String user)
	{
		this.user=user;
	}

	/**
	 * The encryption flag is read before the password because it decides how the password
	 * attribute is decoded; if that attribute is absent the flag defaults to true.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		this.setDefault(XMLUtil.getAttribute(elem, ATT_IS_DEFAULT,false));
		this.setUser(XMLUtil.getAttribute(elem, ATT_USER,""));		
		setUseEncrypt(XMLUtil.getAttribute(elem, USE_ENCRYPT_PWD,true));
		String passwd = XMLUtil.getAttribute(elem, ATT_PWD,"");
		if(useEncrypt)
			try
			{
				setPassword(CryptoUtil.decryptFromHex(passwd));
			}catch(Exception ex)
			{
				log.error("failed to decrypt pwd for win authentication account",ex);
			}
		else
			setPassword(passwd);
		
	}

	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ATT_IS_DEFAULT, String.valueOf(this.isDefault()));
		elem.setAttribute(ATT_USER, this.getUser());
		// mode 2: password is not stored; mode 1: password is stored as is
		useEncrypt = (mode != 2 && mode != 1);
		String passwd;
		if(mode==2)
		{
			passwd="";
		}
		else
		{
			passwd = this.getPassword();
			
			// The null check skips encryption for a missing password, which is then stored as an
			// empty string below.
			if(passwd != null  && mode != 1)
			{
				try
				{
					passwd = CryptoUtil.encryptToHex(passwd);
				}
				catch(Exception ex)
				{
					// On failure passwd still holds the plain text, and that is what gets written.
					log.error("failed to encrypt pwd for win authentication account",ex);
				}
			}
			if(passwd==null)
				passwd="";
		}
		elem.setAttribute(USE_ENCRYPT_PWD,String.valueOf(useEncrypt));
		elem.setAttribute(ATT_PWD, passwd);
		return elem;
	}

	public String getType()
	{
		return TYPE_AUTHENTICATION;
	}
	
	public boolean hasSameSettings(Account acc)
	{
		if (acc instanceof AuthenticationAccount)
			return hasSameConnectionSettings((AuthenticationAccount) acc);
		else
			return super.hasSameSettings(acc);
	}
	
	/**
	 * Returns true when acc is null; otherwise compares user, then password, so that null equals
	 * only null (user "a" against null gives false).
	 */
	public boolean hasSameConnectionSettings(AuthenticationAccount acc)
	{
		boolean result = true;
		if (acc != null)
		{
			result = ((this.getUser() == null) && (acc.getUser() != null) || (this
					.getUser() != null)
					&& (acc.getUser() == null)) ? false : (this.getUser() == null || this.getUser()
					.equals(acc.getUser()));
			if (result)
				result = ((this.getPassword() == null)
						&& (acc.getPassword() != null) || (this.getPassword() != null)
						&& (acc.getPassword() == null)) ? false : (this.getPassword() == null || this
						.getPassword().equals(acc.getPassword()));
		}
		return result;
	}

    public boolean isUseEncrypt() {
        return useEncrypt;
    }

    public void setUseEncrypt(boolean useEncrypt) {
        this.useEncrypt = useEncrypt;
    }
}
