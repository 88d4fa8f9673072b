package com.zalmerio.plugins.common.interfaces.configuration;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

/**
 * The configuration a plug-in part is initialized with: its content, its format, the folder of
 * its default configuration, the folder it may cache in, and why it is initialized.
 */
public class ConfigurationDetails {
	private String configurationDir;
	private String content;
	private ConfigurationFileType configurationFileType;
	private String cachePath;
	private ZalmeRioModuleType zalmeRioModuleType;

	public ConfigurationDetails(ConfigurationFileType configurationFileType) {
		this.configurationFileType = configurationFileType;
	}

	public ConfigurationDetails(String configurationDir, String content, ConfigurationFileType configurationFileType, String cachePath) {
		this.configurationDir = configurationDir;
		this.content = content;
		this.configurationFileType = configurationFileType;
		this.cachePath = cachePath;
	}

	public String getConfigurationDir() {
		return configurationDir;
	}

	public void setConfigurationDir(String configurationDir) {
		this.configurationDir = configurationDir;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ConfigurationFileType getConfigurationFileType() {
		return configurationFileType;
	}

	public void setConfigurationFileType(ConfigurationFileType configurationFileType) {
		this.configurationFileType = configurationFileType;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public ZalmeRioModuleType getZalmeRioModuleType() {
		return zalmeRioModuleType;
	}

	public void setZalmeRioModuleType(ZalmeRioModuleType zalmeRioModuleType) {
		this.zalmeRioModuleType = zalmeRioModuleType;
	}
}
