package zalmerio.eye.data.store.file;

import java.nio.ByteBuffer;

/**
 * Fixed-size index entry that describes one block, written with a ByteBuffer.
 */
public class BlockInfo {

	protected long blockId;

	protected int totalBlockLength;

	protected int blockHeaderLength;

	protected int dataSize;

	protected int dataCount;

	protected byte version;

	protected byte state = Block.BLOCK_STATE_NA;

	public final static byte BLOCK_INFO_VERSION_1 = 1;

	/**
	 * The length is summed from the field sizes and gives 26.
	 */
	public final static int BLOCK_INFO_LENGTH_VERSION_1 = 8 + 4 + 4 + 4 + 4 + 1 + 1; // 26

	public final static byte BLOCK_INFO_CURRENT_VERSION = BLOCK_INFO_VERSION_1;

	public final static int BLOCK_INFO_CURRENT_LENGTH = BLOCK_INFO_LENGTH_VERSION_1;

	public BlockInfo() {
	}

	public BlockInfo(long blockId, int totalBlockLength, int blockHeaderLength, int dataSize, int dataCount,
			byte state) {

		this.version = BLOCK_INFO_CURRENT_VERSION;
		this.blockId = blockId;
		this.state = state;
		this.dataSize = dataSize;
		this.dataCount = dataCount;
		this.totalBlockLength = totalBlockLength;
		this.blockHeaderLength = blockHeaderLength;
	}

	/**
	 * Any version of 1 or higher is treated as the version 1 layout. Zero or a negative version
	 * gives -1.
	 */
	public static int getBlockInfoLengthByVersion(byte version) {

		if (version >= BLOCK_INFO_VERSION_1) {

			return BLOCK_INFO_LENGTH_VERSION_1;

		} else {

			return -1;
		}
	}

	public int getBlockInfoLength(byte version) {

		return getBlockInfoLengthByVersion(version);
	}

	/**
	 * The layout is version, block id, state, data size, data count, total length, header length.
	 * It must match readFromBuffer exactly.
	 */
	public void writeToBuffer(ByteBuffer buffer) {

		// version 1
		buffer.put(version);
		buffer.putLong(blockId);
		buffer.put(state);
		buffer.putInt(dataSize);
		buffer.putInt(dataCount);
		buffer.putInt(totalBlockLength);
		buffer.putInt(blockHeaderLength);
	}

	public void readFromBuffer(ByteBuffer buffer) {

		version = buffer.get();

		// A version of 0 is read with the version 1 layout.
		if (version == BLOCK_INFO_VERSION_1 || version == 0) {

			blockId = buffer.getLong();

			state = buffer.get();

			dataSize = buffer.getInt();

			dataCount = buffer.getInt();

			totalBlockLength = buffer.getInt();

			blockHeaderLength = buffer.getInt();

		} else {

			// The version byte has already been consumed when this throws, so the buffer position
			// has moved.
			throw new IllegalArgumentException("Block version number is not valid");
		}
	}

	/**
	 * The state sits after the 1-byte version and the 8-byte block id, at offset 9, also for a
	 * version of 0. For any other version this returns 0.
	 */
	public int getStateOffset() {

		if (version == BLOCK_INFO_VERSION_1 || version == 0) {

			return getStateOffsetInVersion1();

		} else {

			return 0;
		}
	}

	protected int getStateOffsetInVersion1() {

		return 8 + 1;
	}

	/**
	 * The data length is whatever is left of the block after its header.
	 */
	public int getDataLength() {
		
		return getTotalBlockLength() - getBlockHeaderLength();
	}
	
	/**
	 * @return the blockId
	 */
	public long getBlockId() {
		return blockId;
	}

	/**
	 * @param blockId
	 *            the blockId to set
	 */
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/**
	 * @return the totalBlockLength
	 */
	public int getTotalBlockLength() {
		return totalBlockLength;
	}

	/**
	 * @param totalBlockLength
	 *            the totalBlockLength to set
	 */
	public void setTotalBlockLength(int totalBlockLength) {
		this.totalBlockLength = totalBlockLength;
	}

	/**
	 * @return the blockHeaderLength
	 */
	public int getBlockHeaderLength() {
		return blockHeaderLength;
	}

	/**
	 * @param blockHeaderLength
	 *            the blockHeaderLength to set
	 */
	public void setBlockHeaderLength(int blockHeaderLength) {
		this.blockHeaderLength = blockHeaderLength;
	}

	/**
	 * @return the dataSize
	 */
	public int getDataSize() {
		return dataSize;
	}

	/**
	 * @param dataSize
	 *            the dataSize to set
	 */
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * @return the dataCount
	 */
	public int getDataCount() {
		return dataCount;
	}

	/**
	 * @param dataCount
	 *            the dataCount to set
	 */
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	/**
	 * @return the version
	 */
	public byte getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(byte version) {
		this.version = version;
	}

	/**
	 * @return the state
	 */
	public byte getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(byte state) {
		this.state = state;
	}

	public String toString() {

		return "BlockInfo: blockId = " + blockId + ", data size = " + dataSize + ", data count = " + dataCount +
				", version = " + version + ", state = " + state + ", total length = " + totalBlockLength + ", header length " + blockHeaderLength;
	}

}
