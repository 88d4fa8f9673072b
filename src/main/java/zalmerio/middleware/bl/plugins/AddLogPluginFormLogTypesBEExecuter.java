/*
 * Extends the add-log flow so that plugin log sources answer with the log types the plugin account
 * can reach. init must run first. It initialises the base class, then creates a
 * GetAllAccessibleServicesBEExecutor for the account id given to the constructor, initialises it
 * and gives it a multitable view. executeProcess hands off to that executor only when the model's
 * builder is a plugin log source builder and its plugin key resolves to a default configuration
 * file path. In every other case it returns null. Nothing is audited.
 */
package zalmerio.middleware.bl.plugins;

import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.addata.executers.AddLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;

public class AddLogPluginFormLogTypesBEExecuter extends AddLogDataBEExecuter
{
	/**
	 * Stays null until init runs; executeProcess checks for this before using it.
	 */
	protected GetAllAccessibleServicesBEExecutor executer = null;
	/**
	 * Only held here and exposed through its accessors; executeProcess does not read it.
	 */
	private String logTypesPath = "log-types.json";
	private String accountId;

	public AddLogPluginFormLogTypesBEExecuter(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		executer= new GetAllAccessibleServicesBEExecutor(accountId);
		executer.init(request);
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(ViewType.Multitable.toString(), new ViewRepresentationInitRequest("PluginServiceColumns")));
	}

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		if (logModel==null) {
			return null;
		}
		SimpleLogBrowserBuilder builder = logModel.getBuilder();
		if (executer == null) {
			return null;
		}
		if (builder instanceof PluginLogSourceBrowserBuilder) {
			PluginLogSourceBrowserBuilder pluginBuilder=(PluginLogSourceBrowserBuilder) builder;
			PluginKey pluginKey = pluginBuilder.getPluginKey();
			if (pluginKey != null) {
				// The path value is not used beyond the null check; its presence alone decides
				// whether the log types are fetched.
				String path = PluginManager.getInstance().getDefaultConfFilePath(pluginKey);
				if (path!= null ) {
					return executer.execute();
				}
			}
		}
		return null;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	public String getLogTypesPath() {
		return logTypesPath;
	}

	public void setLogTypesPath(String logTypesPath) {
		this.logTypesPath = logTypesPath;
	}
}
