/*
 * Holds WebSeal single sign-on settings on top of the shared SSO configuration: the user header
 * name, whether tokens arrive encrypted, and the LTPA key, password and cipher used to decrypt
 * them. setConfiguration reads these from XML attributes, passing each current field value as the
 * default to XMLUtil.getAttribute, and updateConfiguration writes them back to an element. When
 * useEncrypt is on, the LTPA password is hex-encrypted in the XML and plain in memory, so it is
 * decrypted on read and encrypted on write. createWebSealConf loads an instance from a file path
 * through the base class helper.
 */
package zalmerio.eye.jaas.webseal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.sso.SSOConfiguration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class WebSealConfiguration extends SSOConfiguration {

	public    static final String WEBSEAL_CONF_ELE            = "WebSealConf";

	public    static final String WEBSEAL_TOKEN_ENC_ATT       = "tokenEncrypted";

	public static final String WEBSEAL_LTPA_3DESKEY_ATT    = "ltpa3DESKey";
	public static final String WEBSEAL_LTPA_PASSWORD_ATT   = "ltpaPassword";
	public static final String WEBSEAL_LTPA_CIPHER_ATT     = "ltpaCipher"; 
	public static final String WEBSEAL_LTPA_USE_ENCRYPT_PWD     = "useEncrypt";

	protected String  ltpa3DESKey    ;
	protected String  ltpaPassword   ;
	protected String  ltpaCipher     = "";
	protected boolean encryptedToken = false;
	
	protected boolean useEncrypt     = true;

	public WebSealConfiguration () {
		super();
		// WebSeal-specific default for the header key inherited from SSOConfiguration; it is set
		// after super() so it replaces any default the base constructor assigns.
		this.userHeaderKey = "HTTP_IV_USER";
	}

	public static  WebSealConfiguration createWebSealConf(String websealConfPath)  {
		// A null or empty path falls back to the default configuration file.
		if ( websealConfPath == null || websealConfPath.length()==0 )
			websealConfPath = "conf/general/security/websealConf.xml";

		// A new WebSealConfiguration is handed to createSSOConf and the result is cast back, so
		// that helper must return an object of this subclass.
		return (WebSealConfiguration)createSSOConf( websealConfPath,new WebSealConfiguration());
	}
	
	
	@Override
	protected Element createEmptyElement(Document doc) {
		// Root element name used when a fresh configuration document is built.
		return doc.createElement(WEBSEAL_CONF_ELE);
	}

	@Override
	public void setConfiguration(Element elem)  
	{
		super.setConfiguration(elem);
		// Each attribute is read with the current field value as its default.
		setEncryptedToken(XMLUtil.getAttribute(elem, WEBSEAL_TOKEN_ENC_ATT, isEncryptedToken()));

		setLtpa3DESKey(XMLUtil.getAttribute(elem, WEBSEAL_LTPA_3DESKEY_ATT, getLtpa3DESKey()));

		setLtpaCipher(XMLUtil.getAttribute(elem, WEBSEAL_LTPA_CIPHER_ATT, getLtpaCipher())); 

		String passwd = XMLUtil.getAttribute(elem, WEBSEAL_LTPA_PASSWORD_ATT, getLtpaPassword());
		
		boolean isEncrypt = XMLUtil.getAttribute(elem, WEBSEAL_LTPA_USE_ENCRYPT_PWD, isUseEncrypt());
		
		// A null or empty password skips decryption; with useEncrypt on, a hex attribute value is
		// turned into plain text by CryptoUtil.decryptFromHex.
		if(passwd != null && passwd.length() > 0 && isEncrypt)
		{
			try {
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("failed to decrypt pwd for webseal ltpa token decryption",e);
			}
		}
		
		setLtpaPassword(passwd);
	}

	@Override
	public void updateConfiguration(Document doc, Element elem)  {

		super.updateConfiguration(doc, elem);

		// encryptedToken and useEncrypt are always written; the key and cipher only when non-null,
		// so a null value leaves any attribute already on elem untouched.
		elem.setAttribute(WEBSEAL_TOKEN_ENC_ATT, String.valueOf(isEncryptedToken()));

		if (ltpa3DESKey != null)
			elem.setAttribute(WEBSEAL_LTPA_3DESKEY_ATT, getLtpa3DESKey());

		if (ltpaCipher != null)
			elem.setAttribute(WEBSEAL_LTPA_CIPHER_ATT, getLtpaCipher());

		elem.setAttribute(WEBSEAL_LTPA_USE_ENCRYPT_PWD, String.valueOf(isUseEncrypt()));
		
		String password = getLtpaPassword();
		
		// Mirrors setConfiguration: the plain in-memory password is hex-encrypted before it is
		// written whenever useEncrypt is on.
		if(password != null && isUseEncrypt())
		{
			try
			{
				password = CryptoUtil.encryptToHex(password);
			}catch(Exception e )
			{
				log.error("failed to encrypt pwd for webseal ltpa", e);
			}
		}
		// A null password writes no attribute at all.
		if (password != null)
			elem.setAttribute(WEBSEAL_LTPA_PASSWORD_ATT, password);
	}

	public String getLtpa3DESKey() {
		return ltpa3DESKey;
	}

	public void setLtpa3DESKey(String ltpa3desKey) {
		ltpa3DESKey = ltpa3desKey;
	}

	public String getLtpaPassword() {
		return ltpaPassword;
	}

	public void setLtpaPassword(String ltpaPassword) {
		this.ltpaPassword = ltpaPassword;
	}

	public boolean isEncryptedToken() {
		return encryptedToken;
	}

	public void setEncryptedToken(boolean encryptedToken) {
		this.encryptedToken = encryptedToken;
	}

	/**
	 * Returns the ltpaCipher.
	 * @return String
	 */
	public String getLtpaCipher() {
		return ltpaCipher;
	}

	/**
	 * Sets the ltpaCipher.
	 * @param ltpaCipher The ltpaCipher to set
	 */
	public void setLtpaCipher(String ltpaCipher) {
		this.ltpaCipher = ltpaCipher;
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

}
