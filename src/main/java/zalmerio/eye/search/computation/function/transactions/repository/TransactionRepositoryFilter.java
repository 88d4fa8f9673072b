/*
 * Holds the criteria used to select transactions from a repository: an optional time range, an
 * optional id range, and three flags. It can be copied with clone and printed with toString for
 * logging.
 */
package zalmerio.eye.search.computation.function.transactions.repository;

import java.util.Date;

public class TransactionRepositoryFilter implements Cloneable{

	/**
	 * A value of -1 means the bound is unset, and toString prints an empty value for it. The
	 * two-argument constructor sets both bounds at once.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	
	/**
	 * A null value means the id bound is unset, and toString prints it as an empty string.
	 */
	protected String firstId = null;
	protected String lastId = null;
	
	protected boolean openOnly = false;
	
	protected boolean basicOnly = false;
	
	protected boolean ignoreLock = false;
	
	public TransactionRepositoryFilter() {
	}
	
	public TransactionRepositoryFilter(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getFirstId() {
		return firstId;
	}

	public void setFirstId(String firstId) {
		this.firstId = firstId;
	}

	public String getLastId() {
		return lastId;
	}

	public void setLastId(String lastId) {
		this.lastId = lastId;
	}

	public boolean isOpenOnly() {
		return openOnly;
	}

	public void setOpenOnly(boolean openOnly) {
		this.openOnly = openOnly;
	}

	public boolean isBasicOnly() {
		return basicOnly;
	}

	public void setBasicOnly(boolean basicOnly) {
		this.basicOnly = basicOnly;
	}

	@Override
	public TransactionRepositoryFilter clone() {
		try {
			return (TransactionRepositoryFilter)super.clone();
		}catch(Exception e) {
			return this;
		}
	}

	public boolean isIgnoreLock() {
		return ignoreLock;
	}

	public void setIgnoreLock(boolean ignoreLock) {
		this.ignoreLock = ignoreLock;
	}

	@Override
	public String toString() {
		return 
			"TransactionRepositoryFilter{" +
			"startTime=" + (startTime == -1 ? "" : new Date(startTime)) +
			", endTime=" + (endTime == -1 ? "" : new Date(endTime)) +
			", firstId='" + (firstId == null ? "" : firstId) + '\'' +
			", lastId='" + (lastId == null ? "" : lastId) + '\'' +
			", openOnly=" + openOnly +
			", ignoreLock=" + ignoreLock +
			'}';
	}
}
