/*
 * Extends the base add-log parameters with a remote member selection and an account type, and
 * keeps both in step with a log browser builder in each direction. updateBuilder pushes the
 * selection into the builder. When the selection changed, it then resets the name and default
 * pattern for a single log, or clears the patterns for several. updateFromBuilder reads the
 * selection back. Both directions recompute the account type from the builder's type string, and
 * the multi-log flag, which hides the pattern view, follows the remote params.
 */
package zalmerio.middleware.bl.manager.addata.logparams.remotexpolog;

import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.pojo.enums.RemoteAccountType;

public class RemoteZalmerioAddLogParams extends AddLogParams{
	private static final long serialVersionUID = -2854634687955949078L;
	
	protected RemoteZalmerioLogParams remoteParams;
	protected RemoteAccountType accountType;
	
	@Override
	public void initDefaults() {
		super.initDefaults();
		remoteParams = createRemoteLogParams();
	}
	
	public RemoteZalmerioLogParams createRemoteLogParams() {
		return new RemoteZalmerioLogParams();
	}

	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		super.updateBuilder(builder);
		if(remoteParams != null) {
			// Evaluated before remoteParams writes into the builder, so the comparison sees the
			// builder's previous members rather than the ones just copied in.
			boolean isChanged = remoteParams.isChanged(builder);
			remoteParams.updateBuilder(builder);
			if(isChanged) {
				if(!remoteParams.isMultiLog()) {
					builder.setName(null);
					builder.updateWithDefaultPattern();
				}else {
					builder.clearPatterns();
				}
			}
		}
		updateAccountType(builder);
	}
	
	protected void updateAccountType(SimpleLogBrowserBuilder builder) {
		if(builder instanceof RemoteLogBuilder) {
			RemoteLogBuilder logBuilder = (RemoteLogBuilder)builder;
			String type = builder.getType();
			// Reset first, so a null or unrecognised type leaves the account type null instead of
			// an earlier value. Type matching ignores case, and non-remote builders leave the
			// field untouched.
			accountType = null;
			if(type != null) {
				if(type.equalsIgnoreCase("PROXY_LOG_TYPE")) {
					accountType = RemoteAccountType.Proxy;
				} else if(type.equalsIgnoreCase("REMOTE_LOG_TYPE")) {
					accountType = RemoteAccountType.Agent;
				}
			}
		}
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		super.updateFromBuilder(builder);
		if(remoteParams != null) {
			remoteParams.updateFromBuilder(builder);
		}
		updateAccountType(builder);
		updateMultiLogs(builder);
	}

	public RemoteZalmerioLogParams getRemoteParams() {
		return remoteParams;
	}

	public void setRemoteParams(RemoteZalmerioLogParams remoteParams) {
		this.remoteParams = remoteParams;
	}

	public RemoteAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(RemoteAccountType accountType) {
		this.accountType = accountType;
	}
	
	@Override
	public boolean isShowPatternView() {
		return !isMultiLogs();
	}
	
	@Override
	protected void updateMultiLogs(SimpleLogBrowserBuilder builder) {
		// With no remote params the log counts as a single log, which keeps the pattern view
		// shown.
		if(remoteParams != null) {
			setMultiLogs(remoteParams.isMultiLog());
		} else {
			setMultiLogs(false);
		}
	}
}
