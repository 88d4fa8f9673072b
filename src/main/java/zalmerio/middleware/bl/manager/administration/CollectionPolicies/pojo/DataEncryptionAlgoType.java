package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

/**
 * A data encryption choice offered in the collection policy form: the key of the encryption type
 * ("none" for no encryption) and the name shown.
 */
public class DataEncryptionAlgoType {

	private String value;
	private String displayName;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
