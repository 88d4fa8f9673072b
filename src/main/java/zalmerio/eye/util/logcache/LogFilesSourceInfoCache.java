/*
 * Data-source settings for file-based logs. To the inherited query and date filter it adds an
 * account id, a file filter configuration, primary and secondary location lists, update and sort
 * flags, an encoding and a line reader configuration. Each value is stored and returned exactly as
 * given. The object is serialized with the whole cache, so FileFilterConfiguration,
 * LinearLineReaderConfig and any list elements must be serializable too.
 */
package zalmerio.eye.util.logcache;

import java.util.ArrayList;

import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.util.FileFilterConfiguration;

public class LogFilesSourceInfoCache extends LogDataSourceInfoCache {

	private static final long serialVersionUID = 4001448063283341168L;

	protected String accountId = null;
	
	protected FileFilterConfiguration filterConfig = null;

	/**
	 * Raw ArrayList with no element type; the getter hands back the stored list itself, so changes
	 * made through it alter the cached object.
	 */
	protected ArrayList locationsInfoList = null;

	/**
	 * All four boolean flags default to true, and fileBehavior is a plain int starting at 0 with
	 * no range check in its setter.
	 */
	protected boolean doUpdateOnInit = true;
	protected boolean dynamicFile = true;
	protected int fileBehavior = 0;
	protected boolean sortByLastUpdate = true;
	protected boolean updateLines = true;
	/**
	 * Handled like locationsInfoList: untyped, null until set, and returned by reference.
	 */
	protected ArrayList seconderyLocationInfoList = null;
	/**
	 * Null is stored as is; this class applies no default character set.
	 */
	protected String encoding = null;
	protected LinearLineReaderConfig lineReaderConfig = null;
	
	public FileFilterConfiguration getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FileFilterConfiguration filterConfig) {
		this.filterConfig = filterConfig;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public ArrayList getLocationsInfoList() {
		return locationsInfoList;
	}

	public void setLocationsInfoList(ArrayList locationsInfoList) {
		this.locationsInfoList = locationsInfoList;
	}

	public boolean isDoUpdateOnInit() {
		return doUpdateOnInit;
	}

	public void setDoUpdateOnInit(boolean doUpdateOnInit) {
		this.doUpdateOnInit = doUpdateOnInit;
	}

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
	}

	public int getFileBehavior() {
		return fileBehavior;
	}

	public void setFileBehavior(int fileBehavior) {
		this.fileBehavior = fileBehavior;
	}

	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}

	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
	}

	public ArrayList getSeconderyLocationInfoList() {
		return seconderyLocationInfoList;
	}

	public void setSeconderyLocationInfoList(ArrayList seconderyLocationInfoList) {
		this.seconderyLocationInfoList = seconderyLocationInfoList;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public LinearLineReaderConfig getLineReaderConfig() {
		return lineReaderConfig;
	}

	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		this.lineReaderConfig = lineReaderConfig;
	}
	
	
}
