package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * A plug-in part that gives data to read like a log: forward and back from a read pointer that can
 * be moved to the start, the end or a reference.
 */
public interface DataSource extends PluginSubpart {

	/**
	 * The next data, null when there is no more.
	 */
	public DataResult getNext() throws Exception;

	/**
	 * The previous data, null when there is none.
	 */
	public DataResult getPrev() throws Exception;

	public void goToStart() throws Exception;

	public void goToEnd() throws Exception;

	public void gotoRef(DataSourceReference reference) throws Exception;

	public DataSourceReference getRef();

	/**
	 * A reference half way between the two.
	 */
	public DataSourceReference getMedianRef(DataSourceReference start, DataSourceReference end);
}
