/*
 * Describes a system alert block's header and converts it to and from bytes. write serializes a
 * version, the block id and a fixed sequence of alert fields into an ObjectOutputStream over GZIP,
 * and readVersion1 reads the same fields back in the same order. SystemAlertFilePersistencyFactory
 * opens header bytes with a GZIP object stream, so both sides must keep the same compression and
 * the same field order and types. type, sent, sentTimestamp, message, writeToLog and
 * alertsPolicyIdInt are not in the written sequence, so after read they keep their defaults.
 */
package zalmerio.eye.system.alerts.data;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;

public class SystemAlertBlockHeader extends BlockHeader 
{
	private static final long serialVersionUID = 4288704730600472634L;
	
	/**
	 * read compares the version taken from the stream with this constant, and only version 1 is
	 * decoded.
	 */
	public static final byte SYSTEM_ALERT_BLOCK_HEADER_VERSION_1 = 1;
	public static final byte SYSTEM_ALERT_BLOCK_HEADER_CURRENT_VERSION = SYSTEM_ALERT_BLOCK_HEADER_VERSION_1;
	/**
	 * getHeaderLength returns this for version 1 and -1 for any other version.
	 */
	public static final int SYSTEM_ALERT_BLOCK_HEADER_LENGTH_VERSION_1 = 29;

	protected boolean positive = false;
	/**
	 * -1 means no creation time was set; minTimestamp and maxTimestamp below follow the same rule.
	 */
	protected long createdTimestamp = -1;
	protected boolean sent;
	protected long sentTimestamp = -1;
	protected int type;
	protected String key;
	protected String alertsPolicyId;
	protected int alertsPolicyIdInt = -1;
	protected String alertsTemplateId;
	protected int level;
	protected String source;
	protected String message;
	protected String subject;
	protected String machineNameUid;
	protected boolean sendAlert = true;
	protected boolean writeToLog = true;
	protected boolean sendEmail = true;
	protected boolean sendToAdmin = true;
	protected int count = 0;
	protected long minTimestamp = -1;
	protected long maxTimestamp = -1;
	
	public SystemAlertBlockHeader()
	{
		super();
	}
	
	public SystemAlertBlockHeader(long alertId)
	{
		super(alertId);
	}

	@Override
	protected void setCurrentVersion() 
	{
		// Sets the version field to the current version constant, which is version 1.
		this.version = SYSTEM_ALERT_BLOCK_HEADER_CURRENT_VERSION;
	}

	@Override
	public PersistentDataInfo write() throws Exception 
	{
		ObjectOutputStream bytesObjectOut = null;
        // The compressed bytes collect here, and the object stream writes through a
        // GZIPOutputStream on top of it.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try 
        {
        	bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
            writeVersion(bytesObjectOut);
            // Field order and types here must match readVersion1 exactly: long, boolean, long,
            // five UTF strings with an int after the third, UTF, three booleans, int, long, long.
            bytesObjectOut.writeLong(this.blockId);
            bytesObjectOut.writeBoolean(this.positive);
            bytesObjectOut.writeLong(this.createdTimestamp);
            // writeUTF throws NullPointerException on null, so key, policy id, template id, source
            // and machine uid must be set before write; each string is also limited to 65535
            // encoded bytes.
            bytesObjectOut.writeUTF(this.key);
            bytesObjectOut.writeUTF(this.alertsPolicyId);
            bytesObjectOut.writeUTF(this.alertsTemplateId);
            bytesObjectOut.writeInt(this.level);
            bytesObjectOut.writeUTF(this.source);
            // subject alone gets a fallback, so a null subject is stored as "" and comes back from
            // read as "", not null.
            bytesObjectOut.writeUTF(this.subject == null ? "" : this.subject);
            bytesObjectOut.writeUTF(this.machineNameUid);
            bytesObjectOut.writeBoolean(this.sendAlert);
            bytesObjectOut.writeBoolean(this.sendEmail);
            bytesObjectOut.writeBoolean(this.sendToAdmin);
            bytesObjectOut.writeInt(this.count);
            bytesObjectOut.writeLong(this.minTimestamp);
            bytesObjectOut.writeLong(this.maxTimestamp);
        } finally {
            if(bytesObjectOut != null)
            {
            	try {
            		// Closing the object stream also finishes the GZIP stream and writes its
            		// trailer, so bytesOut holds a complete compressed image only after this
            		// close; errors from close are ignored.
            		bytesObjectOut.close();
            	} catch (Exception exc) {
            		
            	}
            }
        }
        byte [] bytes = bytesOut.toByteArray();
        if(bytes != null)
        {
        	return new PersistentDataInfo(bytes);
        }
		return null;
	}

	@Override
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception
	{
		// readVersion takes the version from the stream; for any version other than 1 every alert
		// field stays untouched.
		readVersion(in);
		if(this.version == SYSTEM_ALERT_BLOCK_HEADER_VERSION_1)
		{
			readVersion1(in, request);
		}
	}
	
	@Override
	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception
	{
		this.setBlockId(in.readLong());
		this.setPositive(in.readBoolean());
		this.setCreatedTimestamp(in.readLong());
		// The read time is set to the creation time read just before it.
		this.setReadTime(this.getCreatedTimestamp());
		this.setKey(in.readUTF());
		this.setAlertsPolicyId(in.readUTF());
		this.setAlertsTemplateId(in.readUTF());
		// level sits between alertsTemplateId and source in the stream, matching its position in
		// write.
		this.setLevel(in.readInt());
		this.setSource(in.readUTF());
		this.setSubject(in.readUTF());
		this.setMachineNameUid(in.readUTF());
		this.setSendAlert(in.readBoolean());
		this.setSendEmail(in.readBoolean());
		this.setSendToAdmin(in.readBoolean());
		this.setCount(in.readInt());
		this.setMinTimestamp(in.readLong());
		this.setMaxTimestamp(in.readLong());
	}

	@Override
	public int getHeaderLength(int version) 
	{
		// Any version other than 1 gives -1.
		if(version == SYSTEM_ALERT_BLOCK_HEADER_VERSION_1)
		{
			return SYSTEM_ALERT_BLOCK_HEADER_LENGTH_VERSION_1;
		}
		return -1;
	}

	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public long getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(long sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getAlertsPolicyId() {
		return alertsPolicyId;
	}

	public void setAlertsPolicyId(String value) {
		this.alertsPolicyId = value;
	}
	
	public int getAlertsPolicyIdInt() {
		return alertsPolicyIdInt;
	}

	public void setAlertsPolicyIdInt(int alertsPolicyIdInt) {
		this.alertsPolicyIdInt = alertsPolicyIdInt;
	}

	public String getAlertsTemplateId() {
		return alertsTemplateId;
	}

	public void setAlertsTemplateId(String value) {
		this.alertsTemplateId = value;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		this.subject = value;
	}

	public String getMachineNameUid() {
		return machineNameUid;
	}

	public void setMachineNameUid(String value) {
		this.machineNameUid = value;
	}

	public boolean isSendAlert() {
		return sendAlert;
	}

	public void setSendAlert(boolean value) {
		this.sendAlert = value;
	}

	public boolean isWriteToLog() {
		return writeToLog;
	}

	public void setWriteToLog(boolean value) {
		this.writeToLog = value;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean value) {
		this.sendEmail = value;
	}

	public boolean isSendToAdmin() {
		return sendToAdmin;
	}

	public void setSendToAdmin(boolean value) {
		this.sendToAdmin = value;
	}	

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public long getMinTimestamp() {
		return minTimestamp;
	}

	public void setMinTimestamp(long value) {
		this.minTimestamp = value;
	}

	public long getMaxTimestamp() {
		return maxTimestamp;
	}

	public void setMaxTimestamp(long value) {
		this.maxTimestamp = value;
	}
}
