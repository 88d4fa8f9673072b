/*
 * Carries a log's state info, data info and data commit alongside the commit id held by
 * MemoryCommitWrapper; it only stores and returns them.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.cache.handlers.custom.MemoryCommitWrapper;
import zalmerio.eye.data.store.DataCommit;

public class MemoryLogCommitWrapper extends MemoryCommitWrapper {
	private static final long serialVersionUID = 5695134342521263574L;

	protected LogStateInfo stateInfo = null;
	protected LogDataInfo dataInfo = null;
	/**
	 * No constructor sets this; it stays null until setDataCommit is called.
	 */
	protected DataCommit dataCommit = null;
	
	public MemoryLogCommitWrapper(){		
	}
	
	public MemoryLogCommitWrapper(String dataCommitId){
		super(dataCommitId);		
	}

	public MemoryLogCommitWrapper(String dataCommitId, 
			LogStateInfo stateInfo, LogDataInfo dataInfo){
		super(dataCommitId);
		this.stateInfo = stateInfo;
		this.dataInfo = dataInfo;
	}
	
	public LogStateInfo getStateInfo() {
		return stateInfo;
	}

	public void setStateInfo(LogStateInfo stateInfo) {
		this.stateInfo = stateInfo;
	}

	public LogDataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(LogDataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public DataCommit getDataCommit() {
		return dataCommit;
	}

	public void setDataCommit(DataCommit dataCommit) {
		this.dataCommit = dataCommit;
	}
}
