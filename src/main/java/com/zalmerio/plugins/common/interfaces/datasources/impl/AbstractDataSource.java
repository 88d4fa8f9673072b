package com.zalmerio.plugins.common.interfaces.datasources.impl;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;

import java.util.List;

/**
 * Base of the plug-in data sources. In init mode (while a log is being defined and its first lines
 * are shown) a source may read less or differently.
 */
public abstract class AbstractDataSource extends AbstractSubpart implements DataSource {

	protected volatile boolean initMode = false;

	/**
	 * The kinds of logs this source can read.
	 */
	public abstract List<DataSourceLogType> getAllAccessibleLogs() throws Exception;

	public void setInitModeON() {
		this.initMode = true;
	}

	public void setInitModeOFF() {
		this.initMode = false;
	}

	public boolean isInitMode() {
		return initMode;
	}
}
