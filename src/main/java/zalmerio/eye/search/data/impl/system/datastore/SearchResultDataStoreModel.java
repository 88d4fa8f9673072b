package zalmerio.eye.search.data.impl.system.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * This is the model used to 'represent' source file block data store
 */
public class SearchResultDataStoreModel extends SearchResultDataModel
{
	private static final long serialVersionUID = -114530342648464378L;

	/*==================== Members =============================*/
	/**
	 * Data store details
	 */
	protected boolean details = false;
	/**
	 * The source ids to consider 
	 */
	protected String[] logsIds = null;
	/**
	 * Store info for each log
	 */
	protected DataStoreInfo[] infos = null;
	/**
	 * Number of events 
	 */
	protected long count = 0;
	/**
	 * Current index
	 */
	protected int currentLogIndex = 0; 
	/**
	 * Current index 
	 */
	protected int currentBlockIndex = 0;
	/**
	 * forward or not
	 */
	protected boolean forward = true;
	
	/*==================== Functions =============================*/
	/**
	 * The 'lazy' init function
	 */
	protected void init()
	{
		if(logsIds == null)  
		{
			initLogsIds();
		}
		
		// Block lists are built for every log the model covers; with no logs infos stays null and
		// the model returns no events.
		if(logsIds.length > 0) 
		{/* the data stores are loaded for all the log ids */
			
			initDataStores();
		}
	}

	/**
	 * Get the data stores 
	 */
	protected void initDataStores()
	{
		// infos gets one slot per log id even when the map is null, so index lookups by log
		// position stay in range.
		HashMap<String,ZalmerioFilesInfo> zalmerioFilesInfoMap = ZalmerioDataStoreHelper.getAllZalmerioFilesInfo(logsIds, true); 
		infos = new DataStoreInfo[logsIds.length];
		count = 0;
		if(zalmerioFilesInfoMap != null)
		{
			// A missing request gives -1 for both bounds, which the range test below treats as
			// "take all blocks".
			long startTime = (dataResult != null) && (dataResult.getRequest() != null) ? dataResult.getRequest().getStartTime(): -1;
			long endTime = (dataResult != null) && (dataResult.getRequest() != null) ? dataResult.getRequest().getEndTime(): -1;
			for(int i = 0 ; i < logsIds.length; i++)
			{
				ZalmerioFilesInfo filesInfo = zalmerioFilesInfoMap.get(logsIds[i]);
				DataStoreInfo info = new DataStoreInfo();
				info.logId = logsIds[i];
				infos[i] = info;
				if(filesInfo != null)
				{
					StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
					if(storeFilesInfo != null)
					{
						ZalmerioFileHandler zalmerioFileHandler = null;
						FileBlockInfo lastInfo = null;
						StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
						if(storeFileInfos != null)
						{
							List<SearchDataModelDataStoreEvent> blocksList = new ArrayList<SearchDataModelDataStoreEvent>();
							for(int j = 0 ; j < storeFileInfos.length; j++)
							{
								StoreFileInfo storeFileInfo = storeFileInfos[j];
								FileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
								// Blocks are walked in sorted order across all store files, so the
								// gaps below are measured against the previous block even when it
								// lies in another file.
								List<FileBlockInfo> fileBlockInfos = fileBlocksInfo.getSortedBlockInfosList();
								for(int k = 0; k < fileBlockInfos.size(); k++)
								{
									FileBlockInfo fileBlockInfo = fileBlockInfos.get(k);
									
									long timeFromPrevEnd = lastInfo == null ? 0 :fileBlockInfo.getStartTime() -  lastInfo.getEndTime();
									long timeFromPrevStart = lastInfo == null ? 0 :fileBlockInfo.getStartTime() -  lastInfo.getStartTime(); 
									// lastInfo moves on before the range test, so a filtered-out
									// block still serves as "previous" for the next one's gaps.
									lastInfo = fileBlockInfo;
									// Range filtering applies only when both bounds are positive.
									if((startTime <= 0) || (endTime <= 0))
									{//nothing to do here we take all 
									}else if(fileBlockInfo instanceof DetailedFileBlockInfo)
									{
										long readTime = ((DetailedFileBlockInfo)fileBlockInfo).getReadTime();
										// Detailed blocks are kept by read time alone, which must
										// be positive and inside [startTime, endTime] inclusive.
										if((readTime <= 0) || (readTime < startTime) || (readTime > endTime))
										{/* not in range */
											continue;
										}
									}else if((fileBlockInfo.getStartTime() <= 0) || (fileBlockInfo.getEndTime() <= 0) || 
											(endTime < fileBlockInfo.getStartTime()) || (startTime > fileBlockInfo.getEndTime()) )
									{
										/* not in range or empty block  */
										continue;
									}
									SearchDataModelDataStoreEvent event = new SearchDataModelDataStoreEvent();
									event.setFileBlockEvent(fileBlockInfo);
									event.setTimeFromPreviousEnd(timeFromPrevEnd);
									event.setTimeFromPreviousStart(timeFromPrevStart);
									if(fileBlockInfo instanceof DetailedFileBlockInfo)
									{
										DetailedFileBlockInfo detailBlockInfo = (DetailedFileBlockInfo)fileBlockInfo;
										event.setTime(detailBlockInfo.getReadTime());
									}else
									{
										event.setTime(fileBlockInfo.getStartTime());
									}
									// The meta is built once per log, on the first kept block, and
									// shared by all of that log's events.
									if(info.logMeta == null)
									{
										info.logMeta = new SearchDataModelDataStoreMeta();
										/* try to update it with data if we have this log . if we do not the meta stays without 
										 *  the log's extra data  */
										try
										{
											// Any failure here is ignored and leaves the meta
											// without the log's extra data.
											LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(info.logId, true);
											if(lbm != null)
											{
												info.logMeta.updateExtraData(lbm,getSearchResultLogInfo(info.logId));
											}
										}
										catch(Exception e)
										{
										}
									}
									event.setMeta(info.logMeta);
									blocksList.add(event);
								} 
							}
							// Logs with no kept blocks keep the shared EMPTY_LIST, which getEvent
							// treats as "no events".
							if(!blocksList.isEmpty())
							{
								info.blocksList = blocksList;
								count += blocksList.size();
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Get the search result log info for the 'log id'
	 * @param logId
	 * @return the log info, or null if not available
	 */
	protected SearchResultLogInfo getSearchResultLogInfo(String logId)
	{
		if((logId != null) && (dataResult != null) && (dataResult.getIndexResults() != null))
		{
			return dataResult.getIndexResults().getLogInfo(logId);
		}
		return null;
	}
	
	/**
	 * Get the logs ids
	 */
	protected void initLogsIds()
	{
		if((dataResult != null) && (dataResult.getIndexResults() != null))
		{
			logsIds = dataResult.getIndexResults().getLogsIds();
		}
		if(logsIds == null)
		{
			// An empty array stops init from calling this again on every use.
			logsIds = new String[0];
		}
	}

	/**
	 * check if we need to init the data stores
	 */
	protected void checkForInit()
	{
		// infos doubles as the init flag; close and dispose reset it, so the next access rebuilds
		// the block lists.
		if(infos == null)
		{
			init();
		}
	}
	
	@Override
	public void cancel()
	{
	}

	@Override
	public void close()
	{
		infos = null;
	}

	@Override
	public void dispose()
	{
		infos = null;
	}

	@Override
	public long eventsCount()
	{
		checkForInit();
		return count;
	}

	@Override
	public SearchDataModelMeta getMetaData()
	{
		return null;
	}

	@Override
	public SearchDataModelRef getRef()
	{
		return null;
	}

	@Override
	public String getType()
	{
		return null;
	}

	@Override
	public String[] getSources()
	{
		if(logsIds == null)
		{
			initLogsIds();
		}
		return logsIds;
	}
	@Override
	public boolean isSourcesSeperateSupported()
	{
		return true;
	}
	@Override
	public SearchResultDataModel createModelBySource(String source)
	{
		SearchResultDataStoreModel result = new SearchResultDataStoreModel();
		result.setResourcesManager(getResourcesManager());
		result.setDataResult(getDataResult());
		result.setLogsIds(new String[]{source});
		return result;
	}
	
	@Override
	public SearchResultDataModel createModelBySources(Set<String> logsIds)
	{
		SearchResultDataStoreModel result = new SearchResultDataStoreModel();
		result.setResourcesManager(getResourcesManager());
		result.setDataResult(getDataResult());
		result.setLogsIds(logsIds.toArray(new String[logsIds.size()]));
		return result;
	}
	@Override
	public void goEnd()
	{
		forward = true;
		checkForInit();
		// Positioned one past the last log, so a following prev starts from that log's last block.
		currentLogIndex = logsIds.length;
		currentBlockIndex = 0;
	}

	@Override
	public void goStart()
	{
		forward = true;
		checkForInit();
		currentLogIndex = 0;
		currentBlockIndex = 0;
	}

	@Override
	public boolean goToRef(SearchDataModelRef ref)
	{
		checkForInit();
		return false;
	}

	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request)
	{
		forward = true;
		return doOp(request, true);
	}

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request)
	{
		forward = false;
		return doOp(request, false);
	}

	protected SearchDataModelOperationResponse doOp(SearchDataModelOperationRequest request,boolean forward)
	{
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		ArrayList<SearchDataModelEvent> list = new ArrayList<SearchDataModelEvent>();
		if((logsIds != null) && (logsIds.length > 0))
		{
			int i = 0;
			// Stops early when the position runs out, so the response may hold fewer events than
			// requested.
			for(i = 0 ; i < request.getNumberOfEvents(); i++)
			{
				SearchDataModelDataStoreEvent event = getEvent(forward);
				if(event == null) break;
				list.add(event);
			}
		}
		result.setDataEvents(list.toArray(new SearchDataModelEvent[list.size()]));
		return result;
	}

	/**
	 * @return the event at the current position
	 */
	protected SearchDataModelDataStoreEvent getEvent(boolean forward)
	{
		DataStoreInfo storeInfo = null;
		if(!forward)
		{
			boolean gotoEndBlock = false;
			// Walking back from past the end or from the first block of a log moves to the
			// previous log and flags that its last block is wanted.
			if(currentLogIndex >= logsIds.length)
			{
				currentLogIndex = logsIds.length - 1;
				gotoEndBlock = true;
			}else if(currentBlockIndex == 0)
			{
				currentLogIndex--;
				gotoEndBlock = true;
			}else
			{
				currentBlockIndex--;
			}
			
			// Scans backwards for a log that has blocks, so logs without blocks are skipped.
			while(currentLogIndex >= 0)
			{
				if((infos[currentLogIndex] != null) && !infos[currentLogIndex].blocksList.isEmpty())
				{
					storeInfo = infos[currentLogIndex];
					if(gotoEndBlock) currentBlockIndex = storeInfo.blocksList.size() - 1;
					break;
				}
				currentLogIndex--;
			}
			
			// Stepping back before the first log pins the position to the very first block.
			if(currentLogIndex < 0)
			{
				currentLogIndex = 0;
				currentBlockIndex = 0;
				return null;
			}
			
		}else 
		{
			// Logs without blocks are skipped, as after a forward read.
			while((currentLogIndex >= 0) && (currentLogIndex < logsIds.length))
			{
				storeInfo = infos[currentLogIndex];
				if((storeInfo == null) || !storeInfo.blocksList.isEmpty())
				{
					break;
				}
				currentLogIndex++;
				currentBlockIndex = 0;
			}
		}
		// Both directions return null here, which ends the paging loop in doOp.
		if((storeInfo == null) || storeInfo.blocksList.isEmpty())
		{
			return null;
		}
		
		// Backward steps have already moved currentBlockIndex onto the block of this log to read.
		SearchDataModelDataStoreEvent event = storeInfo.blocksList.get(currentBlockIndex);
		if(event.getMeta() == null)
		{
			event.setMeta(storeInfo.logMeta);
		}
		if(forward)
		{
			// After a forward read, empty logs are skipped until a log with a block at index 0 is
			// found, or the index passes the last log.
			currentBlockIndex++;
			
			/* move on to the next log once the blocks of this one are exhausted */
			while((storeInfo != null ) && (currentBlockIndex >= storeInfo.blocksList.size()))
			{
				currentLogIndex++;
				currentBlockIndex = 0;
				if(currentLogIndex >= infos.length)
				{
					storeInfo = null;
					continue;
				}
				storeInfo = infos[currentLogIndex];
			}
		}
		return event;
	}

	/*==================== Getters & Setters =============================*/
	
	/**
	 * @return details of each block (time durations and counters)
	 */
	public boolean isDetails()
	{
		return details;
	}

	/**
	 * @param details detailed block information (time durations and counters)
	 */
	public void setDetails(boolean details)
	{
		this.details = details;
	}
	/*==================== Helper Classes =============================*/
	
	/**
	 * Holds the data store info for 'a specific log '
	 */
	static class DataStoreInfo
	{
		/**
		 * Empty file blocks list 
		 */
		public static final List<SearchDataModelDataStoreEvent> EMPTY_LIST = new ArrayList<SearchDataModelDataStoreEvent>();
		/**
		 * Log id for this store info
		 */
		String logId = null;
		/**
		 * A list of the block info
		 */
		List<SearchDataModelDataStoreEvent> blocksList = EMPTY_LIST;
		/**
		 * Meta data of the log
		 */
		SearchDataModelDataStoreMeta logMeta = null;
	}
	public String[] getLogsIds()
	{
		return logsIds;
	}
	public void setLogsIds(String[] logsIds)
	{
		this.logsIds = logsIds;
	}
	
	
	
	
}
