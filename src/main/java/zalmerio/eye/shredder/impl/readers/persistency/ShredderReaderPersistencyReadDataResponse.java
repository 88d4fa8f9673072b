/*
 * Holds the object that readDataSingle deserialized; a failed read or a missing file gives the
 * caller null instead of this response.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

import java.io.Serializable;

/**
 * Response object containing read data, see {@link ShredderReaderPersistency}
 */
public class ShredderReaderPersistencyReadDataResponse {

	/**
	 * Null when built with the no-argument constructor.
	 */
	protected Serializable dataSer = null;
	
	public ShredderReaderPersistencyReadDataResponse() {
		
	}
	
	public ShredderReaderPersistencyReadDataResponse(Serializable dataSer) {
		this.dataSer = dataSer;
	}

	public Serializable getDataSer() {
		return dataSer;
	}

	public void setDataSer(Serializable dataSer) {
		this.dataSer = dataSer;
	}
	
}
