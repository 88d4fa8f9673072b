/*
 * Tracks the progress of an indexing pass: the in-process and remove-index files, timestamps of
 * the last checks on them and on the slot size update, and running counters for indexed size, size
 * pending for the current slot, size and start time since the last commit, and
 * indexedWithoutGCSoFar. clear() resets the per-pass files, check times and since-commit counters,
 * while clear(true) also zeroes indexedSoFar, delta and the slot size, so totals can be carried
 * across passes. Getters and setters give the indexer direct access to every field.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;

public class IndexingProgressInfo {
	protected File inProcessFile;
	protected File removeIndexFile;
	/**
	 * Check timestamps are 0 until set and return to 0 on clear.
	 */
	protected long previousInProcessFileCheck;
	protected long previousRemoveIndexFileCheck;
	protected long previousUpdateSlotIndexSizeCheck;
	protected long indexedSoFar;//real indexed so far
	protected long indexSizeToAddToCurrentSlot;
	protected long delta;//indexing delta to add to indexedSoFar
	protected long indexSizeWithoutCommitSoFar;
	/**
	 * Stays 0 after construction; only clear or the setter puts a real time here.
	 */
	protected long indexStartTimeWithoutCommitSoFar = 0;
	protected long indexedWithoutGCSoFar;
	
	/**
	 * Every counter except delta starts at 0, and the since-commit start time stays 0 until clear
	 * runs.
	 */
	public IndexingProgressInfo(File inProcessFile, File removeIndexFile, long delta) {
		this.inProcessFile = inProcessFile;
		this.removeIndexFile = removeIndexFile;
		this.delta = delta;
	}
	
	public void clear() {
		clear(false);
	}
	
	public void clear(boolean clearGlobalData) {
		inProcessFile = null;
		removeIndexFile = null;
		previousInProcessFileCheck = 0;
		previousRemoveIndexFileCheck = 0;
		previousUpdateSlotIndexSizeCheck = 0;
		indexSizeWithoutCommitSoFar = 0;
		// Restarts the since-commit window at the current time, so elapsed time is measured from
		// this clear rather than from 0.
		indexStartTimeWithoutCommitSoFar = System.currentTimeMillis();
		indexedWithoutGCSoFar = 0;
		
		// Totals are kept unless asked, letting indexedSoFar and delta carry over from one pass to
		// the next.
		if (clearGlobalData) {
			indexedSoFar = 0;
			delta = 0;
			indexSizeToAddToCurrentSlot = 0;
		}
	}

	public File getInProcessFile() {
		return inProcessFile;
	}

	public void setInProcessFile(File inProcessFile) {
		this.inProcessFile = inProcessFile;
	}

	public File getRemoveIndexFile() {
		return removeIndexFile;
	}

	public void setRemoveIndexFile(File removeIndexFile) {
		this.removeIndexFile = removeIndexFile;
	}

	public long getPreviousInProcessFileCheck() {
		return previousInProcessFileCheck;
	}

	public void setPreviousInProcessFileCheck(long previousInProcessFileCheck) {
		this.previousInProcessFileCheck = previousInProcessFileCheck;
	}

	public long getPreviousRemoveIndexFileCheck() {
		return previousRemoveIndexFileCheck;
	}

	public void setPreviousRemoveIndexFileCheck(long previousRemoveIndexFileCheck) {
		this.previousRemoveIndexFileCheck = previousRemoveIndexFileCheck;
	}

	public long getPreviousUpdateSlotIndexSizeCheck() {
		return previousUpdateSlotIndexSizeCheck;
	}

	public void setPreviousUpdateSlotIndexSizeCheck(
			long previousUpdateSlotIndexSizeCheck) {
		this.previousUpdateSlotIndexSizeCheck = previousUpdateSlotIndexSizeCheck;
	}

	public long getIndexedSoFar() {
		return indexedSoFar;
	}

	public void setIndexedSoFar(long indexedSoFar) {
		this.indexedSoFar = indexedSoFar;
	}
	
	public long getIndexSizeToAddToCurrentSlot() {
		return indexSizeToAddToCurrentSlot;
	}

	public void setIndexSizeToAddToCurrentSlot(long indexSizeToAddToCurrentSlot) {
		this.indexSizeToAddToCurrentSlot = indexSizeToAddToCurrentSlot;
	}
	
	/**
	 * Zeroes the slot size through the setter.
	 */
	public void resetIndexSizeToAddToCurrentSlot() {
		setIndexSizeToAddToCurrentSlot(0);
	}

	public long getDelta() {
		return delta;
	}

	public void setDelta(long delta) {
		this.delta = delta;
	}
	
	public long getIndexSizeWithoutCommitSoFar() {
		return indexSizeWithoutCommitSoFar;
	}
	
	public void setIndexSizeWithoutCommitSoFar(long indexSizeWithoutCommitSoFar) {
		this.indexSizeWithoutCommitSoFar = indexSizeWithoutCommitSoFar;
	}
	
	public long getIndexStartTimeWithoutCommitSoFar() {
		return indexStartTimeWithoutCommitSoFar;
	}

	public void setIndexStartTimeWithoutCommitSoFar(long indexStartTimeWithoutCommitSoFar) {
		this.indexStartTimeWithoutCommitSoFar = indexStartTimeWithoutCommitSoFar;
	}

	public long getIndexedWithoutGCSoFar() {
		return indexedWithoutGCSoFar;
	}

	public void setIndexedWithoutGCSoFar(long indexedWithoutGCSoFar) {
		this.indexedWithoutGCSoFar = indexedWithoutGCSoFar;
	}
}
