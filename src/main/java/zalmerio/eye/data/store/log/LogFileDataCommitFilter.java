/*
 * Accepts a commit only when the LogInfo it holds approves the commit id in string form; a null
 * commit is rejected.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.LogInfo;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitFilter;

public class LogFileDataCommitFilter extends DataCommitFilter {

	protected LogInfo logInfo;

	public LogFileDataCommitFilter(LogInfo logInfo) {
		this.logInfo = logInfo;
	}

	@Override
	public boolean isCommitOk(DataCommit commit) {

		if (commit == null)
			return false;

		String commitId = String.valueOf(commit.getCommitId());
		return logInfo.dataCommitOk(commitId);
	}

	public LogInfo getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(LogInfo logInfo) {
		this.logInfo = logInfo;
	}
}
