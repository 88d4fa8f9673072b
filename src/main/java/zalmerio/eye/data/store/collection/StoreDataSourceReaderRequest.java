/*
 * Serializable read parameters: byte and packet counts to read, starting at -1, the number of
 * packet wrappers to build, starting at 1, and a forced-dispose flag, starting at false. Nothing
 * here checks their values.
 */
package zalmerio.eye.data.store.collection;

import java.io.Serializable;

public class StoreDataSourceReaderRequest implements Serializable{

	private static final long serialVersionUID = -3318413666564206382L;
	
	protected long bytesToRead = -1;

	protected long packetsToRead = -1;

	protected int packetsWrappersToCreate = 1;
	
	protected boolean forceDispose = false;
	
	public long getBytesToRead() {
		return bytesToRead;
	}

	public void setBytesToRead(long bytesToRead) {
		this.bytesToRead = bytesToRead;
	}

	public long getPacketsToRead() {
		return packetsToRead;
	}

	public void setPacketsToRead(long packetsToRead) {
		this.packetsToRead = packetsToRead;
	}

	public int getPacketsWrappersToCreate() {
		return packetsWrappersToCreate;
	}

	public void setPacketsWrappersToCreate(int packetsWrappersToCreate) {
		this.packetsWrappersToCreate = packetsWrappersToCreate;
	}

	public boolean isForceDispose() {
		return forceDispose;
	}

	public void setForceDispose(boolean forceDispose) {
		this.forceDispose = forceDispose;
	}

	
	
}
