/*
 * Log data files info whose store files info is a LogStoreFilesInfo, created in the
 * initStoreFilesInfo override.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class LogFileDataInfo extends ZalmerioFilesInfo {

	private static final long serialVersionUID = 7892587080065052897L;

	protected DataExpressionsPersistency dataExpressionsPersistency;

	protected long lastRecordDate;

	@Override
	protected void initStoreFilesInfo() {
		storeFilesInfo = new LogStoreFilesInfo();
	}

}
