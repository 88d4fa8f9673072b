/*
 * Carries the account and base directory for a browse request. Two instances are equal when both
 * fields match, with null equal only to null.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

public class FileBrowseParams {
	protected String accountId;
	protected String baseDir;
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getBaseDir() {
		return baseDir;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileBrowseParams) {
			FileBrowseParams otherParams = (FileBrowseParams)obj;
			
			// The reference check passes when both fields are null or are the same object; only
			// then is equals skipped.
			if (this.accountId != otherParams.accountId) {
				if (accountId == null || otherParams.accountId == null) {
					return false;
				} else if (!accountId.equals(otherParams.accountId)) {
					return false;
				}
			}
			if (this.baseDir != otherParams.baseDir) {
				if (baseDir == null || otherParams.baseDir == null) {
					return false;
				} else if (!baseDir.equals(otherParams.baseDir)) {
					return false;
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
}
