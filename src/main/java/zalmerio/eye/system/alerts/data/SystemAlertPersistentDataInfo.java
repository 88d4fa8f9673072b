/*
 * Holds one system alert's attributes as a persistent data record and turns them into a
 * SystemAlertBlockHeader for the data store. The only constructor sets every field except subject,
 * which stays null unless setSubject is called. createBlockHeader reads the fields when it is
 * called, so setter changes reach a header only if they are made before that call. The other
 * methods are plain accessors with no validation.
 */
package zalmerio.eye.system.alerts.data;

import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;

public class SystemAlertPersistentDataInfo  extends PersistentDataInfo
{
	private static final long serialVersionUID = -8588034203220449531L;
	
	/**
	 * The -1 and true defaults on these fields never survive construction, because the only
	 * constructor assigns every field except subject from its arguments.
	 */
	protected boolean positive = false;
	
	protected long createdTimestamp = -1;
	
	protected byte sent;
	
	protected long sentTimestamp = -1;
	
	protected int type = -1;
	
	protected String key;
	
	protected String alertsPolicyId;
	
	/**
	 * Kept apart from alertsPolicyId; nothing here derives one from the other, so the two can
	 * disagree unless callers set both.
	 */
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
	
	/**
	 * This and the two timestamp fields are passed to the header as given; this class does no
	 * counting or min/max tracking itself.
	 */
	protected int count = 0;
	
    protected long minTimestamp = -1;
	
    protected long maxTimestamp = -1;
    
	/**
	 * Many neighbouring parameters share a type, such as the four booleans sendAlert to
	 * sendToAdmin and the long minTimestamp then maxTimestamp, so swapped arguments still compile
	 * and silently land in the wrong fields.
	 */
	public SystemAlertPersistentDataInfo
	(
		boolean positive, long createdTimestamp,
		byte sent, long sentTimestamp,
		int type, String key,
		String alertsPolicyId, int alertsPolicyIdInt, 
		String alertsTemplateId,
		int level, String source,
		String message, String machineNameUid,
		boolean sendAlert,  boolean writeToLog, 
		boolean sendEmail, boolean sendToAdmin,
		int count, long minTimestamp, long maxTimestamp
	)
	{
		this.positive = positive;
		this.createdTimestamp = createdTimestamp;
		this.sent = sent;
		this.sentTimestamp = sentTimestamp;
		this.type = type;
		this.key = key;
		this.alertsPolicyId = alertsPolicyId;
		this.alertsPolicyIdInt = alertsPolicyIdInt;
		this.alertsTemplateId = alertsTemplateId;
		this.level = level;
		this.source = source;
		this.message = message;
		this.machineNameUid = machineNameUid;
		this.sendAlert = sendAlert;
		this.writeToLog = writeToLog;
		this.sendEmail = sendEmail;
		this.sendToAdmin = sendToAdmin;
		this.count = count;
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
	}
	
	/**
	 * Builds a new header for blockId on each call and uses the inherited lastReadTime as its
	 * last-modified time. sent, sentTimestamp and type are not copied, so a header on its own does
	 * not carry them.
	 */
	@Override
	public BlockHeader createBlockHeader(long blockId) 
	{
		SystemAlertBlockHeader header = new SystemAlertBlockHeader(blockId);
		header.setLastModified(lastReadTime);
		header.setPositive(positive);
		header.setCreatedTimestamp(createdTimestamp);
		header.setKey(key);
		header.setAlertsPolicyId(alertsPolicyId);
		header.setAlertsPolicyIdInt(alertsPolicyIdInt);
		header.setAlertsTemplateId(alertsTemplateId);
		header.setLevel(level);
		header.setSource(source);
		header.setMessage(message);
		header.setSubject(subject);
		header.setMachineNameUid(machineNameUid);
		header.setSendAlert(sendAlert);
		header.setWriteToLog(writeToLog);
		header.setSendEmail(sendEmail);
		header.setSendToAdmin(sendToAdmin);
		header.setCount(count);
		header.setMinTimestamp(minTimestamp);
		header.setMaxTimestamp(maxTimestamp);
		return header;
	}

	public boolean isPositive() 
	{
		return positive;
	}

	public void setPositive(boolean positive) 
	{
		this.positive = positive;
	}

	public long getCreatedTimestamp() 
	{
		return createdTimestamp;
	}

	public void setCreatedTimestamp(long createdTimestamp) 
	{
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Stored as a raw byte; nothing in this class gives its values a meaning or limits them.
	 */
	public byte getSent() 
	{
		return sent;
	}

	public void setSent(byte sent) 
	{
		this.sent = sent;
	}

	public long getSentTimestamp() 
	{
		return sentTimestamp;
	}

	public void setSentTimestamp(long sentTimestamp) 
	{
		this.sentTimestamp = sentTimestamp;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}

	public String getKey() 
	{
		return key;
	}

	public void setKey(String key) 
	{
		this.key = key;
	}

	public String getAlertsPolicyId() 
	{
		return alertsPolicyId;
	}

	public void setAlertsPolicyId(String alertsPolicyId) 
	{
		this.alertsPolicyId = alertsPolicyId;
	}

	public int getAlertsPolicyIdInt() 
	{
		return alertsPolicyIdInt;
	}

	public void setAlertsPolicyIdInt(int alertsPolicyIdInt) 
	{
		this.alertsPolicyIdInt = alertsPolicyIdInt;
	}

	public String getAlertsTemplateId() 
	{
		return alertsTemplateId;
	}

	public void setAlertsTemplateId(String alertsTemplateId) 
	{
		this.alertsTemplateId = alertsTemplateId;
	}

	public int getLevel() 
	{
		return level;
	}

	public void setLevel(int level) 
	{
		this.level = level;
	}

	public String getSource() 
	{
		return source;
	}

	public void setSource(String source) 
	{
		this.source = source;
	}

	public String getMessage() 
	{
		return message;
	}

	public void setMessage(String message) 
	{
		this.message = message;
	}

	public String getSubject() 
	{
		return subject;
	}

	/**
	 * setSubject is the only way to fill subject, and createBlockHeader copies it to the header
	 * even when it is null.
	 */
	public void setSubject(String subject) 
	{
		this.subject = subject;
	}

	public String getMachineNameUid() 
	{
		return machineNameUid;
	}

	public void setMachineNameUid(String machineNameUid) 
	{
		this.machineNameUid = machineNameUid;
	}

	public boolean isSendAlert() 
	{
		return sendAlert;
	}

	public void setSendAlert(boolean sendAlert) 
	{
		this.sendAlert = sendAlert;
	}

	public boolean isWriteToLog() 
	{
		return writeToLog;
	}

	public void setWriteToLog(boolean writeToLog) 
	{
		this.writeToLog = writeToLog;
	}

	public boolean isSendEmail() 
	{
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) 
	{
		this.sendEmail = sendEmail;
	}

	public boolean isSendToAdmin() 
	{
		return sendToAdmin;
	}

	public void setSendToAdmin(boolean sendToAdmin) 
	{
		this.sendToAdmin = sendToAdmin;
	}

	public int getCount() 
	{
		return count;
	}

	/**
	 * Like the other setters, this accepts any value, including negative ones.
	 */
	public void setCount(int count) 
	{
		this.count = count;
	}

	public long getMinTimestamp() 
	{
		return minTimestamp;
	}

	public void setMinTimestamp(long minTimestamp) 
	{
		this.minTimestamp = minTimestamp;
	}

	public long getMaxTimestamp() 
	{
		return maxTimestamp;
	}

	public void setMaxTimestamp(long maxTimestamp) 
	{
		this.maxTimestamp = maxTimestamp;
	}
}
