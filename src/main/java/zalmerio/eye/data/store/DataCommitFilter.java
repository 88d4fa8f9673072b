package zalmerio.eye.data.store;

/**
 * The base filter accepts every commit, so getLastDataCommit with it behaves as with no filter.
 */
public class DataCommitFilter implements Cloneable {
	
	/**
	 * Returns true if the data commit is fine and satisfies the commit filter criteria
	 * @param commit Data commit
	 * @return true if the data commit is fine and satisfies the commit filter criteria
	 */
	public boolean isCommitOk(DataCommit commit) {
		return true;
	}
}
