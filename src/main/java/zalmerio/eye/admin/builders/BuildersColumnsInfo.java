package zalmerio.eye.admin.builders;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;

public class BuildersColumnsInfo { // wrapper of columns info
	/**
	 * The record mask and merge indexing travel together; mergeIndexing may be null when the
	 * report is not merged.
	 */
	protected RecordMask mergemask;
	protected MergeIndexing mergeIndexing; // when it is a merged or combined report.
	
	public BuildersColumnsInfo(RecordMask mergemask, MergeIndexing mergeIndexing) {
		this.mergeIndexing = mergeIndexing;
		this.mergemask = mergemask;	
	}
	
	public RecordMask getRecordMask(){
		return mergemask;
	}
	
	public MergeIndexing getMergeIndexing(){
		return mergeIndexing;
	}
	
}
