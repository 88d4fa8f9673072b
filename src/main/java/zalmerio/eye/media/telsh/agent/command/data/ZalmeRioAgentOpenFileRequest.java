package zalmerio.eye.media.telsh.agent.command.data;

/**
 * Open file request object;
 */
public class ZalmeRioAgentOpenFileRequest {

	protected String file = null;
	
	protected boolean stayOpen = false;
	
	/**
	 * Empty constructor
	 */
	public ZalmeRioAgentOpenFileRequest() {
		
	}
	
	/**
	 * stayOpen defaults to false with the empty constructor.
	 */
	public ZalmeRioAgentOpenFileRequest(String file, boolean stayOpen) {
		this.file = file;
		this.stayOpen = stayOpen;
	}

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
	 * @return the stayOpen
	 */
	public boolean isStayOpen() {
		return stayOpen;
	}

	/**
	 * @param stayOpen the stayOpen to set
	 */
	public void setStayOpen(boolean stayOpen) {
		this.stayOpen = stayOpen;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "open file request (file=" + file + " ,stayOpen=" + stayOpen + ")";
	}
}
