package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

/**
 * Checksum settings of an archive in a collection policy form: the checksum algorithm ("None"
 * when off), where the checksum file is kept (file source type "local", "default" or an account
 * type, with the account id or the local path) and the emails to notify.
 */
public class ChecksumDetails {

	private String selectedChecksumAlgorithm;
	private String fileSourceType;
	private String accountId;
	private String filePath;
	private String[] email;

	public String getSelectedChecksumAlgorithm() {
		return selectedChecksumAlgorithm;
	}

	public void setSelectedChecksumAlgorithm(String selectedChecksumAlgorithm) {
		this.selectedChecksumAlgorithm = selectedChecksumAlgorithm;
	}

	public String getFileSourceType() {
		return fileSourceType;
	}

	public void setFileSourceType(String fileSourceType) {
		this.fileSourceType = fileSourceType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String[] getEmail() {
		return email;
	}

	public void setEmail(String[] email) {
		this.email = email;
	}
}
