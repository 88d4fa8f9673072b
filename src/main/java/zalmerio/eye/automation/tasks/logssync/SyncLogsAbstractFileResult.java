/*
 * Base result for one synced file. It holds the file's meta, a type code from the constants, a
 * serial id starting at 1 and an error text. Any type except NONE_TYPE and NOT_CHANGE_TYPE counts
 * as changed. FAIL_TYPE alone marks an error, while FAIL_TYPE or CHANGE_TYPE means the sync should
 * stop.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsAbstractFileResult implements Serializable {

	private static final long serialVersionUID = -4548022482924165355L;
	
	public static final int NONE_TYPE = 0, NEW_TYPE = 1, NOT_CHANGE_TYPE = 2 , UPDATE_TYPE = 3, DELETE_TYPE = 4, FAIL_TYPE = 5, CHANGE_TYPE = 6, CHECKSUM_TYPE = 7, COMPLETED_TYPE = 8;
	
	protected SyncLogsFileMeta fileMeta = null;
	protected int type = NONE_TYPE;
	protected long serialId = 1;
	protected String error = null;
	
	
	public boolean isChanged(){
		return type != NONE_TYPE && type != NOT_CHANGE_TYPE;
	}
	public boolean isError(){
		return type == FAIL_TYPE;
	}
	public boolean shouldStop(){
		return type == FAIL_TYPE || type == CHANGE_TYPE;
	}
	
	
	
	public SyncLogsFileMeta getFileMeta() {
		return fileMeta;
	}

	public void setFileMeta(SyncLogsFileMeta fileMeta) {
		this.fileMeta = fileMeta;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getSerialId() {
		return serialId;
	}
	public void setSerialId(long serialId) {
		this.serialId = serialId;
	}


	public String getError() {
		return error;
	}


	public void setError(String error) {
		this.error = error;
	}
	
	
}
