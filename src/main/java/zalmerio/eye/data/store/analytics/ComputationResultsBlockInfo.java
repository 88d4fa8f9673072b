/*
 * Block index entry for computation-results blocks. It extends the base block info with the byte
 * lengths of the truncated and full result forms stored in a block. Only the truncated length is
 * carried through the ByteBuffer form, and it is appended after the base fields.
 */
package zalmerio.eye.data.store.analytics;

import java.nio.ByteBuffer;

import zalmerio.eye.data.store.file.BlockInfo;

public class ComputationResultsBlockInfo extends BlockInfo{
	protected int truncatedCompResultsDataLength;
	protected int fullCompResultsDataLength;
	
	public static final byte COMPUTATION_RESULTS_BLOCK_INFO_VERSION_1 = 1;
	public static final byte COMPUTATION_RESULTS_BLOCK_INFO_CURRENT_VERSION = COMPUTATION_RESULTS_BLOCK_INFO_VERSION_1;
	
	/**
	 * Serialized size of this entry for version 1. The file handler reports this size as the
	 * current block-info length.
	 */
	public static int COMPUTATION_RESULTS_BLOCK_INFO_LENGTH_VERSION_1 = 30;
	public static int COMPUTATION_RESULTS_BLOCK_INFO_LENGTH_CURRENT_VERSION = COMPUTATION_RESULTS_BLOCK_INFO_LENGTH_VERSION_1;
	
	public ComputationResultsBlockInfo(){
	}
	
	
	public ComputationResultsBlockInfo( long blockId, int truncatedCompResultsDataLength, int fullCompResultsDataLength, 
										int totalBlockLength, int blockHeaderLength, int dataSize, int dataCount, byte state){
		super(blockId, totalBlockLength, blockHeaderLength, dataSize, dataCount, state);
		this.truncatedCompResultsDataLength = truncatedCompResultsDataLength;
		this.fullCompResultsDataLength = fullCompResultsDataLength;
	}
	
	/**
	 * Every version from 1 upward maps to 30 bytes, while lower versions such as 0 give -1.
	 */
	public static int getComputationResultsBlockInfoLength(byte version){
		if(version >= COMPUTATION_RESULTS_BLOCK_INFO_VERSION_1){
			return COMPUTATION_RESULTS_BLOCK_INFO_LENGTH_VERSION_1;
		}
		
		return -1;
	}

	public int getBlockInfoLength(byte version) {
		return getComputationResultsBlockInfoLength(version);
	}

	/**
	 * The extra int goes after the base fields, and readFromBuffer must consume it at the same
	 * offset.
	 */
	public void writeToBuffer(ByteBuffer buffer){
		super.writeToBuffer(buffer);
		buffer.putInt(truncatedCompResultsDataLength);
	}
	
	public void readFromBuffer(ByteBuffer buffer){
		super.readFromBuffer(buffer);
		setTruncatedCompResultsDataLength(buffer.getInt());
	}
	
	public int getTruncatedCompResultsDataLength() {
		return truncatedCompResultsDataLength;
	}

	public void setTruncatedCompResultsDataLength(int truncatedCompResultsDataLength) {
		this.truncatedCompResultsDataLength = truncatedCompResultsDataLength;
	}

	public int getFullCompResultsDataLength() {
		return fullCompResultsDataLength;
	}

	public void setFullCompResultsDataLength(int fullCompResultsDataLength) {
		this.fullCompResultsDataLength = fullCompResultsDataLength;
	}
}
