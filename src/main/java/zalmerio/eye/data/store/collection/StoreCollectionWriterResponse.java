/*
 * Status holder returned by write(). status starts at 0 (STATUS_NA) because the field is not
 * initialized. Only some codes have named setters: setError stores the message and STATUS_ERROR
 * together, and the other codes can be set through setStatus. Each is...() check is an exact
 * equality with one constant, so at most one is true at a time.
 */
package zalmerio.eye.data.store.collection;

public class StoreCollectionWriterResponse {

	public static final int STATUS_NA = 0;

	public static final int STATUS_INITIALIZING = 1;

	public static final int STATUS_WRITING = 2;

	public static final int STATUS_WAITING_FOR_DATA_TO_WRITE = 3;

	public static final int STATUS_FINISHED_WRITING = 4;

	public static final int STATUS_FINALIZING = 5;

	public static final int STATUS_OK = 6;

	public static final int STATUS_ERROR = 7;

	/**
	 * write() never sets it, so it stays null unless a caller assigns it.
	 */
	protected String key;

	protected int status;

	protected String errorMessage = null;

	public StoreCollectionWriterResponse() {
	}

	public boolean isOk() {
		return status == STATUS_OK;
	}

	public void setOk() {
		setStatus(STATUS_OK);
	}

	public boolean isError() {
		return status == STATUS_ERROR;
	}

	public void setError(String errorMessage) {
		setStatus(STATUS_ERROR);
		setErrorMessage(errorMessage);
	}

	public boolean isWriting() {
		return status == STATUS_WRITING;
	}

	public void setWriting() {
		setStatus(STATUS_WRITING);
	}

	public boolean isWaitingForDataToWrite() {
		return status == STATUS_WAITING_FOR_DATA_TO_WRITE;
	}

	public void setWaitingForDataToWrite() {
		setStatus(STATUS_WAITING_FOR_DATA_TO_WRITE);
	}

	public boolean isFinishedWriting() {
		return status == STATUS_FINISHED_WRITING;
	}

	public void setFinishedWriting() {
		setStatus(STATUS_FINISHED_WRITING);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
