/*
 * Carries the object that saveData serializes and appends; if dataSer is null, saveData returns
 * null without touching the working file.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

import java.io.Serializable;

/**
 * Request object to save data for {@link ShredderReaderPersistency}
 */
public class ShredderReaderPersistencySaveDataRequest {

	/**
	 * Must be Serializable, since convertToBytes writes it with ObjectOutputStream.
	 */
	protected Serializable dataSer = null;
	
	public ShredderReaderPersistencySaveDataRequest() {
		
	}
	
	public ShredderReaderPersistencySaveDataRequest(Serializable dataSer) {
		this.dataSer = dataSer;
	}

	public Serializable getDataSer() {
		return dataSer;
	}

	public void setDataSer(Serializable dataSer) {
		this.dataSer = dataSer;
	}
	
}
