/*
 * Index entry for one stored system alert block. It extends the base BlockInfo with the alert
 * type, need-to-send and sent flags, the sent time and the policy number, which
 * SystemAlertBlockFilter compares against its criteria. writeToBuffer and readFromBuffer put these
 * fields after the base fields in one fixed order. getSentOffset gives the position of the sent
 * byte inside a version 1 entry.
 */
package zalmerio.eye.system.alerts.data;

import java.nio.ByteBuffer;

import zalmerio.eye.data.store.file.BlockInfo;

public class SystemAlertBlockInfo extends BlockInfo 
{
	/**
	 * Byte encodings for the needToSend and sent fields; a field still at -1 was never set.
	 */
	public static final byte NEED_TO_SEND_FALSE = 0;	
	public static final byte NEED_TO_SEND_TRUE = 1;
	
	public static final byte SENT_FALSE = 0;
	public static final byte SENT_TRUE = 1;
	
	protected int type = -1;
	protected byte needToSend = -1;
	protected byte sent = -1;
	protected long sentTimestamp = -1;
	protected int alertsPolicyIdInt = -1;
	
	public static final byte SYSTEM_ALERT_BLOCK_INFO_VERSION_1 = 1;
	public static final byte SYSTEM_ALERT_BLOCK_INFO_CURRENT_VERSION = SYSTEM_ALERT_BLOCK_INFO_VERSION_1;
	/**
	 * These lengths are static but not final, so they can be reassigned at run time, and
	 * getBlockInfoLength returns whatever value they hold.
	 */
	public static int SYSTEM_ALERT_BLOCK_INFO_LENGTH_VERSION_1 = 44;
	public static int SYSTEM_ALERT_BLOCK_INFO_LENGTH_CURRENT_VERSION = SYSTEM_ALERT_BLOCK_INFO_LENGTH_VERSION_1;
	
	public SystemAlertBlockInfo()
	{
		
	}
	
	/**
	 * Only this constructor calls setVersion; the no-arg constructor leaves the version as the
	 * base class sets it.
	 */
	public SystemAlertBlockInfo(long blockId, int totalBlockLength, int blockHeaderLength, int dataSize, int dataCount, byte state)
	{
		super(blockId, totalBlockLength, blockHeaderLength, dataSize, dataCount, state);
		
		this.setVersion(SYSTEM_ALERT_BLOCK_INFO_CURRENT_VERSION);
	}

	public static int getSystemAlertBlockInfoLength(byte version)
	{
		// Any version other than 1 gives -1.
		if(version == SYSTEM_ALERT_BLOCK_INFO_VERSION_1)
		{
			return SYSTEM_ALERT_BLOCK_INFO_LENGTH_VERSION_1;
		}
		return -1;
	}

	@Override
	public int getBlockInfoLength(byte version) 
	{
		return getSystemAlertBlockInfoLength(version);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte getNeedToSend() {
		return needToSend;
	}

	public void setNeedToSend(byte needToSend) {
		this.needToSend = needToSend;
	}

	public byte getSent() {
		return sent;
	}

	public void setSent(byte sent) {
		this.sent = sent;
	}

	public long getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(long sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}

	public int getAlertsPolicyIdInt() {
		return alertsPolicyIdInt;
	}

	public void setAlertsPolicyIdInt(int alertsPolicyIdInt) {
		this.alertsPolicyIdInt = alertsPolicyIdInt;
	}
	
	// WRITE/READ
	
	@Override
	public void writeToBuffer(ByteBuffer buffer) 
	{
		super.writeToBuffer(buffer);
		// Order and widths must match readFromBuffer: int, byte, byte, long, int, 18 bytes after
		// the base fields.
		buffer.putInt(type);
		buffer.put(needToSend);
		buffer.put(sent);
		buffer.putLong(sentTimestamp);
		buffer.putInt(alertsPolicyIdInt);
	}
	
	@Override
	public void readFromBuffer(ByteBuffer buffer) 
	{
		super.readFromBuffer(buffer);
		type = buffer.getInt();
		needToSend = buffer.get();
		sent = buffer.get();
		sentTimestamp = buffer.getLong();
		alertsPolicyIdInt = buffer.getInt();		
	}		
	
	public int getSentOffset()
	{
		// Entries whose version is not 1 give -1.
		if(version == SYSTEM_ALERT_BLOCK_INFO_VERSION_1)
		{
			return this.getSentOffsetInVersion1();
		}
		return -1;
	}
	
	// byte offset of the sent flag within a version 1 block info
	protected int getSentOffsetInVersion1()
	{
		return 31;
	}
}
