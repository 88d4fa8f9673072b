package zalmerio.eye.media.telsh.agent.command.data;

/**
 * Response message after open file request was received;
 */
public class ZalmeRioAgentOpenFileResponse {

	/**
	 * Null until the receiver sets it.
	 */
	protected String fileKey = null;
	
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
