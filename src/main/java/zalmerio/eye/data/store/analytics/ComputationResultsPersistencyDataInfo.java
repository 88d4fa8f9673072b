/*
 * Adds the full and truncated computation-results sizes to the ordinary persistent data info, and
 * copies both into the block header when one is created. createBlockHeader0 supplies a
 * ComputationResultsBlockHeader, and createBlockHeader casts the superclass result to that type
 * before setting the two deflated lengths. The constructors only forward their arguments to the
 * superclass, so both sizes start at 0 until their setters are called.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;

public class ComputationResultsPersistencyDataInfo extends PersistentDataInfo {
	private static final long serialVersionUID = 4231552845910680863L;
	/*************************************************************************************************************
	 *  MEMBERS
	 *************************************************************************************************************/
	
	protected int dataSizeOfFullCompResults;
	/**
	 * Both sizes are read only when a header is created; changing them afterwards does not affect
	 * a header that already exists.
	 */
	protected int dataSizeOfTruncatedCompResults;
	/*************************************************************************************************************
	 *  CONSTRUCTORS
	 *************************************************************************************************************/
	
	public ComputationResultsPersistencyDataInfo() {
		super();
	}

	public ComputationResultsPersistencyDataInfo(byte[] bytes) {
		super(bytes);
	}

	public ComputationResultsPersistencyDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime, CommitDataInfo commitDataInfo) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime, commitDataInfo);
	}

	public ComputationResultsPersistencyDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime);
	}
	
	public ComputationResultsPersistencyDataInfo(long dataLength) {
		super(dataLength);
	}
	
	public BlockHeader createBlockHeader(long blockId) {
		// The cast works only when the superclass builds the header as a
		// ComputationResultsBlockHeader, like the one createBlockHeader0 returns; any other header
		// type throws ClassCastException.
		ComputationResultsBlockHeader header = (ComputationResultsBlockHeader)super.createBlockHeader(blockId);
		header.setDeflatedTruncatedBytesLength(dataSizeOfTruncatedCompResults);
		header.setDeflatedFullBytesLength(dataSizeOfFullCompResults);
		return header;
	}

	/**
	 * Gives a header of the computation-results type, carrying the block id, so the cast above can
	 * succeed.
	 */
	protected BlockHeader createBlockHeader0(long blockId) {
		return new ComputationResultsBlockHeader(blockId);
	}
	
	/*************************************************************************************************************
	 *  ACCESSORS
	 *************************************************************************************************************/	
	public int getDataSizeOfFullCompResults() {
		return dataSizeOfFullCompResults;
	}

	public void setDataSizeOfFullCompResults(int dataSizeOfFullCompResults) {
		this.dataSizeOfFullCompResults = dataSizeOfFullCompResults;
	}

	public int getDataSizeOfTruncatedCompResults() {
		return dataSizeOfTruncatedCompResults;
	}

	public void setDataSizeOfTruncatedCompResults(int dataSizeOfTruncatedCompResults) {
		this.dataSizeOfTruncatedCompResults = dataSizeOfTruncatedCompResults;
	}

}
