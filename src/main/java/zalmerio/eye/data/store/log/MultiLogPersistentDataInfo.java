/*
 * Extends a multi-part persistent record with log state: a count of unparsed records, a sources
 * map, LBM persistency info and a post-commit record. updateBlockHeader copies that state into any
 * MultiLogBlockHeader it is given, such as the ones createMultiBlockHeader builds. A non-null
 * sources map makes setInfos build commit data from the child records, and a non-empty one makes
 * createCommitFromAllPersistentDataInfos true. getDataCount2 and getPostCommitInfo answer from the
 * log fields.
 */
package zalmerio.eye.data.store.log;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;
import zalmerio.eye.data.store.file.BlockHeader;

public class MultiLogPersistentDataInfo extends MultiPersistentDataInfo {
	private static final long serialVersionUID = -8108664106152220792L;

	/**
	 * Reported by getDataCount2 and written into every log block header.
	 */
	protected int numberOfUnparsedRecords = 0;
	protected LbmPersistencyInfo lbmPersistencyInfo;
	/**
	 * Null and empty differ: null keeps the superclass setInfos, while empty still takes the
	 * child-merge path but disables createCommitFromAllPersistentDataInfos.
	 */
	protected HashMap<Integer, String> sources = null;
	protected PostCommitInfo logDataPostCommitDataInfo = null;

	public MultiLogPersistentDataInfo() {
		super();
	}

	public MultiLogPersistentDataInfo(byte[] data) {
		super(data);
	}

	public MultiLogPersistentDataInfo(List infos) {
		super(infos);
	}

	public MultiLogPersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime, CommitDataInfo commitDataInfo) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime, commitDataInfo);
	}

	public MultiLogPersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime);
	}

	public MultiLogPersistentDataInfo(long dataLength) {
		super(dataLength);
	}

	@Override
	protected MultiLogBlockHeader createMultiBlockHeader(long blockId) {
		return new MultiLogBlockHeader(blockId);
	}

	@Override
	protected void updateBlockHeader(BlockHeader blockHeader) {
		// Headers of any other type are left unchanged.
		if (blockHeader instanceof MultiLogBlockHeader multiLogBlockHeader) {
			multiLogBlockHeader.setTimeZone(timeZone);
			multiLogBlockHeader.setNumberOfUnparsedRecords(numberOfUnparsedRecords);
			multiLogBlockHeader.setSources(sources);
			// Without LBM info the header's LBM version is not touched.
			if (lbmPersistencyInfo != null) {
				multiLogBlockHeader.setLbmDataVersion(lbmPersistencyInfo.getDataVersion());
			}
		}
	}

	@Override
	public int getDataCount2() {
		return getNumberOfUnparsedRecords();
	}

	@Override
	protected boolean createCommitFromAllPersistentDataInfos() {
		return sources != null && sources.size() > 0;
	}

	@Override
	public void setInfos(List infos) {
		// Without sources the superclass decides how infos and commit data are set.
		if (sources == null) {
			super.setInfos(infos);
		} else {
			this.infos = infos;
			// Existing commit data is kept; children are merged only when none exists yet.
			if (commitDataInfo == null && infos != null && infos.size() > 0) {
				for (int i = 0; i < infos.size(); i++) {
					PersistentDataInfo info = (PersistentDataInfo) infos.get(i);
					if (info != null) {
						CommitDataInfo childInfo = info.getCommitDataInfo();
						if (childInfo != null) {
							if (commitDataInfo == null) {
								// The first child's own CommitDataInfo object is adopted, so later
								// merges change that child's object too: children with infos a,
								// null, c give a, with c merged into it.
								commitDataInfo = childInfo;
							} else {
								commitDataInfo.mergeWithCommitDataInfo(childInfo, true);
							}
						}
					}
				}
			}
		}
	}


	@Override
	public void merge(PersistentDataInfo persistentDataInfo, boolean overwrite) {
		// Only commit data is merged, with no effect when the argument or either side's commit
		// data is null.
		if (persistentDataInfo != null) {
			CommitDataInfo otherCommitDataInfo = persistentDataInfo.getCommitDataInfo();
			if (otherCommitDataInfo != null) {
				CommitDataInfo commitDataInfo = getCommitDataInfo();
				if (commitDataInfo != null) {
					commitDataInfo.mergeWithCommitDataInfo(otherCommitDataInfo, overwrite);
				}
			}
		}
	}

	@Override
	public PostCommitInfo getPostCommitInfo() {
		return getLogDataPostCommitDataInfo();
	}

	public int getNumberOfUnparsedRecords() {
		return numberOfUnparsedRecords;
	}

	public void setNumberOfUnparsedRecords(int numberOfUnparsedRecords) {
		this.numberOfUnparsedRecords = numberOfUnparsedRecords;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	public HashMap<Integer, String> getSources() {
		return sources;
	}

	public void setSources(HashMap<Integer, String> sources) {
		this.sources = sources;
	}

	public PostCommitInfo getLogDataPostCommitDataInfo() {
		return logDataPostCommitDataInfo;
	}

	public void setLogDataPostCommitDataInfo(PostCommitInfo logDataPostCommitDataInfo) {
		this.logDataPostCommitDataInfo = logDataPostCommitDataInfo;
	}
}
