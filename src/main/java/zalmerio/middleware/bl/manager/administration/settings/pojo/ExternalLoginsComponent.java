/*
 * Holds a list of external login options plus one separate single-sign-on entry as a plain bean.
 * The default constructor starts with an empty mutable list and a null sso, while the two-argument
 * constructor stores the given list reference as is.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.plugin.security.auth.PluginSecurityAuthLoginInfo;

public class ExternalLoginsComponent {
	
	protected List<PluginSecurityAuthLoginInfo> externalLogins = new ArrayList<PluginSecurityAuthLoginInfo>();
	/**
	 * Stays null unless it is set through the two-argument constructor or setSso.
	 */
	protected PluginSecurityAuthLoginInfo sso;

	public ExternalLoginsComponent() {
	}
	
	public ExternalLoginsComponent(List<PluginSecurityAuthLoginInfo> externalLogins,
			PluginSecurityAuthLoginInfo sso) {
		super();
		this.externalLogins = externalLogins;
		this.sso = sso;
	}

	public List<PluginSecurityAuthLoginInfo> getExternalLogins() {
		return externalLogins;
	}

	public void setExternalLogins(List<PluginSecurityAuthLoginInfo> externalLogins) {
		this.externalLogins = externalLogins;
	}

	public PluginSecurityAuthLoginInfo getSso() {
		return sso;
	}

	public void setSso(PluginSecurityAuthLoginInfo sso) {
		this.sso = sso;
	}

}
