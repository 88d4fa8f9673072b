/*
 * Request options for computation-results file operations: whether to work with the truncated
 * form, plus a string filter and group. ComputationResultsBlockHeader.skipBlockData reads the
 * truncate flag to choose which stored length to skip.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.FilePersistencyFactory;

public class ComputationResultsFileHandlerRequest extends FileHandlerRequest {
	
	/**
	 * Defaults to false, so the full form is used unless truncation is asked for.
	 */
	protected boolean truncate = false;
	protected StringFilter stringFilter = null;
	protected String group = null;
	
	public ComputationResultsFileHandlerRequest(){
		super();
	}
	
	public ComputationResultsFileHandlerRequest(FilePersistable data) {
		super(data);
	}

	public ComputationResultsFileHandlerRequest(FilePersistencyFactory persistentDataFileFactory) {
		super(persistentDataFileFactory);
	}

	public boolean isTruncate() {
		return truncate;
	}

	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
	}

	public StringFilter getStringFilter() {
		return stringFilter;
	}

	public void setStringFilter(StringFilter stringFilter) {
		this.stringFilter = stringFilter;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
