/*
 * Serializable read result that carries a key, a list of packet wrappers, a stage code and a
 * status code, each code starting at its NA value, plus an optional error message. Stage and
 * status use separate numbering, so their values must not be compared with each other or with the
 * writer response codes. setError sets the status and the message together.
 */
package zalmerio.eye.data.store.collection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreDataSourceReaderResponse implements Serializable {

	private static final long serialVersionUID = 5322025933800717371L;

	public static final int STAGE_NA = 0;

	public static final int STAGE_INITIALIZATION = 1;

	public static final int STAGE_READ = 2;

	public static final int STAGE_FINALIZATION = 3;

	public static final int STATUS_NA = 0;

	public static final int STATUS_INITIALIZING = 1;

	public static final int STATUS_NOTHING_TO_COLLECT = 2;

	public static final int STATUS_COLLECTING = 3;

	public static final int STATUS_FINISHED_READING = 4;

	public static final int STATUS_FINISHED_COLLECTING = 5;

	public static final int STATUS_FINALIZING = 6;

	public static final int STATUS_OK = 7;

	public static final int STATUS_ERROR = 8;

	protected String key;

	protected List<DataPacketsWrapper> dataPacketsWrappers = new ArrayList<DataPacketsWrapper>();

	protected int stage = STAGE_NA;

	protected int status = STATUS_NA;

	protected String errorMessage = null;

	public StoreDataSourceReaderResponse() {
	}

	/**
	 * Duplicates are detected with the list's contains, which uses equals and scans the whole
	 * list, so adding n wrappers costs on the order of n squared comparisons.
	 */
	public void addDataPacketsWrapper(DataPacketsWrapper wrapper) {
		if (!dataPacketsWrappers.contains(wrapper)) {
			dataPacketsWrappers.add(wrapper);
		}
	}

	public void clearWrappersList() {
		dataPacketsWrappers.clear();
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

	public boolean isNothingToCollect() {
		return status == STATUS_NOTHING_TO_COLLECT;
	}

	public boolean isCollecting() {
		return status == STATUS_COLLECTING;
	}

	public boolean isFinishedReading() {
		return status == STATUS_FINISHED_READING;
	}

	public void setFinishedReading() {
		setStatus(STATUS_FINISHED_READING);
	}

	public boolean isFinishedCollecting() {
		return status == STATUS_FINISHED_COLLECTING;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<DataPacketsWrapper> getDataPacketsWrappers() {
		return dataPacketsWrappers;
	}

	/**
	 * Replaces the list outright, skipping the duplicate check that addDataPacketsWrapper applies.
	 */
	public void setDataPacketsWrappers(List<DataPacketsWrapper> dataPacketsWrappers) {
		this.dataPacketsWrappers = dataPacketsWrappers;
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
