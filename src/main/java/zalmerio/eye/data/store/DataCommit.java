/*
 * Holds one stored commit (its id, time, state code and a ZalmerioDataInfo) and is saved and read
 * with Java serialization. The extra-data operations and the pre-write and post-read hooks all
 * pass straight through to the data info, so setDataInfo must be called with a non-null value
 * before any of them. getDataCommitDescriptor builds a file descriptor from that data info's
 * descriptor and adds the commit's own "<id>.cmt" file once an id is assigned. Subclasses return
 * their own type from copies by overriding createDataCommit.
 */
package zalmerio.eye.data.store;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.store.file.ExtraDataSaveResponse;
import zalmerio.eye.data.store.file.FileDataCommitDescriptor;
import zalmerio.eye.data.store.file.SaveResponse;

public class DataCommit implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -8546624492667110137L;
	
	/**
	 * Codes kept in state; isOk and isNew compare against them, and a new instance starts as
	 * STATE_OK.
	 */
	public static final int STATE_OK = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_NEW = 2;

	/**
	 * Suffix of a commit's file name: commit id 12 gives "12.cmt".
	 */
	public static final String DATA_COMMIT_FILE_SUFFIX = ".cmt";
	
	/**
	 * -1 means no id has been assigned yet; while it is -1, getDataCommitDescriptor adds no commit
	 * file.
	 */
	protected int commitId = -1;
	protected long time;
	protected int state = STATE_OK;
	protected ZalmerioDataInfo dataInfo;
	protected boolean isEmpty = false;
	
	/**
	 * Transient fields are not written. On deserialization they take the type defaults, not these
	 * initializers, so a read commit has updated 0 rather than -1.
	 */
	protected transient boolean loadExtraData = false;
	protected transient boolean extraDataLoaded = false;
	protected transient long updated = -1;
	protected transient boolean isTemp = false;
	protected transient boolean isBackup = false;
	
	protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(DataCommit.class);
	
	/**
	 * All three extra-data calls return whatever dataInfo returns and need dataInfo to be set.
	 */
	public ExtraDataSaveResponse saveExtraData(DataCommitExtraDataInfo info) {
		return dataInfo.saveExtraData(info);
	}
	
	public boolean loadExtraData(DataCommitExtraDataInfo info) {
		return dataInfo.loadExtraData(info);
	}
	
	public boolean deleteExtraData(DataCommitExtraDataInfo info) {
		return dataInfo.deleteExtraData(info);
	}
	
	/**
	 * Called before this commit is written; the work is left to dataInfo.
	 */
	public void preWriteSerializable() {
		dataInfo.preWriteSerializable();
	}
	
	/**
	 * Called after this commit is read, with the map that is passed on to dataInfo.
	 */
	public void postReadSerializable(HashMap infoMap) {
		dataInfo.postReadSerializable(infoMap);
	}
	
	/**
	 * Builds the copy through createDataCommit, so a subclass that overrides it gets its own type
	 * back. Only time, state and the same dataInfo reference are carried over. The copy keeps
	 * commitId -1, and isEmpty and the transient flags stay at their defaults. setDataInfo also
	 * copies the info's last-updated time into updated.
	 */
	public DataCommit copyDataCommit() {
		DataCommit result = createDataCommit();
		result.setTime(getTime());
		result.setState(getState());
		result.setDataInfo(getDataInfo());
		return result; 
	}
	
	public void updateFromDataCommit(DataCommit dataCommit) {
		
	}
	
	public void mergeWithDataCommit(DataCommit dataCommit, boolean overwrite) {
		
	}
	
	/**
	 * Factory used by copyDataCommit; subclasses override it to return their own class.
	 */
	protected DataCommit createDataCommit() {
		return new DataCommit();
	}
	
	/**
	 * The commit file is added only when the merge of the data-info descriptor returns true and an
	 * id is assigned. Id 7 adds "7.cmt"; id -1 or a false merge leaves only what the merge put in.
	 */
	public DataCommitDescriptor getDataCommitDescriptor() {
		ZalmerioDataInfoDescriptor dataInfoDescriptor = dataInfo.getDescriptor();
		FileDataCommitDescriptor descriptor = new FileDataCommitDescriptor();
		if (descriptor.mergeZalmerioDataInfoDescriptor(dataInfoDescriptor) && commitId != -1) {
			String file = this.commitId+DATA_COMMIT_FILE_SUFFIX;
			descriptor.addFile(file);
		}
		
		return descriptor;
		
	}
	
	/**
	 * Save result that also carries the response from saving extra data.
	 */
	public static class DataCommitSaveResponse extends SaveResponse {
		private static final long serialVersionUID = -3801355593223719312L;
		ExtraDataSaveResponse extraDataSaveResponse;
		
		public ExtraDataSaveResponse getExtraDataSaveResponse() {
			return extraDataSaveResponse;
		}

		public void setExtraDataSaveResponse(ExtraDataSaveResponse extraDataSaveResponse) {
			this.extraDataSaveResponse = extraDataSaveResponse;
		}
	}
	
	/**
	 * Serializable flags that describe how a commit request is to be handled.
	 */
	public static class DataCommitRequest implements Serializable {
		private static final long serialVersionUID = -2681060310528738292L;
		
		protected boolean isEmpty = false;
		protected boolean removePreviousCommits = false;
		protected boolean isDuringReconstruction = false;
		
		public boolean isEmpty() {
			return isEmpty;
		}
		public void setEmpty(boolean isEmpty) {
			this.isEmpty = isEmpty;
		}
		
		public boolean isRemovePreviousCommits() {
			return removePreviousCommits;
		}
		
		public void setRemovePreviousCommits(boolean removePreviousCommits) {
			this.removePreviousCommits = removePreviousCommits;
		}

		public boolean isDuringReconstruction() {
			return isDuringReconstruction;
		}

		public void setDuringReconstruction(boolean isDuringReconstruction) {
			this.isDuringReconstruction = isDuringReconstruction;
		}
	}
	
	public boolean isOk() {
		return state == STATE_OK;
	}
	public void setOk() {
		setState(STATE_OK);
	}
	public boolean isNew() {
		return state == STATE_NEW;
	}
	public void setNew() {
		setState(STATE_NEW);
	}
	public int getCommitId() {
		return commitId;
	}
	public void setCommitId(int commitId) {
		this.commitId = commitId;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public ZalmerioDataInfo getDataInfo() {
		return dataInfo;
	}
	/**
	 * A non-null info also sets updated to that info's last-updated time. A null info leaves
	 * updated as it was.
	 */
	public void setDataInfo(ZalmerioDataInfo dataInfo) {
		this.dataInfo = dataInfo;
		if (dataInfo != null) {
			this.setUpdated(dataInfo.getLastUpdated());
		}
	}
	public boolean isEmpty() {
		return isEmpty;
	}
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public boolean isLoadExtraData() {
		return loadExtraData;
	}

	public void setLoadExtraData(boolean loadExtraData) {
		this.loadExtraData = loadExtraData;
	}

	public boolean isExtraDataLoaded() {
		return extraDataLoaded;
	}

	public void setExtraDataLoaded(boolean extraDataLoaded) {
		this.extraDataLoaded = extraDataLoaded;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public boolean isTemp() {
		return isTemp;
	}

	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}

	public boolean isBackup() {
		return isBackup;
	}

	public void setBackup(boolean isBackup) {
		this.isBackup = isBackup;
	}

	/**
	 * Object.clone copies the fields one by one, so the clone shares the same dataInfo object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
