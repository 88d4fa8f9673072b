package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

/**
 * An archive target section of the collection policy form: its key, the name shown and the URL
 * of the form that fills it.
 */
public class ArchiveSectionFormDetails {

	private String key;
	private String displayName;
	private String url;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
