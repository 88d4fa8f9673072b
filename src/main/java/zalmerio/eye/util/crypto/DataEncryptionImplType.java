package zalmerio.eye.util.crypto;

/**
 * One data encryption algorithm that can be chosen, read from its key
 * "cipherAlgorithm:keyAlgorithm:keyLength", e.g. "AES/CBC/PKCS5Padding:AES:256". A cipher with a
 * feedback mode (any mode but ECB) is used with an IV spec.
 */
public class DataEncryptionImplType {

	public static final String KEY_SEPARATOR = ":";

	protected String key;
	protected String cipherAlg;
	protected String keyAlg;
	protected int algLength = -1;
	protected boolean useIvSpec = false;

	public DataEncryptionImplType() {
	}

	/**
	 * Sets the algorithms from the key. A missing key algorithm is the first part of the cipher
	 * algorithm; a missing or bad length leaves -1 (the default length).
	 */
	public void initFromKey(String key) {
		this.key = key == null ? null : key.trim();
		if (this.key == null || this.key.length() == 0) {
			return;
		}
		String[] parts = this.key.split(KEY_SEPARATOR);
		cipherAlg = parts[0].trim();
		String[] cipherParts = cipherAlg.split("/");
		keyAlg = (parts.length > 1 && parts[1].trim().length() > 0) ? parts[1].trim() : cipherParts[0];
		if (parts.length > 2) {
			try {
				algLength = Integer.parseInt(parts[2].trim());
			} catch (NumberFormatException e) {
				algLength = -1;
			}
		}
		useIvSpec = cipherParts.length > 1 && !"ECB".equalsIgnoreCase(cipherParts[1].trim());
	}

	public String getKey() {
		return key;
	}

	public String getCipherAlg() {
		return cipherAlg;
	}

	public String getKeyAlg() {
		return keyAlg;
	}

	public int getAlgLength() {
		return algLength;
	}

	public boolean isUseIvSpec() {
		return useIvSpec;
	}

	/**
	 * The name shown to users, e.g. "AES 256 (AES/CBC/PKCS5Padding)".
	 */
	public String getDescription() {
		return keyAlg + (algLength > 0 ? " " + algLength : "") + " (" + cipherAlg + ")";
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
