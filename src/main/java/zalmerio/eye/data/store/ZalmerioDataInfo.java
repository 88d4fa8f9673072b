/*
 * Abstract serializable, cloneable base for writer state. Subclasses supply id generation, saving,
 * loading and deleting of extra commit data, and a descriptor. They also hook serialization
 * through preWriteSerializable before writing and postReadSerializable(prevData) after reading.
 * The base adds a clone that logs and returns null on failure, and a transient lastUpdated
 * timestamp with getter and setter.
 */
package zalmerio.eye.data.store;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.file.ExtraDataSaveResponse;

public abstract class ZalmerioDataInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -7000323577760724493L;
	public static final String ZALMERIO_DATA_WRITER_INFO_FILE_NAME = "writerInfo.ser";	
	
	protected static final Logger log = Logger.getLogger(ZalmerioDataInfo.class);
	
	/**
	 * New instances start at -1, but after deserialization this reads 0: transient fields get
	 * their default value, and this initializer is not rerun for a Serializable class.
	 */
	protected transient long lastUpdated = -1;
	public abstract long getNextId();
	public abstract ExtraDataSaveResponse  saveExtraData(DataCommitExtraDataInfo dataCommitExtraDataInfo);
	public abstract boolean loadExtraData(
			DataCommitExtraDataInfo dataCommitExtraDataInfo);
	public abstract boolean deleteExtraData(
			DataCommitExtraDataInfo dataCommitExtraDataInfo);
	public abstract void preWriteSerializable();
	public abstract void postReadSerializable(HashMap prevData);
	public abstract ZalmerioDataInfoDescriptor getDescriptor();
	
	
	@Override
	public Object clone() {
		ZalmerioDataInfo result = null;
		try {
			// Object.clone makes a shallow copy, so object-valued subclass fields are shared
			// between original and copy; lastUpdated is copied as well.
			result = (ZalmerioDataInfo) super.clone();
		} catch (Exception e) {
			log.error("Failed to clone ZalmerioDataWriterInfo", e);
		}
		// Callers get null if cloning threw, after the error is logged.
		return result;
	}
	/**
	 * @return the lastUpdated
	 */
	public long getLastUpdated() {
		return lastUpdated;
	}
	/**
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

}
