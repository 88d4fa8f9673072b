/*
 * Request to the system alert file handler that carries a block id and a sent time, with
 * ACTION_SEND as its action code.
 */
package zalmerio.eye.system.alerts.data;

import zalmerio.eye.data.store.file.FileHandlerRequest;

public class SystemAlertFileHandlerRequest extends FileHandlerRequest 
{
	public static final int ACTION_SEND = 5;
	
	/**
	 * Both fields are -1 until set.
	 */
	protected long blockId = -1;
	protected long sentTimestamp = -1;
	
	public SystemAlertFileHandlerRequest()
	{
		super();
	}

	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public long getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(long sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}

}
