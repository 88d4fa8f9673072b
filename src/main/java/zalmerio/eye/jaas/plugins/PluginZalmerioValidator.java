/*
 * Adapts a plugin XPLGValidator to the product's validator base class. validate wraps the JAAS
 * callback handler in a validation request and passes it to the plugin. It copies the response's
 * principal name, the user display name and the group names into the inherited username,
 * displayName and associatedGroups fields. A VALID state also sets isValidate. The key and the
 * plugin validator come from a constructor or the setters.
 */
package zalmerio.eye.jaas.plugins;

import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGPrincipal;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGUserContext;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGUserInfo;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidator;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.plugin.PluginKey;

public class PluginZalmerioValidator extends AbstractZalmerioValidator {

	protected PluginKey pluginKey;

	protected XPLGValidator validator = null;

	public PluginZalmerioValidator() {
		super();
	}

	public PluginZalmerioValidator(PluginKey pluginKey, XPLGValidator validator) {
		super();
		this.pluginKey = pluginKey;
		this.validator = validator;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public XPLGValidator getValidator() {
		return validator;
	}

	public void setValidator(XPLGValidator validator) {
		this.validator = validator;
	}

	/**
	 * Returns false when no plugin validator is set or the plugin gives no response. The identity
	 * fields are filled before the state is checked, so a non-VALID response can still change
	 * them.
	 */
	public boolean validate(CallbackHandler callbackHandler) {
		if (validator == null)
			return false;
		XPLGValidationRequest request = new XPLGValidationRequest();
		request.setCallbackHandler(callbackHandler);

		// A null response means the login fails.
		XPLGValidationResponse res = validator.validate(request);
		if (res == null)
			return false;

		if (res.getPrincipal() != null)
			username = res.getPrincipal().getName();

		XPLGUserInfo userInfo = res.getUserInfo();

		if (userInfo != null) {
			// username is not cleared at the start, so a value left from before this call also
			// blocks the fallback to the user-info name.
			if (username == null)
				username = userInfo.getName();
			displayName = userInfo.getDisplayName();
		}

		XPLGUserContext userContext = res.getUserContext();

		if (userContext != null) {
			Set<XPLGPrincipal> groups = userContext.getGroups();
			// A null group set leaves associatedGroups untouched. Three principals with one null
			// name yield a two-element array.
			if (groups != null) {
				List<String> groupsList = new ArrayList<String>();
				for (XPLGPrincipal group : groups) {
					String name = group.getName();
					if (name != null)
						groupsList.add(name);
				}
				associatedGroups = groupsList.toArray(new String[groupsList.size()]);
			}

		}
		// Only the VALID state counts as success. Any other state returns false without setting
		// isValidate.
		if (res != null && res.getState() == XPLGValidatorState.VALID) {
			isValidate = true;
			return true;
		}

		return false;
	}

}
