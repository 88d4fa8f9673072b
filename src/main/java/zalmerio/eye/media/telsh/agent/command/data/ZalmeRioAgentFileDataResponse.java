package zalmerio.eye.media.telsh.agent.command.data;

/**
 * Response to a file data request: the bytes read, the range they cover, the file length and an
 * error message when the agent failed. Positions and length are -1 when the agent gave none.
 */
public class ZalmeRioAgentFileDataResponse {

	protected byte[] data = null;
	protected long startPos = -1;
	protected long endPos = -1;
	protected long length = -1;
	protected String error = null;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(long endPos) {
		this.endPos = endPos;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

}
