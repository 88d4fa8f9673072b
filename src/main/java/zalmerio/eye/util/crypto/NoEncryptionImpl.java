package zalmerio.eye.util.crypto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The default {@link DataEncryption}: data is kept as it is,
 * neither encrypted nor decrypted.
 */
public class NoEncryptionImpl implements DataEncryption {

	public NoEncryptionImpl() {
	}

	public byte[] encrypt(byte[] bytes) throws Exception {
		return bytes;
	}

	public byte[] decrypt(byte[] bytes) throws Exception {
		return bytes;
	}

	public boolean init() throws Exception {
		return true;
	}

	public void setConfiguration(Element elem) {
		// nothing to configure: no key and no algorithm are used
	}

	public void updateConfiguration(Document doc, Element elem) {
		elem.setAttribute(CLASS_ATT, getClass().getName());
	}

	public boolean isEncryptionChanged() {
		return false;
	}
}
