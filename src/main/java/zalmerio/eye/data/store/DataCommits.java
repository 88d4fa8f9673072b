package zalmerio.eye.data.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.file.DataManager;

public class DataCommits {
	
	/**
	 * Both limits are read from configuration once, when the instance is created; the age value is
	 * in milliseconds, default 600000 (10 minutes).
	 */
	protected int numberOfCommitsToKeep = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsInt("data.store.numberOfCommitsToKeep", 3);
	
	protected long minCommitAgeToKeep = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsLong("data.store.minCommitAgeToDelete", 600000L);
	
	// used only for backup data commits
	protected int numberOfBackupCommitsToKeep = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsInt("data.store.numberOfBackupCommitsToKeep", 7); 
	
	/**
	 * Commits are kept in insertion order, oldest first; trimming removes from the front.
	 */
	protected transient List<DataCommit> commits = new ArrayList<DataCommit>(); 
	
	protected transient List<DataCommit> commitsToDelete = new ArrayList<DataCommit>();
	
	protected int lastCommitId = 0;
	
	protected long lastModified;
	
	protected transient boolean isBackup = false;
	
	protected transient DataCommits backupCommits = null;
	
	protected transient Calendar cal = null;
	
	public static final DataCommitsComparator DATA_COMMITS_COMPARATOR = new DataCommitsComparator();
	
	public static final DataCommitsFileComparator DATA_COMMITS_FILE_COMPARATOR = new DataCommitsFileComparator();
	
	/**
	 * Adds new data commit
	 * - removes the oldest commits when the number of commits to keep is exceeded
	 * - a commit younger than the minimum commit age is kept (unless backup or no minimum age is set)
	 * @param dataCommit Data commit
	 * @return Commit id is assigned to the newly added data commit
	 */
	public synchronized int addDataCommit(DataCommit dataCommit) {
		if (dataCommit != null) {
			if (!dataCommit.isTemp()) {
				// The threshold and len below both depend on whether this is a backup set.
				// With 5 commits and a keep value of 3, the first 2 are
				// candidates for deletion.
				if (commits.size() > (isBackup() ? numberOfBackupCommitsToKeep : numberOfCommitsToKeep)) {
					int len = commits.size()-(isBackup() ? numberOfBackupCommitsToKeep : numberOfCommitsToKeep);
					DataCommit removedCommit = null;
					long curr = System.currentTimeMillis();
					for (int i=0;i<len;i++) {
						removedCommit = commits.get(i);
						// A minimum age of -1, or a backup set, removes candidates regardless of
						// age. Otherwise only commits older than the minimum are removed, so the
						// list can stay above the limit for a while.
						if (removedCommit != null && (minCommitAgeToKeep == -1 || isBackup() || (curr-removedCommit.getTime()) > minCommitAgeToKeep)) {
							commitsToDelete.add(removedCommit);
						}
					}
				}
				
				// Removed commits stay in commitsToDelete until deleteCommits succeeds, so a
				// failed delete is retried on a later call.
				if (commitsToDelete.size() > 0) {
					for (int i=0;i<commitsToDelete.size();i++) {
						commits.remove(commitsToDelete.get(i));
					}
				}
				
				commits.add(dataCommit);
				
			}
			
			// Temp commits are not stored but still get an id. An existing id is kept and does not
			// advance lastCommitId.
			if (dataCommit.getCommitId() != -1) {
				return dataCommit.getCommitId();
			} else {
				dataCommit.setCommitId(++lastCommitId);
				return lastCommitId;
			}
		} 
		
		return -1;
	}
	
	/**
	 * Determines if a new commit should be added
	 * - compares day of the year of last commit with the day of the year of current date time
	 * @return True, if a new commit should be added
	 */
	public boolean shouldAddNewCommit() {
		// Non-backup sets always commit. A backup set commits at most once per calendar day, or
		// when the last commit is missing or more than 24h old.
		if (!this.isBackup()) {
			return true;
		}
		
		long curr = System.currentTimeMillis();
		
		DataCommit lastCommit = this.getLastDataCommit();
		long lastCommitTime = lastCommit != null ? lastCommit.getTime() : -1;
		if (lastCommitTime == -1) {
			return true;
		}
		
		if ((curr-lastCommitTime) > 86400000L) {
			return true;
		}
		
		// The Calendar is cached and reused without locking, so concurrent calls on one instance
		// can interleave on it.
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		cal.setTimeInMillis(curr);
		int currDOY = cal.get(Calendar.DAY_OF_YEAR);
		
		cal.setTimeInMillis(lastCommitTime);
		int lastCommitDOY = cal.get(Calendar.DAY_OF_YEAR);
		
		// Day-of-year values are compared only within 24 hours, so the year wrap, for example Dec
		// 31 against Jan 1, still counts as a new day.
		return lastCommitDOY != currDOY;
	}
	
	/**
	 * Deletes all commits available in the list of commits to be deleted
	 * - clears the list of commits to be deleted only if the delete operation is successfull.
	 * @param dataMgr Data manager
	 * @return True, if the delete operation is a success
	 */
	public boolean deleteCommits(DataManager dataMgr) {
		boolean result = true;
		// A null or empty pending list counts as success without calling the data manager.
		if (commitsToDelete != null && commitsToDelete.size() > 0) {
			result = dataMgr.deleteDataCommits(this);
			
			if (result) {
				commitsToDelete.clear();
			}
		}
		
		return result;
	}
	
	public void clearCommitsToDelete() {
		commitsToDelete.clear();
	}
	
	/**
	 * Gets the last data commit available in the list of data commits.
	 * @return Last data commit available in the list of data commits
	 */
	public DataCommit getLastDataCommit() {
		return getLastDataCommit(null);
	}

	/**
	 * Gets the last data commit available in the list of data commits which satisfies the filter option described 
	 * in the data commit filter instance
	 * @param dataCommitFilter Data commit filter
	 * @return Last data commit available in the list of data commits
	 */
	public DataCommit getLastDataCommit(DataCommitFilter dataCommitFilter) {

		if (commits != null && commits.size() > 0) {
			DataCommit dataCommit;
			
			if (dataCommitFilter == null) {
				return commits.get(commits.size()-1); // return the last
			}
			
			for (int i=commits.size()-1;i>=0;i--) {
				dataCommit =commits.get(i);
				if (dataCommitFilter.isCommitOk(dataCommit)) {
					return dataCommit;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Orders commits by ascending commit id, with nulls first.
	 */
	static class DataCommitsComparator implements Comparator {
		  /**
		   * Compare the two objects
		   * @param o1 Object 1
		   * @param o2 Object 2
		   * @return Comparision of the two data commits
		   */
		  public int compare(Object o1, Object o2) {
		    if (o1 == o2) return 0;
		    
		    // nulls are at the beginning
		    
		    if (o1 == null) {
		      return -1;
		    }
		    
		    if (o2 == null) {
		      return 1;
		    }
		    
		    DataCommit commit0 = (DataCommit)o1;
		    DataCommit commit1 = (DataCommit)o2;
		    
		    int id0 = commit0.getCommitId();
		    int id1 = commit1.getCommitId();
		    
		    if (id0 == id1) return 0;
		    
		    return id0 > id1 ? 1 : -1;

		  }
	}
	
	static class DataCommitsFileComparator implements Comparator<File> {
		  /**
		   * Compare the two objects
		   * @param o1 Object 1
		   * @param o2 Object 2
		   * @return Comparision of the two data commits
		   */
		  public int compare(File o1, File o2) {
		    if (o1 == o2) return 0;
		    
		    // nulls are at the beginning
		    
		    if (o1 == null) {
		      return -1;
		    }
		    
		    if (o2 == null) {
		      return 1;
		    }
		    
		    String fn1 = o1.getName();
		    String fn2 = o2.getName();
		    
		    // File names without the suffix sort as id 0. A name whose prefix is not an integer
		    // throws NumberFormatException.
		    int ind1 = fn1.indexOf(DataCommit.DATA_COMMIT_FILE_SUFFIX);
		    String commitIdStr1 = ind1 != -1 ? fn1.substring(0, ind1) : "0";
		    int commitId1 = Integer.parseInt(commitIdStr1);
		    
		    int ind2 = fn2.indexOf(DataCommit.DATA_COMMIT_FILE_SUFFIX);
		    String commitIdStr2 = ind2 != -1 ? fn2.substring(0, ind2) : "0";
		    int commitId2 = Integer.parseInt(commitIdStr2);
		    
		    if (commitId1 == commitId2) return 0;
		    
		    return commitId1 > commitId2 ? 1 : -1;

		  }
	}

	/**
	 * Moves every commit to the pending-delete list; the files are removed only by a later
	 * deleteCommits.
	 */
	public synchronized void clearCommits() {
		if (commits != null) {
			DataCommit dataCommit;
			for (int i=0;i<commits.size();i++) {
				dataCommit = commits.get(i);
				commitsToDelete.add(dataCommit);
			}
			commits.clear();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so callers can change it outside this lock.
	 */
	public synchronized List<DataCommit> getCommits() {
		return commits;
	}
	public synchronized void setCommits(List<DataCommit> commits) {
		this.commits = commits;
	}
	
	public List<DataCommit> getCommitsToDelete() {
		return commitsToDelete;
	}

	public void setCommitsToDelete(List<DataCommit> commitsToDelete) {
		this.commitsToDelete = commitsToDelete;
	}

	public int getLastCommitId() {
		return lastCommitId;
	}

	public void setLastCommitId(int lastCommitId) {
		this.lastCommitId = lastCommitId;
	}
	public int getNumberOfCommitsToKeep() {
		return numberOfCommitsToKeep;
	}
	public void setNumberOfCommitsToKeep(int numberOfCommitsToKeep) {
		this.numberOfCommitsToKeep = numberOfCommitsToKeep;
	}
	
	public long getMinCommitAgeToKeep() {
		return minCommitAgeToKeep;
	}
	public void setMinCommitAgeToKeep(long minCommitAgeToKeep) {
		this.minCommitAgeToKeep = minCommitAgeToKeep;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public boolean isBackup() {
		return isBackup;
	}

	public void setBackup(boolean isBackup) {
		this.isBackup = isBackup;
	}

	public DataCommits getBackupCommits() {
		return backupCommits;
	}

	public void setBackupCommits(DataCommits backupCommits) {
		this.backupCommits = backupCommits;
	}
}
