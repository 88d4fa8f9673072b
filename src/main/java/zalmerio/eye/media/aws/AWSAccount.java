/*
 * Holds the access key id and secret for an Amazon Web Services account and round-trips them
 * through the attributes of an XML element. setConfiguration reads the attributes and, when
 * useEncrypt is "true", decrypts the hex-encoded secret with CryptoUtil. getConfiguration writes
 * them back, and the inherited mode decides whether the secret is encrypted, left plain or
 * blanked. The useEncrypt field links the two: it is set on read and consulted on write.
 */
package zalmerio.eye.media.aws;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class AWSAccount extends Account implements Serializable {
	private static final long serialVersionUID = 6347567537337515121L;
	static Logger log = Logger.getLogger(AWSAccount.class);
	public static final String TYPE_AWS = "aws";

	public final String ATT_ACCESS_KEY_ID = "accessKeyId";
	public final String ATT_SECRET_ACCESS_KEY = "secretAccessKey";
	public final String USE_ENCRYPT_PWD = "useEncrypt";

	protected String accessKeyId;
	protected String secretAccessKey;

	/**
	 * Starts true, but setConfiguration overwrites it and sets it to false when the attribute is
	 * missing or blank.
	 */
	protected boolean useEncrypt = true;

	public AWSAccount() {
	}

	public String getType() {
		return TYPE_AWS;
	}

	public String getTypeForDisplay() {
		return "Amazon Web Services";
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	public boolean isVerifiable() {
		return true;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setAccessKeyId(elem.getAttribute(ATT_ACCESS_KEY_ID));
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		// Only the exact text "true" enables decryption, so "TRUE" or "yes" both give false.
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			useEncrypt = useEncryptStr.equals("true");
		} else {
			useEncrypt = false;
		}
		String secret = elem.getAttribute(ATT_SECRET_ACCESS_KEY);
		if (useEncrypt) {
			try {
				secret = CryptoUtil.decryptFromHex(secret);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setSecretAccessKey(secret);
	}

	/**
	 * Writes useEncrypt="true" only when the secret is encrypted: not in mode 1, where the secret
	 * stays plain, nor in mode 2; a failed encryption still writes "true".
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.media.aws.AWSAccount");
		elem.setAttribute(ATT_ACCESS_KEY_ID, getAccessKeyId());
		// mode 2 leaves the secret out, mode 1 keeps it in plain text
		boolean encrypt = (mode == 2) ? false
				: useEncrypt;
		String secret = null;
		if (mode == 2) {
			secret = "";
		} else {
			secret = getSecretAccessKey();
			if (secret != null && encrypt
					&& mode != 1) {
				String result = null;
				try {
					result = CryptoUtil.encryptToHex(secret);
					if (result != null)
						secret = result;
				} catch (Exception e) {
					log.error("Failed to encrypt secret key", e);
				}
			}
		}
		// A null secret outside mode 2 skips both the useEncrypt and secretAccessKey attributes.
		// For example, a mode other than 1 or 2 with no secret set writes only the access key id.
		if (secret != null) {
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(encrypt && mode != 1));
			elem.setAttribute(ATT_SECRET_ACCESS_KEY, secret);
		}
		return elem;
	}
}
