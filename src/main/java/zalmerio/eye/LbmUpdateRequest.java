package zalmerio.eye;

/**
 * Holds the lbmId and lbmName of a log browsing manager.
 */
public class LbmUpdateRequest {
	/**
	 * Both values start null until set.
	 */
	protected String lbmId;
	protected String lbmName;

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getLbmName() {
		return lbmName;
	}

	public void setLbmName(String lbmName) {
		this.lbmName = lbmName;
	}
}
