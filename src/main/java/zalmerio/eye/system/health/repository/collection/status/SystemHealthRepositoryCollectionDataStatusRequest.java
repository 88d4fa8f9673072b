/*
 * Mutable parameter object passed to each summary writer. It carries the buffer they append to,
 * the detail flag, and the base directory and key used for link URLs and element ids.
 */
package zalmerio.eye.system.health.repository.collection.status;

public class SystemHealthRepositoryCollectionDataStatusRequest {

	/**
	 * Starts empty so a fresh request is writable; the shown writers produce no output when it is
	 * set to null.
	 */
	protected StringBuffer buffer = new StringBuffer();
	protected boolean detailed = false;
	protected String baseDirectory = null;
	protected String key = null;
	
	
	
	
	public StringBuffer getBuffer() {
		return buffer;
	}
	
	public void setBuffer(StringBuffer buffer) {
		this.buffer = buffer;
	}
	
	
	
	
	
	
	public boolean isDetailed() {
		return detailed;
	}
	
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	
	
	
	
	
	public String getBaseDirectory() {
		return baseDirectory;
	}

	
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	
	
	
	
	public String getKey() {
		return key;
	}

	
	public void setKey(String key) {
		this.key = key;
	}

	
	
	
	
	
	
	
}
