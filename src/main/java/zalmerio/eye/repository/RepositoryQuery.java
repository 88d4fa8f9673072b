/*
 * Carries the repository info whose type and id getObject uses to select an object.
 */
package zalmerio.eye.repository;

/**
 * Represents data repository query
 *
 */
public class RepositoryQuery {
	protected RepositoryInfo repInfo;

	public RepositoryInfo getRepInfo() {
		return repInfo;
	}

	public void setRepInfo(RepositoryInfo repInfo) {
		this.repInfo = repInfo;
	}
}
