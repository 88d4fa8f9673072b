/*
 * Groups child commits under string keys and acts as one commit. Each extra-data and serialization
 * call is run on every child in HashMap order, which is not fixed. Each child's ZalmerioFilesInfo
 * is also registered in one MultiZalmerioFilesInfo that serves as this commit's data info. The
 * descriptor merges the children's descriptors and adds this commit's own "<id>.cmt" file. Cloning
 * copies each child by cloning it.
 */
package zalmerio.eye.data.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.store.file.ExtraDataSaveResponse;
import zalmerio.eye.data.store.file.FileDataCommitDescriptor;
import zalmerio.eye.data.store.file.MultiExtraDataSaveResponse;
import zalmerio.eye.data.store.file.MultiZalmerioFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class MultiDataCommit extends DataCommit {

	private static final long serialVersionUID = -6706342698737939372L;
	
	/**
	 * Children by key; adding a second child under the same key replaces the first one in this
	 * map.
	 */
	HashMap<String, DataCommit> commits = new HashMap<>();
	
	/**
	 * A null child is ignored.
	 */
	public void addDataCommit(String key, DataCommit dataCommit) {
		if (dataCommit != null) {
			commits.put(key, dataCommit);
			
			// Throws ClassCastException if the data info was set to anything other than
			// MultiZalmerioFilesInfo.
			MultiZalmerioFilesInfo multiZalmerioFilesInfo = (MultiZalmerioFilesInfo)this.getDataInfo();
			// The combined info is created when the first child is added, unless one was already
			// set.
			if(multiZalmerioFilesInfo == null)
			{
				multiZalmerioFilesInfo = new MultiZalmerioFilesInfo();
				this.setDataInfo(multiZalmerioFilesInfo);
			}
	
			ZalmerioDataInfo zalmerioDataInfo = dataCommit.getDataInfo();
			// Children whose data info is not a ZalmerioFilesInfo are stored in the map but not
			// added to the combined info.
			if (zalmerioDataInfo instanceof ZalmerioFilesInfo) { 
				multiZalmerioFilesInfo.addZalmerioDataInfo(key, (ZalmerioFilesInfo)zalmerioDataInfo);
			}
		}
	}
	
	public DataCommit getDataCommit(String key) {
		return commits.get(key);
	}
	
	/**
	 * Saves the children one by one. When a child reports an error, the call returns at once with
	 * only that child's error messages set. The keyed responses already added for earlier children
	 * stay in the result, and later children are not saved. With no children, an empty response is
	 * returned.
	 */
	@Override
	public ExtraDataSaveResponse saveExtraData(DataCommitExtraDataInfo info) {
		MultiExtraDataSaveResponse multiResponse = new MultiExtraDataSaveResponse();
		ExtraDataSaveResponse response = null;
		DataCommit dataCommit;
		if (commits != null && commits.size() > 0 ) {
			Iterator<Map.Entry<String, DataCommit>> it = commits.entrySet().iterator();
			Map.Entry<String, DataCommit> entry;
			String key;
			while (it.hasNext()) {
				entry = it.next();
				key = entry.getKey();
				dataCommit = entry.getValue();
				
				response = dataCommit.saveExtraData(info);
				if(response.isError()) {
					multiResponse.setErrorMessages(response.getErrorMessages());
					return multiResponse;
				} else {
					
					multiResponse.addStoreFileInfoSaveResponse(key, response);
				}
			}
		}
		
		return multiResponse;
	}
	
	/**
	 * Stops at the first child that returns false and returns false; with no children it returns
	 * true.
	 */
	@Override
	public boolean loadExtraData(DataCommitExtraDataInfo info) {
		boolean result = true;
		if (commits != null && commits.size() > 0 ) {
			Iterator<DataCommit> it = commits.values().iterator();
			DataCommit dataCommit;
			while (result && it.hasNext()) {
				dataCommit = it.next();
				
				result = dataCommit.loadExtraData(info);
				// The flag is set on every child that was tried, including the one whose load just
				// failed.
				dataCommit.setExtraDataLoaded(true);
			}
		}
		
		return result;	
	}
	
	/**
	 * Stops at the first child that fails; children after it are not deleted.
	 */
	@Override
	public boolean deleteExtraData(DataCommitExtraDataInfo info) {
		boolean result = true;
		if (commits != null && commits.size() > 0 ) {
			Iterator<DataCommit> it = commits.values().iterator();
			DataCommit dataCommit;
			while (result && it.hasNext()) {
				dataCommit = it.next();
				
				result = dataCommit.deleteExtraData(info);
			}
		}
		
		return result;	
	}
	
	/**
	 * Passes the hook to each child only. This commit's own data info is not called here.
	 */
	@Override
	public void preWriteSerializable() {
		if (commits != null && commits.size() > 0 ) {
			Iterator<DataCommit> it = commits.values().iterator();
			DataCommit dataCommit;
			while (it.hasNext()) {
				dataCommit = it.next();
				
				dataCommit.preWriteSerializable();			
			}
		}
	}
	
	/**
	 * Passes the same info map to each child; this commit's own data info is not called.
	 */
	@Override
	public void postReadSerializable(HashMap infoMap) {
		if (commits != null && commits.size() > 0 ) {
			Iterator<DataCommit> it = commits.values().iterator();
			DataCommit dataCommit;
			while (it.hasNext()) {
				dataCommit = it.next();
				
				dataCommit.postReadSerializable(infoMap);			
			}
		}
	}
	
	/**
	 * Does not use this commit's own data info. The children's descriptors are merged, and null
	 * ones are skipped.
	 */
	@Override
	public DataCommitDescriptor getDataCommitDescriptor() {
		FileDataCommitDescriptor descriptor = new FileDataCommitDescriptor();
		if (commits != null && commits.size() > 0 ) {
			Iterator<DataCommit> it = commits.values().iterator();
			DataCommit dataCommit;
			DataCommitDescriptor childDescriptor;
			while (it.hasNext()) {
				dataCommit = it.next();
				
				childDescriptor = dataCommit.getDataCommitDescriptor();
				if(childDescriptor != null )
				{
					descriptor.merge(childDescriptor);	
				}
			}
			
			// The own file is added only when at least one child exists; commit id 3 gives
			// "3.cmt".
			String file = this.commitId+DATA_COMMIT_FILE_SUFFIX;
			descriptor.addFile(file);

		}
		
		return descriptor;
	}
	
	/**
	 * super.clone shares the commits map, so a new map is built here with a clone of each child.
	 * Without that, changes to a copy's children would also change the original's.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		MultiDataCommit result = (MultiDataCommit)super.clone();
		if (result != null) {
			result.commits = new HashMap<>();
			DataCommit value;
			for (Map.Entry<String, DataCommit> entry : commits.entrySet()) {
				value = (DataCommit)(entry.getValue().clone());
				result.commits.put(entry.getKey(), value);
			}
		}
		
		return result;
	}
	
}
