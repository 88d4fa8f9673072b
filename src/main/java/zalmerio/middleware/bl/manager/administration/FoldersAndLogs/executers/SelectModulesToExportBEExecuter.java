/*
 * Decides whether exporting the selected modules needs a size confirmation first. It rejects an
 * empty selection and sums the selection's size through the helper. It then compares that total
 * with a configured threshold: below it the result is null, and at or above it the result is a
 * confirm popup. The popup's localized message carries the size in a readable unit.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.dictionary.ZalmeRioDictionary;
import zalmerio.middleware.bl.commons.popup.pojo.PopupModel;
import zalmerio.middleware.bl.commons.popup.pojo.PopupType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class SelectModulesToExportBEExecuter extends BEExecuter {
	
	private static final String MESSAGE_KEY = "manager.popup.export.logs.and.folders";
	private ModelMultiSelection modelMultiSelection;
	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();

	@Override
	protected Object executeProcess() throws Exception {
		if ((modelMultiSelection == null) || (modelMultiSelection.getIds() == null)
				|| (modelMultiSelection.getIds().length == 0)) {
			// A null selection, a null id array and a zero-length id array all end here.
			throw new MiddlewareException("Can not export. folders or logs must be selected");
		}
		PopupModel popupModel = new PopupModel();
		long logsSize = helper.calculateModulesSize(modelMultiSelection.getIds());
		// With the default of 500 the threshold is 500 × 1048576 = 524,288,000 bytes; the long
		// literal in the comparison keeps the product from overflowing int for large settings.
		int minSizeForMessage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.export.min.message.size.mb", 500);
		// the configured minimum is in megabytes
		if (logsSize < (minSizeForMessage * 1048576L)) {
			// Null tells the caller no confirmation is needed for this size.
			return null;
		}
		popupModel.setPopupType(PopupType.CONFIRM);
		ZalmeRioDictionary zalmeRioDictionary = userData.getLocalizationService().getZalmeRioDictionary();
		// Size and unit are derived separately from the same byte count and passed as the two
		// message arguments.
		long size = ZalmerioUtil.convertSizeToUnit(logsSize);
		String sizeUnit = ZalmerioUtil.getSizeUnit(logsSize);
		String msg = zalmeRioDictionary.getDictionaryPhrase(MESSAGE_KEY, size, sizeUnit);
		popupModel.setMessage(msg);
		return popupModel;
	}

	public ModelMultiSelection getModelMultiSelection() {
		return modelMultiSelection;
	}

	public void setModelMultiSelection(ModelMultiSelection modelMultiSelection) {
		this.modelMultiSelection = modelMultiSelection;
	}

}
