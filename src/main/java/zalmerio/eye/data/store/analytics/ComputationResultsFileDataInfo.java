/*
 * Files-info holder whose only change is to plug in ComputationResultsStoreFilesInfo as its
 * store-files info.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class ComputationResultsFileDataInfo extends ZalmerioFilesInfo {
	private static final long serialVersionUID = -8688114328727661691L;
	
	@Override
	protected void initStoreFilesInfo(){
		storeFilesInfo = new ComputationResultsStoreFilesInfo();
	}
}
