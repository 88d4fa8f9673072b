/*
 * Applies incoming update params to the model's builder, rebuilds the builder, and syncs the
 * model's params back from it; the model's params are the result. init takes the source type from
 * the update params when the request gave none. For plugin sources, init also merges the account's
 * stored user data into the plugin user data sent from the UI, and any missing piece ends that
 * step with a logged error rather than a failure. On the first update of a log being added rather
 * than edited, builder values are auto-filled and a default wizard pattern may be applied. Builder
 * failures are rethrown as MiddlewareException.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.addata.executers.pattern.AddLogPatternHandler;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.ConnectionDataParams;
import zalmerio.middleware.bl.manager.addata.logparams.plugin.PluginAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.plugin.PluginLogParams;

public class UpdateLogDataBEExecuter extends AddLogDataBEExecuter {

	/**
	 * While null, executeProcess leaves the builder untouched and just returns the model's params.
	 */
	protected AddLogParams updateParams = null;
	
	protected boolean resetPatternEvents = false;
	
	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		if (updateParams != null) {
			// A source type already given on the request wins; the update params' type is only a
			// fallback.
			String type = getSourceType();
			if (StringUtil.isEmpty(type)) {
				setSourceType(updateParams.getLogSourceType());
			}
			
			if ("plugin".equals(getSourceType())) {
				ConnectionDataParams connectionLogParams = updateParams
						.getConnectionLogParams();
				if (connectionLogParams == null) {
					log.error("update-log, no connection details were supplied");
					return;
				}

				String accountId = connectionLogParams.getAccountId();
				if (accountId == null) {
					log.error("update-log, no account was supplied");
					return;
				}

				JSONObject userData = AddressBook.getInstance().getPluginUserDataByAccountId(accountId);
				if (userData == null) {
					log.error("update-log, no userData for account "
							+ accountId + " was supplied");
					return;
				}

				if (updateParams instanceof PluginAddLogParams) {
					PluginLogParams pluginParams = ((PluginAddLogParams)updateParams).getPluginParams();
					if (pluginParams == null) {
						return;
					}
					
					Map<String, Object> userDataFromUI = pluginParams.getUserData();
					if (userDataFromUI != null) {
						// putAll lets stored account values replace UI values under the same key;
						// a null UI map receives nothing.
						userDataFromUI.putAll(userData);
					}
				}
			}
		}
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Update log pattern, logId = "  +getLogId(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
	}

	/**
	 * Returns true only when the default pattern was applied. A permission failure throws, while a
	 * pattern error is logged and yields false. A non-empty system id, log params and a wizard
	 * with a non-empty default pattern are all required.
	 */
	protected boolean addDefaultWizardPattern(AddLogModel logModel) throws Exception {
		SimpleLogBrowserBuilder builder = logModel.getBuilder();
		if (builder == null) {
			return false;
		}
		String validateMsg = validatePermissions(logModel);
		// An empty string means the user is permitted; any other text is used as the error
		// message.
		if (validateMsg.length() > 0) {
			throw new MiddlewareException(validateMsg);
		}
		if (logModel.getSystemId() != null && logModel.getSystemId().length() > 0 && logModel.getLogParams() != null) {
			if (logModel.getLogParams().getSystemParams() != null) {
				logModel.getLogParams().getSystemParams().setOpenWindows(true); //not to fire the selected event yet
			}
			if (logModel.getLogParams().getPatternWizardLog() != null) {
				String defaultPattern = logModel.getLogParams().getPatternWizardLog().getDefaultZalmeRioPattern();
				if (defaultPattern != null && defaultPattern.length() > 0) {
					try {										
						builder.setRecordPattern(defaultPattern);
						builder.updateBuilder();
						if (logModel != null && logModel.getBuilder() != null) {
							logModel.getBuilder().setRecordPattern(defaultPattern);
							AddLogPatternHandler handler = new AddLogPatternHandler();
							// The pattern is set on the builder before the log types are updated
							// from the wizard.
							handler.updateLogTypes(logModel, logModel.getLogParams().getPatternWizardLog());
							logModel.setPatternChanged(true);
							if (logModel.getLogParams().getSystemParams() != null) {
								logModel.getLogParams().getSystemParams().setOpenWindows(false); //done wizard pattern event, can fire selected events
							}
							return true;// need to display the params
						}
					} catch (Exception e) {
						log.error("Failed to init pattern from update log " + defaultPattern, e);
					}				
				}
			}
		}
		return false;
	}
	
	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		if (logModel.getBuilder() != null && updateParams != null) {
			updateParams.updateBuilder(logModel.getBuilder());			
			if (logModel.getLogParams() == null) {
				// With no params yet, they are created from the builder; otherwise the existing
				// params are refreshed from it.
				logModel.setLogParams(createLogParams(getSourceType(), getSourceKey(), logModel.getBuilder()));
			} else {
				logModel.getLogParams().updateFromBuilder(logModel.getBuilder());
			}
			
			// Captured before the flag is cleared, so the second sync below still knows that this
			// was the first pass.
			boolean isFirstUpdate = logModel.isFirstUpdate();
			
			if (isFirstUpdate) {
				if (!logModel.isEditView()) { //add log
					logModel.getBuilder().autoUpdateValues();
					addDefaultWizardPattern(logModel);
				}
				logModel.setFirstUpdate(false);
			}		
				
			
			try {
				// The data source is reset before the rebuild, so updateBuilder starts from a
				// reset source.
				logModel.getBuilder().resetLogDataSource();
				logModel.getBuilder().updateBuilder();
			} catch (ZalmerioBuilderException e) {
				log.error("Failed to update log information", e);
				// Errors that carry an error type keep their own message; all others get a generic
				// one.
				if (e.hasErrorType()) {
					throw new MiddlewareException(e.getMessage(), e);
				}
				throw new MiddlewareException("Unable to update log information", e);
			} catch (Exception e) {
				log.error("Failed to update log information", e);
				throw new MiddlewareException("Unable to update log information", e);
			}
			if (isFirstUpdate) {
				// A second sync is needed on the first pass because auto-filled values and the
				// default pattern changed the builder after the earlier sync.
				logModel.getLogParams().updateFromBuilder(logModel.getBuilder());		
			}
			logModel.getLogParams().verifyBuilder(logModel.getBuilder());
			
			// The string builder is cleared when resetPatternEvents forces it or when the pattern
			// view is not shown.
			if (resetPatternEvents || !logModel.isShowPatternView()) {
				//clean for the next builder update
				logModel.resetStringBuilder();
			}
		}
		
		return logModel.getLogParams();
	}

	public AddLogParams getUpdateParams() {
		return updateParams;
	}

	public void setUpdateParams(AddLogParams updateParams) {
		this.updateParams = updateParams;
	}

	public boolean isResetPatternEvents() {
		return resetPatternEvents;
	}

	public void setResetPatternEvents(boolean resetPatternEvents) {
		this.resetPatternEvents = resetPatternEvents;
	}
}
