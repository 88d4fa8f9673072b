/*
 * Abstract base for listener media built on AbstractMedia, where subclasses supply start(). The
 * file-fetching operations are stubbed, so this type lists no files and copies none. It also holds
 * the account that started it, a path, an id, a job status, and a running flag that callers set
 * through setRunning.
 */
package zalmerio.eye.media.listeners;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.XFileInfo;

// a listener media
public abstract class ListenerMedia extends AbstractMedia {
	
	// reference to account that started this process
	protected ListenerAccount account;
	
	protected String path;
	
	// listener id
	protected String id = null;

	// job status
	protected JobStatus jobStatus;
	
	// is running flag
	protected boolean isRunning = false;
	
	public ListenerMedia(){		
	}
	
	//	 method to start the listener
	public abstract void start();
	

	@Override
	public XFileInfo[] getFileList(String source) {
		// The result is null rather than an empty array, so callers must check for null.
		return null;
	}
	
	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch){
		return false;
	}
	

	
	public ListenerAccount getAccount() {
		return account;
	}

	public void setAccount(ListenerAccount account) {
		this.account = account;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}


	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}



	@Override
	public JobStatus getJobStatus() {
		return jobStatus;
	}


	/**
	 * Null when no job status has been set; otherwise the job status's own current status.
	 */
	public String getCurrentStatus() {
		if (jobStatus == null){
			return null;
		}
		return jobStatus.getCurrentStatus();
	}


	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}


	@Override
	public boolean isRunning() {
		return isRunning;
	}


	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
