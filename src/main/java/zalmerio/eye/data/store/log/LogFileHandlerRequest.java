/*
 * Carries an LbmPersistencyInfo on a file handler request and passes it to every
 * LogPersistableWriteRequest created from it, so writes made from this request carry the same
 * info.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.file.FileHandlerRequest;

public class LogFileHandlerRequest extends FileHandlerRequest {

	protected LbmPersistencyInfo lbmPersistencyInfo;

	@Override
	public PersistableWriteRequest createWriteRequest() {
		// Each call builds a new write request.
		LogPersistableWriteRequest writeRequest = new LogPersistableWriteRequest();

		writeRequest.setLbmPersistencyInfo(lbmPersistencyInfo);
		
		return writeRequest;
	}
	

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}
}
