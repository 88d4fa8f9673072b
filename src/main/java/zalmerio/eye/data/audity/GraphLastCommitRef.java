/*
 * Serializable holder for one CommitResults value, which stays null after the no-argument
 * constructor until set; the getter returns the held object itself rather than a copy.
 */
package zalmerio.eye.data.audity;

import com.zalmerio.graph.pojos.CommitResults;

import java.io.Serializable;

public class GraphLastCommitRef implements Serializable {
	private static final long serialVersionUID = -7157598115654072093L;
	private CommitResults commitResults;
	
	public GraphLastCommitRef() {
	}

	public GraphLastCommitRef(CommitResults commitResults) {
		this.commitResults = commitResults;
	}

	public CommitResults getCommitResults() {
		return commitResults;
	}

	public void setCommitResults(CommitResults commitResults) {
		this.commitResults = commitResults;
	}	
}
