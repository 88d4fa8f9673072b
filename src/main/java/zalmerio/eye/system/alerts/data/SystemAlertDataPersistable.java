/*
 * Moves one SystemAlert through the file store. write() gzips the alert's extra-data map with Java
 * serialization and returns it, along with the alert's scalar fields, in a
 * SystemAlertPersistentDataInfo. The policy number in that record comes from looking up the
 * alert's policy id in SystemAlertsPoliciesManager at write time. Reading works the other way but
 * restores only the extra-data map, from a version 1 object stream, into extraData rather than
 * into an alert.
 */
package zalmerio.eye.system.alerts.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPolicy;

public class SystemAlertDataPersistable extends FilePersistable
{
	private static final long serialVersionUID = -4410267041839798854L;
	
	/**
	 * Source for write(); read never sets it.
	 */
	protected SystemAlert alert;
	/**
	 * Filled by read with the deserialized map; write() takes its map from the alert instead.
	 */
	protected HashMap<String, Object> extraData;
	
	public static final byte SYSTEM_ALERT_DATA_PERSISTABLE_VERSION_1 = 1;
	public static final byte SYSTEM_ALERT_DATA_PERSISTABLE_CURRENT_VERSION = SYSTEM_ALERT_DATA_PERSISTABLE_VERSION_1;
	/**
	 * Holds the same value as SystemAlertBlockHeader.SYSTEM_ALERT_BLOCK_HEADER_LENGTH_VERSION_1.
	 */
	public static final byte BLOCK_HEADER_LENGTH_VERSION_1 = 29;
	
	public SystemAlertDataPersistable()
	{
		super();
	}
	
	public SystemAlertDataPersistable(SystemAlert alert)
	{
		super();
		this.alert = alert;
	}

	@Override
	protected void setCurrentVersion() 
	{
		this.version = SYSTEM_ALERT_DATA_PERSISTABLE_CURRENT_VERSION;
	}

	public SystemAlert getAlert() 
	{
		return alert;
	}

	public void setAlert(SystemAlert alert) 
	{
		this.alert = alert;
	}

	public HashMap<String, Object> getExtraData() {
		return extraData;
	}

	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}

	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception
	{
		// This overload returns null; the stored record comes from the no-argument write().
		return null;
	}

	@Override
	public PersistentDataInfo write() throws Exception {
		// With no alert, or an alert without extra data, write() returns null and produces no
		// record.
		if(this.alert != null)
		{
			if(this.alert.getExtraData() != null)
			{
				ObjectOutputStream bytesObjectOut = null;
		        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		        byte [] bytes = null;
	        
		        try { 
		        	bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
		        	// Every value in the map must be Serializable, or writeObject throws
		        	// NotSerializableException.
		        	bytesObjectOut.writeObject(this.alert.getExtraData());
		        } finally {
		        	if(bytesObjectOut != null)
	            	{
	            		try {
	            			// The close completes the GZIP trailer, so toByteArray below sees the
	            			// whole compressed map.
	            			bytesObjectOut.close();
	            		} catch (Exception exc) {
	            		
	            		}
	            	}
		        }  
		        bytes = bytesOut.toByteArray();
		        
				// An unknown policy id leaves alertsPolicyIdInt at -1, and a filter with that
				// policy criterion set will not match the record.
				SystemAlertsPolicy policy = SystemAlertsPoliciesManager.getInstance().getSystemAlertsPolicy(this.alert.getAlertsPolicyId());
				int alertsPolicyIdInt = -1;
				if(policy != null)
				{
					alertsPolicyIdInt = policy.getIdInt();
				}
				// The sent boolean becomes the byte 1 or 0, the same values as
				// SystemAlertBlockInfo.SENT_TRUE and SENT_FALSE.
				SystemAlertPersistentDataInfo dataInfo = new SystemAlertPersistentDataInfo(this.alert.isPositive(), this.alert.getCreatedTimestamp(), (this.alert.isSent() ? (byte)1: (byte)0), this.alert.getSentTimestamp() , this.alert.getType(), this.alert.getKey(), this.alert.getAlertsPolicyId(), alertsPolicyIdInt, this.alert.getAlertsTemplateId(), this.alert.getLevel(), this.alert.getSource(), this.alert.getMessage(), this.alert.getMachineNameUid(), this.alert.isSendAlert(), this.alert.isWriteToLog(), this.alert.isSendEmail(), this.alert.isSendToAdmin(), this.alert.getCount(), this.alert.getMinTimestamp(), this.alert.getMaxTimestamp());
				dataInfo.setBytes(bytes);
				// The creation time becomes the last read time, and the alert's min and max
				// timestamps become the data time range.
				dataInfo.setLastReadTime(this.alert.getCreatedTimestamp());
				dataInfo.setDataStartTime(this.alert.getMinTimestamp());
				dataInfo.setDataEndTime(this.alert.getMaxTimestamp());
				dataInfo.setSubject(this.alert.getSubject());
	        	return dataInfo;
			}
        }
		return null;
	}

	@Override
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception 
	{
		// The version comes from the read request, not from the stream; any version other than 1
		// reads nothing.
		int version = request.getVersion();
		if(version == SYSTEM_ALERT_DATA_PERSISTABLE_VERSION_1)
		{
			readVersion1(in, request);
		}
	}
	
	private void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception 
	{
		Object obj = in.readObject();
		// An object that is not a HashMap is ignored and leaves extraData as it was.
		if(obj instanceof HashMap)
    	{
			this.setExtraData((HashMap<String, Object>)obj);
    	}
	}
	
	public void read(DataInputStream in, PersistableReadRequest request) throws Exception
	{
		// This overload always throws, so system alert data can only be read through an
		// ObjectInputStream.
		throw new Exception("SystemAlertDataPersistable cannot read from DataInputStream");
	}

	@Override
	public long getDataSize() 
	{
		return 0;
	}

	@Override
	public void clear() 
	{
		
	}
}
