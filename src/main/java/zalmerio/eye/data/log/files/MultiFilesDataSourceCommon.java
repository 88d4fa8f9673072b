/*
 * Serializable holder for the settings shared by multi-file data sources: browser id, data source
 * count, update-lines flag, file type, encoding, line reader config, factory and view mode. Each
 * getter and setter is synchronized on the instance, except the pair for the line reader config,
 * so most values can be read and written from different threads under one lock.
 */
package zalmerio.eye.data.log.files;

import java.io.Serializable;

import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.source.DataSourceFactory;

public class MultiFilesDataSourceCommon implements Serializable 
{
	private static final long serialVersionUID = -1588703033951125507L;

	protected String logBrowserId;
	protected int totalDataSource;
	protected boolean isUpdateLines;
	/**
	 * Null until set; the other fields start at the Java defaults (0, false or null).
	 */
	protected String fileType = null;
	protected String encoding;
	protected LinearLineReaderConfig lineReaderConfig = null;
	protected DataSourceFactory dataSourceFactory;
	protected int dataViewMode;
	
	
	public synchronized String getEncoding() 
	{
		return encoding;
	}
	
	public synchronized String getLogBrowserId() 
	{
		return logBrowserId;
	}

	public synchronized void setLogBrowserId(String logBrowserId) 
	{
		this.logBrowserId = logBrowserId;
	}

	public synchronized int getTotalDataSource() 
	{
		return totalDataSource;
	}

	public synchronized void setTotalDataSource(int totalDataSource) 
	{
		this.totalDataSource = totalDataSource;
	}

	public synchronized boolean isUpdateLines() 
	{
		return isUpdateLines;
	}

	public synchronized void setUpdateLines(boolean isUpdateLines) 
	{
		this.isUpdateLines = isUpdateLines;
	}
	
	public synchronized String getFileType() 
	{
		return fileType;
	}

	public synchronized void setFileType(String fileType) 
	{
		this.fileType = fileType;
	}

	public synchronized void setEncoding(String encoding) 
	{
		this.encoding = encoding;
	}

	public synchronized DataSourceFactory getDataSourceFactory() 
	{
		return dataSourceFactory;
	}

	public synchronized void setDataSourceFactory(DataSourceFactory dsFactory) 
	{
		dataSourceFactory = dsFactory;
	}

	public synchronized int getDataViewMode()
	{
		return this.dataViewMode;
	}
	
	public synchronized void setDataViewMode(int dataViewMode) 
	{
		this.dataViewMode = dataViewMode;
	}

	/**
	 * Not synchronized, unlike the other accessors, so it does not take the instance lock they
	 * use.
	 */
	public LinearLineReaderConfig getLineReaderConfig() {
		return lineReaderConfig;
	}

	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		this.lineReaderConfig = lineReaderConfig;
	}
}
