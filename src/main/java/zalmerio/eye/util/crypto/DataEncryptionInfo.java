package zalmerio.eye.util.crypto;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Which data encryption a collection policy (and the data it persisted) uses: the key of the
 * implementation in DataEncryptionFactory. Stored in the policy's XML as a DataEncryptionInfo
 * element with a dataEncryptionKey attribute.
 */
public class DataEncryptionInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -6118209468707463071L;

	public static final String DATA_ENCRYPTION_INFO_TAG = "DataEncryptionInfo";
	public static final String DATA_ENCRYPTION_KEY_ATT = "dataEncryptionKey";

	protected String dataEncryptionKey = null;

	public DataEncryptionInfo() {
	}

	public DataEncryptionInfo(String dataEncryptionKey) {
		this.dataEncryptionKey = dataEncryptionKey;
	}

	public String getDataEncryptionKey() {
		return dataEncryptionKey;
	}

	public void setDataEncryptionKey(String dataEncryptionKey) {
		this.dataEncryptionKey = dataEncryptionKey;
	}

	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		String key = elem.getAttribute(DATA_ENCRYPTION_KEY_ATT);
		this.dataEncryptionKey = (key != null && key.length() > 0) ? key : null;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_ENCRYPTION_INFO_TAG);
		if (dataEncryptionKey != null) {
			elem.setAttribute(DATA_ENCRYPTION_KEY_ATT, dataEncryptionKey);
		}
		return elem;
	}

	/**
	 * True when both are null, or both are set with the same key.
	 */
	public static boolean dataEncryptionInfosEqual(DataEncryptionInfo info1, DataEncryptionInfo info2) {
		if (info1 == null || info2 == null) {
			return info1 == info2;
		}
		return info1.equals(info2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DataEncryptionInfo)) {
			return false;
		}
		String otherKey = ((DataEncryptionInfo) obj).dataEncryptionKey;
		return dataEncryptionKey == null ? otherKey == null : dataEncryptionKey.equals(otherKey);
	}

	@Override
	public int hashCode() {
		return dataEncryptionKey == null ? 0 : dataEncryptionKey.hashCode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "[dataEncryptionKey=" + dataEncryptionKey + "]";
	}
}
