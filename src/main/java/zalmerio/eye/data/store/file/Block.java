package zalmerio.eye.data.store.file;

/**
 * In-memory view of one stored block: its header, its data, their lengths, and the block state.
 */
public class Block {

	/**
	 * The state values below are the bytes stored on disk, so the numbers must not change.
	 */
	public final static byte BLOCK_STATE_NA = 0;

	public final static byte BLOCK_STATE_OPEN = 1;

	public final static byte BLOCK_STATE_CLOSED = 2;

	public final static byte BLOCK_STATE_DELETED = 3;
	
	public final static byte BLOCK_STATE_ERROR = 4;

	public final static int BLOCK_VERSION_1 = 1;

	public final static int BLOCK_CURRENT_VERSION = BLOCK_VERSION_1;

	protected BlockHeader header;

	protected FilePersistable data;

	protected int dataLength;

	protected byte state = BLOCK_STATE_NA;

	protected byte version = BLOCK_CURRENT_VERSION;

	protected int headerLength;

	protected String source;
	
	protected boolean ignore = false;

	/**
	 * Copies references, not deep copies, so both blocks share the same header and data. The
	 * ignore flag is not copied. A null argument leaves this block unchanged.
	 */
	public void copy(Block block) {
		if(block != null) {

			setHeader(block.getHeader());
			setData(block.getData());
			setDataLength(block.getDataLength());
			setState(block.getState());
			setVersion(block.getVersion());
			setHeaderLength(block.getHeaderLength());
			setSource(block.getSource());			
		}
	}

	/**
	 * Returns -1 when there is no header.
	 */
	public long getBlockId() {

		return header != null ? header.getBlockId() : -1;
	}

	public boolean hasData() {

		return data != null;
	}

	/**
	 * @return the header
	 */
	public BlockHeader getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(BlockHeader header) {
		this.header = header;
	}

	/**
	 * @return the data
	 */
	public FilePersistable getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(FilePersistable data) {
		this.data = data;
	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength the dataLength to set
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * @return the state
	 */
	public byte getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(byte state) {
		this.state = state;
	}

	/**
	 * @return the version
	 */
	public byte getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(byte version) {
		this.version = version;
	}

	/**
	 * @return the headerLength
	 */
	public int getHeaderLength() {
		return headerLength;
	}

	/**
	 * @param headerLength the headerLength to set
	 */
	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the ignore
	 */
	public boolean isIgnore() {
	
		return ignore;
	}

	/**
	 * @param ignore the ignore to set
	 */
	public void setIgnore(boolean ignore) {
	
		this.ignore = ignore;
	}

	public String toString() {

		return "Block [version = " + version + ", state = " + state + ", data length = " + dataLength + ", header length = " + headerLength + ", " + header + "]";
	}

}
