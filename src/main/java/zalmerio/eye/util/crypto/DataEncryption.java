/*
 * Describes a pluggable encryptor that reads its settings from an XML element, can write them
 * back, is set up with init, and then encrypts and decrypts byte arrays; the constants name the
 * configuration element and attribute.
 */
package zalmerio.eye.util.crypto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface DataEncryption {
	
	public static final String DATA_ENCRYPTION_TAG = "DataEncryption";
	public static final String CLASS_ATT = "class";
	
	public abstract byte[] encrypt(byte[] bytes) throws Exception;
	
	public abstract byte[] decrypt(byte[] bytes) throws Exception;
	
	public abstract boolean init() throws Exception;
	
	public abstract void setConfiguration(Element elem);
	
	public abstract void updateConfiguration(Document doc,Element elem);
	
	public abstract boolean isEncryptionChanged();

}
