package zalmerio.eye.media.telsh.agent.command.data;

/**
 * Request for a byte range of a file; every numeric field starts at -1 and the strings at null
 * until set.
 */
public class ZalmeRioAgentFileDataRequest {

	protected String file = null;
	
	/**
	 * The positions stay at -1 unless a caller sets them.
	 */
	protected long startPos = -1;
	
	protected long endPos = -1;
	
	protected int bytesCount = -1;
	
	/**
	 * The key comes from an open file response, as returned in ZalmeRioAgentOpenFileResponse.
	 */
	protected String fileKey = null;

	/**
	 * @return the file
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * @return the startPos
	 */
	public long getStartPos() {
		return startPos;
	}

	/**
	 * @param startPos the startPos to set
	 */
	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	/**
	 * @return the endPos
	 */
	public long getEndPos() {
		return endPos;
	}

	/**
	 * @param endPos the endPos to set
	 */
	public void setEndPos(long endPos) {
		this.endPos = endPos;
	}

	/**
	 * @return the bytesCount
	 */
	public int getBytesCount() {
		return bytesCount;
	}

	/**
	 * @param bytesCount the bytesCount to set
	 */
	public void setBytesCount(int bytesCount) {
		this.bytesCount = bytesCount;
	}

	/**
	 * @return the fileKey
	 */
	public String getFileKey() {
		return fileKey;
	}

	/**
	 * @param fileKey the fileKey to set
	 */
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
}
