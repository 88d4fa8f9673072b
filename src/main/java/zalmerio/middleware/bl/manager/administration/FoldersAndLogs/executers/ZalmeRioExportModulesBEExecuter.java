/*
 * Runs the export of the selected modules by passing the multi-selection and the user context to
 * FoldersAndLogsHelper and returning whatever it produces. The selection is passed on as set, with
 * no emptiness check in this class.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class ZalmeRioExportModulesBEExecuter extends BEExecuter{
	
	private ModelMultiSelection modelMultiSelection;
	private FoldersAndLogsHelper helper  = new FoldersAndLogsHelper();
	
	@Override
	protected Object executeProcess() throws Exception {
		
		return helper.exportZalmeRio(modelMultiSelection, getUserContext());
	}


	public ModelMultiSelection getModelMultiSelection() {
		return modelMultiSelection;
	}


	public void setModelMultiSelection(ModelMultiSelection modelMultiSelection) {
		this.modelMultiSelection = modelMultiSelection;
	}

}
