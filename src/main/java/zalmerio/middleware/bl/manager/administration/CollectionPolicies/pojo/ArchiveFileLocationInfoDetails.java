/*
 * Extends a storage location with archive settings on top of the inherited path and age threshold.
 * These cover the destination type, the account, switches for archiving and for archive moving,
 * and checksum details.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

public class ArchiveFileLocationInfoDetails  extends  FileLocationInfoDetails{
	private String fileLocationType;
	private String accountId;
	private boolean enableArchive;
	private boolean archiveAllData;
	private boolean enableArchiveMoving;
	/**
	 * Non-null on a new instance, so callers can read checksum settings without a check unless the
	 * setter has stored null.
	 */
	private ChecksumDetails checksumDetails = new ChecksumDetails();

	public ArchiveFileLocationInfoDetails(){
		// archiveAllData starts true, while the other flags start false and the strings start
		// null.
		archiveAllData = true;
	}
	
	public String getFileLocationType() {
		return fileLocationType;
	}
	public void setFileLocationType(String fileLocationType) {
		this.fileLocationType = fileLocationType;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public boolean isEnableArchive() {
		return enableArchive;
	}

	public void setEnableArchive(boolean enableArchive) {
		this.enableArchive = enableArchive;
	}

	public boolean isArchiveAllData() {
		return archiveAllData;
	}

	public void setArchiveAllData(boolean archiveAllData) {
		this.archiveAllData = archiveAllData;
	}

	public ChecksumDetails getChecksumDetails() {
		return checksumDetails;
	}

	public void setChecksumDetails(ChecksumDetails checksumDetails) {
		this.checksumDetails = checksumDetails;
	}

	public boolean isEnableArchiveMoving() {
		return enableArchiveMoving;
	}

	public void setEnableArchiveMoving(boolean enableArchiveMoving) {
		this.enableArchiveMoving = enableArchiveMoving;
	}
}
