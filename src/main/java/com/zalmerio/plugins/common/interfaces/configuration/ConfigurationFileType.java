package com.zalmerio.plugins.common.interfaces.configuration;

/**
 * The format of a plug-in configuration.
 */
public enum ConfigurationFileType {
	JSON,
	XML,
	PROPERTIES
}
