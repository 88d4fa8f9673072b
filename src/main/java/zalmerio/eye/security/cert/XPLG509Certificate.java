package zalmerio.eye.security.cert;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A certificate and private key loaded from a pkcs12 file, together with the
 * passwords and aliases needed to read them.
 */
public class XPLG509Certificate {
	// define the tag of the xml that knows how to to save or load this object.
	public final static String XCERT_TAG = "XPLG509Certificate";
	public final static String XCERT_ID_ATT = "id";
	public final static String XCERT_NAME_ATT = "name";
	public final static String XCERT_DESC_ATT = "description";
	
	/**
	 * Attribute name as it is stored in certificates.xml; renaming it makes existing files
	 * unreadable.
	 */
	public final static String XCERT_PRV_KEY_ATT = "priavteKeyPassword";
	public final static String XCERT_PRVKEY_ALIAS_ATT = "privateKeyAlias";
	public final static String XCERT_CERT_ALIAS_ATT = "certAlias";
	/**
	 * The pkcs12 password is stored in the XML as plain text, like the private key password.
	 */
	public final static String XCERT_PKCS12_PWD_ATT = "pkcs12Pwd";

	
	protected String id = null;
	protected String name = null;
	protected String description = "";// optional atribute

	/**
	 * Null unless set or loaded; CertificatesManager calls toCharArray on it, so it must not be
	 * null when loading the keystore.
	 */
	protected String keyPassword = null; //the password that protects the private key in the pkcs12 file.
	protected String PKCS12Password = ""; //the password that protect the pkcs12 file.
	protected String privateKeyAlias = ""; //the alias of the private key in the pkcs12 file.
	protected String certAlias = ""; //the alias of the certificate in the pkcs12 file.
	 
	protected X509Certificate certificate;
	protected RSAPrivateKey key;
	
	
	
	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RSAPrivateKey getKey() {
		return this.key;
	}

	public void setKey(RSAPrivateKey key) {
		this.key = key;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setConfiguration(Element elem) {

		if (elem == null) {
			return;
		}
		// getAttribute returns an empty string, never null, for a missing attribute, so every
		// field is overwritten, including the defaults.
		this.setId(elem.getAttribute(XCERT_ID_ATT));
		this.setName(elem.getAttribute(XCERT_NAME_ATT));
		this.setDescription(elem.getAttribute(XCERT_DESC_ATT));
		this.setKeyPassword(elem.getAttribute(XCERT_PRV_KEY_ATT));
		this.setPrivateKeyAlias(elem.getAttribute(XCERT_PRVKEY_ALIAS_ATT));
		this.setCertAlias(elem.getAttribute(XCERT_CERT_ALIAS_ATT));

		this.setPKCS12Password(elem.getAttribute(XCERT_PKCS12_PWD_ATT));

	}

	/**
	 * Writes every field back as an attribute, so this and setConfiguration must list the same
	 * attributes. The X509 certificate and key are not written; they are reloaded from the pkcs12
	 * file.
	 */
	public Element getConfiguration(Document doc) {

		Element elem = doc.createElement(XCERT_TAG);
		elem.setAttribute(XCERT_ID_ATT, this.getId());
		elem.setAttribute(XCERT_NAME_ATT, this.getName());
		elem.setAttribute(XCERT_DESC_ATT, this.getDescription());
		elem.setAttribute(XCERT_PRV_KEY_ATT, this.getKeyPassword());

		elem.setAttribute(XCERT_PRVKEY_ALIAS_ATT, this.getPrivateKeyAlias());
		elem.setAttribute(XCERT_CERT_ALIAS_ATT, this.getCertAlias());
		elem.setAttribute(XCERT_PKCS12_PWD_ATT, this.getPKCS12Password());

		return elem;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getCertAlias() {
		return certAlias;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	public String getPrivateKeyAlias() {
		return privateKeyAlias;
	}

	public void setPrivateKeyAlias(String privateKeyAlias) {
		this.privateKeyAlias = privateKeyAlias;
	}

	public String getPKCS12Password() {
		return PKCS12Password;
	}

	public void setPKCS12Password(String _PKCS12Password) {
		PKCS12Password = _PKCS12Password;
	}

	

	
}
