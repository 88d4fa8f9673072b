package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * A security plug-in part that validates logins: directly (validate), or in steps through the
 * browser (login, then callback).
 */
public interface XPLGValidator extends PluginSubpart {

	public XPLGValidationResponse validate(XPLGValidationRequest request);

	public XPLGValidationResponse login(XPLGValidationRequest request) throws Exception;

	public XPLGValidationResponse callback(XPLGValidationRequest request) throws Exception;
}
