/*
 * Persistent data info for grouped computation results, built from raw bytes, a list of infos,
 * read metadata or a length. Its factory makes the multi block header a
 * MultiComputationResultsBlockHeader for the given block id. It also carries a computation results
 * block time span, which starts at -1 until a caller sets it.
 */
package zalmerio.eye.data.store.analytics;

import java.util.List;

import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.file.MultiBlockHeader;

public class MultiComputationResultsPersistentDataInfo extends MultiPersistentDataInfo {
	private static final long serialVersionUID = -1250820539666090912L;

	/**
	 * Held only in memory here and not set by any constructor, so every instance reports -1 until
	 * the setter is called.
	 */
	protected long computationResultsBlockTimeSpan = -1;

	public MultiComputationResultsPersistentDataInfo() {
		super();
	}

	public MultiComputationResultsPersistentDataInfo(byte[] data) {
		super(data);
	}

	public MultiComputationResultsPersistentDataInfo(List infos) {
		super(infos);
	}

	public MultiComputationResultsPersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime,
			CommitDataInfo commitDataInfo) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime, commitDataInfo);
	}

	public MultiComputationResultsPersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime);
	}

	public MultiComputationResultsPersistentDataInfo(long dataLength) {
		super(dataLength);
	}

	/**
	 * Keeps block headers for this info in the computation-results layout that
	 * MultiComputationResultsBlockHeader reads and writes.
	 */
	protected MultiBlockHeader createMultiBlockHeader(long blockId) {
		return new MultiComputationResultsBlockHeader(blockId);
	}

	public long getComputationResultsBlockTimeSpan() {
		return computationResultsBlockTimeSpan;
	}

	public void setComputationResultsBlockTimeSpan(long computationResultsBlockTimeSpan) {
		this.computationResultsBlockTimeSpan = computationResultsBlockTimeSpan;
	}

}
