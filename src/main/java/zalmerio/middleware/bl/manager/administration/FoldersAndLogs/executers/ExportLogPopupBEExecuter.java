/*
 * Decides whether exporting a log needs a size warning. It resolves the log id and reads the log's
 * stored size. Below the configured threshold it returns null; otherwise it returns a CONFIRM
 * popup with the log's name and size. A null or empty id, an unknown log, or a missing browser
 * manager each throw MiddlewareException.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.dictionary.ZalmeRioDictionary;
import zalmerio.middleware.bl.commons.popup.pojo.PopupModel;
import zalmerio.middleware.bl.commons.popup.pojo.PopupType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class ExportLogPopupBEExecuter extends BEExecuter {
	
	private static final String MESSAGE_KEY = "manager.popup.export.log";
	
	private String logId;

	@Override
	protected Object executeProcess() throws Exception {
		PopupModel popup = new PopupModel();
		popup.setPopupType(PopupType.CONFIRM);
		// Threshold in megabytes from the property log.export.min.message.size.mb, defaulting to
		// 100.
		int minSizeForMsg = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("log.export.min.message.size.mb", 100);
		if(logId != null && !logId.isEmpty())
		{
			// logId is replaced by its core form, so the lookups and error messages below all use
			// the core id.
			logId = FoldersAndLogsHelper.getCoreId(logId);
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
			// A missing log is reported here and again on the browser manager.
			if(logInfo == null) {
				throw new MiddlewareException("log not found (id: + " + logId + ")");
			}
			long dataSize = logInfo.getSizeInStore();
			
			// The 1024L factor keeps the product in long. With the default of 100 the cutoff is
			// 104,857,600 bytes, so a 50 MB log returns null.
			if(dataSize < 1024L*1024*minSizeForMsg)
			{
				return null;
			}
			// The number and unit both come from the same byte count and go into the phrase
			// together, after the log name.
			long size = ZalmerioUtil.convertSizeToUnit(dataSize);
			String unit = ZalmerioUtil.getSizeUnit(dataSize);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
			
			if(lbm != null) {
				String logName = lbm.getName();
				ZalmeRioDictionary zalmeRioDictionary = userData.getLocalizationService().getZalmeRioDictionary();
				popup.setMessage(zalmeRioDictionary.getDictionaryPhrase(MESSAGE_KEY,logName, size, unit));
				return popup;
			} else {
				throw new MiddlewareException("log not found (id: + " + logId + ")");
			}
			
		}
		else
		{
			throw new MiddlewareException("Must select log before export. log id can not be empty");
		}
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	

}
