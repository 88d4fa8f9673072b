package com.zalmerio.plugins.common.interfaces;

/**
 * What a plug-in is used for in a request or a configuration: the form it shows, the module that
 * sends to it, or the reason it is initialized.
 */
public enum ZalmeRioModuleType {
	ACCOUNT,
	DATASOURCE,
	DATA_FLOW_COMPONENT,
	FORWARDER,
	INITIALIZE_ONLY,
	MONITOR_ALERT,
	SHARE_SEARCH,
	SYSTEM_ALERT,
	VALIDATOR,
	VERIFICATION
}
