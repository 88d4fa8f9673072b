package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.util.InfoStream;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.ZipDataSourceWrapper;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.FileUtil;

public class DefaultIndexer extends IndexAdapter {

	public final static String DATE_TERMS_RESOLUTION_STR = Configuration.getInstance().getPropertiesManager().getProperty(
			"index.adapters.defaultadapter.dateFieldsResolution", "minute");
	
	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

	protected LinearBrowsingManager lbm;
	protected String lbmId;
	
	protected HashSet supportedTypesSet = new HashSet();
	protected HashMap dataSourceToMetaData = new HashMap();
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected VersionFileNamesMapper fileNamesMapper;
	protected LinearMultiDataSourceManager lmdsm;
	protected int currentFileDSpos;
	protected int fileDsCount;
	
	protected String previousMaxRefFile;
	protected String previousMaxRefKey;
	
	// management
	protected boolean isIndexWriter = true;
	protected boolean writeMetaData = true;
	protected boolean isMainIndexer = true;
	protected boolean updateDataSource = true;
	protected boolean disposeLbm = true;
	protected boolean updateIndex = true;
	protected boolean checkAgainstIndexMaxRefInfo = false;
	protected boolean updateSlotIndexSize = true;
	protected boolean indexMaxRefInfoForceSave = false;
	protected boolean isMultiThreadedIndexing = false;

	protected DataReference minCsDataRef = null;
	protected DataReference maxCsDataRef = null;
	
	protected IndexingInfo indexingInfo = null;
	
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	protected Future<?> processingFileUpdateFuture = null;
	protected ProcessingFileUpdateRunnable processingFileUpdateRunnable = null;
	
	private static final AtomicInteger MESSAGE_ID;
	
	protected int getFileDsPosition(MetaDataWrapper metaDataWrapper) {
		if (lmdsm != null && metaDataWrapper != null) {
			DataSourceMetaData meta = metaDataWrapper.getDsMeta();
			
			DataSourceWrapper dsw = null;
			if (meta != null) {
				int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
				if (index >= 0) {
					dsw = lmdsm.getDataSourceWrapperAt(index);
					// Only a zip wrapper or a file data source whose wrapper still matches the
					// stored meta counts as the direct hit; otherwise the scans below run.
					if ((dsw instanceof ZipDataSourceWrapper || dsw.getDataSource() instanceof FileDataSource)							&& dsw.metaDataMatches(meta)) {	
						// A hit before currentFileDSpos means that file was already passed, so
						// there is nothing left to index from it and -1 is returned without
						// scanning.
						if (index >= currentFileDSpos) {
							return index;
						
						} else {
							// no missing data after index position for previous last ds
							return -1;
						}
					}
				}
			}
			
			// Fallback scans only positions from currentFileDSpos up to fileDsCount, first by meta
			// match and then by wrapper identity; -1 means the file was not found in that range.
			int dsPos = -1;
			for (int i=currentFileDSpos; i<fileDsCount; i++) {
				if (dataSourceMatches(i, meta)) {
					dsPos = i;
					break;
				}
			}
			
			if (dsPos == -1) {
				dsw = getDataSourceWrapper(meta);
				if (dsw != null) {
					// Reference comparison on purpose: the wrapper resolved from the meta must be
					// the very instance held by the manager at that position.
					for (int i=currentFileDSpos; i<fileDsCount; i++) {
						if (dsw == lmdsm.getDataSourceWrapperAt(i)) {
							dsPos = i;
							break;
						}
					}
				}
			}
			
			return dsPos;
		}
		return -1;
	}
	
	/**
	 * Estimates bytes still unindexed: the growth of the last indexed file plus the full length of
	 * every later file. Example: stored length 400, current length 1000, two later files of 500
	 * each gives 600 + 1000 = 1600. Returns -1 when the position or file meta is unavailable.
	 */
	protected long getDelta() {
		if (lmdsm != null && lastFileDataSourceMetaWrapper != null) {
			int dsPos = getFileDsPosition(lastFileDataSourceMetaWrapper);
			
			if (dsPos != -1) {
				DataSourceMetaData meta = lastFileDataSourceMetaWrapper.getDsMeta();
				if (meta instanceof FileDataSourceMetaData) {
					long delta = 0;
					FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData) meta;
					long metaLength = fdsMeta.getLength();
					
					for(int i=dsPos; i<fileDsCount; i++) {
						// Positions below fileDsCount are assumed to hold file data sources;
						// another type here would throw ClassCastException.
						FileDataSource ds = (FileDataSource) lmdsm.getDataSourceAt(i);
						if (ds != null) {
							long length = ds.getLength();
							// Only the first file was partly indexed, so only its stored length is
							// subtracted; a file that shrank gives a negative contribution.
							if (i == dsPos) {
								length -= metaLength;
							}
							delta += length;
						}
					}
					
					return delta;
				}
			}
		}
		
		return -1;
	}
	
	protected void checkIndex() throws Exception {
		DefaultIndexingHelper.checkIndex(
				lbm.getId(),
				true,
				false,
				status);
	}
	
	protected void updateCurrentDsWithCpuLimitation(FileDataSource fileDataSource) {
		if (fileDataSource != null) {
			CPULimitation cpuLimitation = new CPULimitation(getCpuLimit(), getMinCalls(), getMinTime());
			fileDataSource.setCpuLimit(cpuLimitation);
		}
	}
	
	/**
	 * Besides returning the stored info, sets checkAgainstIndexMaxRefInfo, updateSlotIndexSize and
	 * indexMaxRefInfoForceSave, so callers must read those flags after this call. A missing path
	 * or file returns null with checking off and slot size updates on.
	 */
	protected IndexMaxRefInfo loadIndexMaxRefInfo(String path) {
		if (path != null && new File(path).exists()) {
			boolean isSameRef = false;
			boolean dsWrapperFound = true;
			IndexMaxRefInfo indexMaxRefInfo = null;
		
			Object ser = null;
			try {
				ser = FileUtil.readFromSerializedFile(path);
				
			} catch (Exception e) {
				// An unreadable file is handled like a missing wrapper: no check against stored
				// info, no slot size update, and a forced save.
				dsWrapperFound = false;
				log.error("Failed to load index max ref properties from " + path, e);
			}
			
			if (ser instanceof IndexMaxRefInfo) {
				indexMaxRefInfo = (IndexMaxRefInfo) ser;
				
				String refKey = indexMaxRefInfo.maxRefKey;
				String fileName = indexMaxRefInfo.maxRefFileName;
				
				// Same ref only when both the stored key and file name equal the previous ones;
				// with no previous key isSameRef stays false.
				if (previousMaxRefKey != null) {
					isSameRef = previousMaxRefKey.equals(refKey);
				}
				
				if (previousMaxRefFile != null && isSameRef) {
					isSameRef = previousMaxRefFile.equals(fileName);
				}
				
				VersionFileNamesMapper maxRefPropFileNamesMapper = 
						indexMaxRefInfo.fileNamesMapper;
				
				// The stored file name is resolved through the stored mapper, then the info is
				// rebased onto the current file name and the current mapper so later comparisons
				// use current names.
				if (maxRefPropFileNamesMapper != null) {
					FileDataSourceMetaData meta = maxRefPropFileNamesMapper.getFileMetaData(
							fileName);
					
					if (meta != null) {
						DataSourceWrapper wrapper = getDataSourceWrapper(meta);
						if (wrapper != null) {
							DataSource ds = wrapper.getDataSource();
							if (ds instanceof FileDataSource) {
								FileDataSource fds = (FileDataSource) ds;
								indexMaxRefInfo.maxRefFileDsMeta = meta;
								indexMaxRefInfo.maxRefFileName = fds.getName();
								indexMaxRefInfo.fileNamesMapper = fileNamesMapper;
							}
						} else {
							//unable to get wrapper for max ref file
							dsWrapperFound = false;
						}
					}
				}
			}
			
			// Same ref: stored info adds nothing, so slot size updates go on. Different ref:
			// indexing is checked against the stored info and slot size updates are held back.
			if (dsWrapperFound) {
				if (isSameRef) {
					checkAgainstIndexMaxRefInfo = false;
					updateSlotIndexSize = true;
					
				} else {
					checkAgainstIndexMaxRefInfo = true;
					updateSlotIndexSize = false;
				}
			} else {
				checkAgainstIndexMaxRefInfo = false;
				updateSlotIndexSize = false;
				indexMaxRefInfoForceSave = true;
			}
	
			return indexMaxRefInfo;
			
		} else {
			checkAgainstIndexMaxRefInfo = false;
			updateSlotIndexSize = true;
			return null;
		}
	}
	
	/**
	 * Serialized to disk; changing fields or serialVersionUID makes existing files fail to load,
	 * which loadIndexMaxRefInfo handles by forcing a save.
	 */
	protected static class IndexMaxRefInfo implements Serializable {
		private static final long serialVersionUID = -1752826025505091807L;
		
		protected VersionFileNamesMapper fileNamesMapper;	
		protected String maxRefKey = null;
		protected String maxRefFileName = null;
		protected FileDataSourceMetaData maxRefFileDsMeta = null;
		
		public IndexMaxRefInfo(VersionFileNamesMapper fileNamesMapper) {
			this.fileNamesMapper = fileNamesMapper;
		}
	}
	
	/**
	 * Any running updater is stopped first so at most one touches the in-process file.
	 */
	protected void startProcessingFileUpdateThread(File inProcessFile) {
		stopProcessingFileUpdateThread();
		
		processingFileUpdateRunnable = new ProcessingFileUpdateRunnable(inProcessFile);
		processingFileUpdateFuture = Configuration.generalCacheThreadPool.submit(
				processingFileUpdateRunnable);
	}
	
	protected void stopProcessingFileUpdateThread() {
		// Fields are copied to locals before use so a concurrent reset between the checks cannot
		// lead to a null dereference.
		Future<?> currStreamingFuture = processingFileUpdateFuture;
		ProcessingFileUpdateRunnable currentProcessingFileUpdateRunnable = processingFileUpdateRunnable;
		if (currentProcessingFileUpdateRunnable != null) {
			currentProcessingFileUpdateRunnable.stop();
			if (currStreamingFuture != null) {
				// cancel(false) does not interrupt; the loop ends after its current sleep once
				// stop() clears the flag.
				currStreamingFuture.cancel(false);
			}
		}
		processingFileUpdateFuture = null;
		processingFileUpdateRunnable = null;
	}
	
	/**
	 * Touches the in-process file's modification time every 10 seconds while indexing runs,
	 * marking the work as alive. An interrupt during sleep ends the loop at once.
	 */
	class ProcessingFileUpdateRunnable implements Runnable {
		
		ProcessingFileUpdateRunnable(
				File inProcessFile) {
			
			this.inProcessFile = inProcessFile;
		}
		
		/**
		 * Written by stop() on another thread without volatile, so the loop may observe the change
		 * late.
		 */
		boolean update = true;
		File inProcessFile = null;

		@Override
		public void run() {
			while(update) {
				try {
					Thread.sleep(10*1000);
				} catch(Exception e) {
					return;
				}
				
				// A file that no longer exists is skipped silently; only a failed touch of an
				// existing file is reported.
				if (inProcessFile.exists() && !inProcessFile.setLastModified(System.currentTimeMillis())) {
					log.error("Failed to update process file for log " + 
							getIndexNameAndId());
					status.setCurrentStatus("Failed to update process file for log " + 
							getIndexName());
				}
			}
		}
		
		public void stop() {
			update = false;
		}
	}
	
	
	
	@Override
	public void addProcessInfo(IndexingRequest request) {
		// Without a request the process is registered under the system user context.
		UserContext context = request != null ? request.getUserContext() : SystemUserConext.getSystemUserContext();
		
		String name = "N/A";
		ModuleMember mm = null;
		
		if (lbm != null) {
			name = lbm.getName();
			
		} else if (request != null && request.getIndexedObject() != null) {
			Object obj = request.getIndexedObject();
			if (obj instanceof String) {
				String lbmId = (String) obj;
				try {
					mm = SiteManagment.getInstance().getModuleMember(lbmId);
					if (mm != null) {
						name = mm.getName();
					}
				} catch(IOException e) {
					log.error("Failed to get module member from id " + lbmId, e);
				}
			}
		}
		
		CPULimitation cpuLimitation = null;
		// -1 means no CPU limit, so no limitation is attached to the process info.
		if (getCpuLimit() != -1) {
			cpuLimitation = new CPULimitation(getCpuLimit());
		}
		
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = request != null ? request.getInitiator() : null;
		if (desc == null) {
			desc = "Log indexing";
		}
		
		// The richest available source picks the overload: the lbm, else the resolved module
		// member, else name only.
		if (lbm != null) {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation,
					lbm);
			
		} else if (mm != null) {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation,
					mm.getType(),
					mm.getId(), 
					mm.getName(),
					null);
			
		} else {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation);
		}
		
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	@Override
	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		// Cleared even when null so repeated calls do nothing.
		processInfo = null;
	}
	
	
	@Override
	public String transformToDateString(long time) {
		// The resolution comes from configuration ("minute" by default); an unknown value yields
		// null rather than a date string.
		ZalmerioDateTools.ZalmerioResolution res = ZalmerioDateTools.ZalmerioResolution.getResolution(DATE_TERMS_RESOLUTION_STR);
		if (res != null) {
			return ZalmerioDateTools.timeToString(time, res);
		}
		return null;
	}

	@Override
	public long transformStringToTime(String dateString) {
		// Returns -1 when the string cannot be parsed; the error is logged, not thrown.
		long time = -1;
		try {
			time = ZalmerioDateTools.stringToTime(dateString);
		
		} catch(ParseException e) {
			log.error("Failed to transform date string " +
					dateString + " for log " + getIndexNameAndId(), e);
		}
		return time;
	}

	public boolean isWriteMetaData() {
		return writeMetaData;
	}

	public void setWriteMetaData(boolean writeMetaData) {
		this.writeMetaData = writeMetaData;
	}

	@Override
	public IndexingInfo getIndexingInfo() {
		return indexingInfo;
	}

	public HashSet getSupportedTypesSet() {
		return supportedTypesSet;
	}

	public void setSupportedTypesSet(HashSet supportedTypesSet) {
		this.supportedTypesSet = supportedTypesSet;
	}

	public boolean isIndexWriter() {
		return isIndexWriter;
	}

	public void setIndexWriter(boolean isIndexWriter) {
		this.isIndexWriter = isIndexWriter;
	}

	public boolean isMainIndexer() {
		return isMainIndexer;
	}

	public void setMainIndexer(boolean isMainIndexer) {
		this.isMainIndexer = isMainIndexer;
	}

	public boolean isDisposeLbm() {
		return disposeLbm;
	}

	public void setDisposeLbm(boolean disposeLbm) {
		this.disposeLbm = disposeLbm;
	}

	public MetaDataWrapper getLastFileDataSourceMetaWrapper() {
		return lastFileDataSourceMetaWrapper;
	}

	public void setLastFileDataSourceMetaWrapper(
			MetaDataWrapper lastFileDataSourceMetaWrapper) {
		this.lastFileDataSourceMetaWrapper = lastFileDataSourceMetaWrapper;
	}

	public void setIndexingInfo(IndexingInfo indexingInfo) {
		this.indexingInfo = indexingInfo;
	}

	public boolean isUpdateDataSource() {
		return updateDataSource;
	}

	public void setUpdateDataSource(boolean updateDataSource) {
		this.updateDataSource = updateDataSource;
	}

	public boolean isUpdateIndex() {
		return updateIndex;
	}

	public void setUpdateIndex(boolean updateIndex) {
		this.updateIndex = updateIndex;
	}
	
	protected String getLastFileDataSourceMetaWrapperDesc() {
		if (lastFileDataSourceMetaWrapper != null) {
			DataSourceMetaData meta = lastFileDataSourceMetaWrapper.getDsMeta();
			String dsName = meta != null ? meta.getDsName() : "NA";
			
			String blockInfoDesc = null;
			if (meta instanceof FileDataSourceMetaData) {
				FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData) meta;
				BlockInfo[] blockInfo = fdsMeta.getBlocks();
				if (blockInfo != null) {
					blockInfoDesc = "block infos length = " + blockInfo.length;
					
					for (int i=0; i<blockInfo.length; i++) {
						byte[] bytes = blockInfo[i] != null ? blockInfo[i].getBytes() : null;
						
						if (blockInfo[i] == null) {
							blockInfoDesc += ", block info " + i + ": NULL";
						} else if (bytes == null) {
							blockInfoDesc += ", block info " + i + " bytes: NULL";
						} else {
							blockInfoDesc += ", block info " + i + " bytes length = " + bytes.length;
						}
					}
				}
			}
			
			if (blockInfoDesc == null) {
				blockInfoDesc = "block infos: NULL";
			}
			
			String refKey = lastFileDataSourceMetaWrapper.getRefkey();
			
			return "lastFileDataSourceMetaWrapper: dsName = " + dsName + 
					", ref key = " + refKey + ", " + blockInfoDesc;
			
		} else {
			return "lastFileDataSourceMetaWrapper: NULL";
		}
	}
	
	protected String getFileDsDescription(FileDataSource fds) {
		if (fds != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("length = " + fds.getLength());
			sb.append(", last modified: " + fds.getLastModified());
			
			return sb.toString();
		} else {
			return "NULL";
		}
	}
	
	protected String getDataSourceWrapperToString(DataSourceWrapper dsWrapper) {
		if (dsWrapper == null) {
			return "NULL";
		}
		
		DataSource ds = dsWrapper.getDataSource();
		String id = (ds != null ? ds.getID() : "NA");
		long dsSize = (ds != null ? ds.getSize() : -1);
		
		String key = dsWrapper.getKey();
		return "key = " + key + ", id = " + id + ", size = " + dsSize;
	}
	
	protected String getMetaDataWrapperToString(MetaDataWrapper mdWrapper) {
		if (mdWrapper == null) {
			return "NULL";
		}
		
		DataSourceMetaData meta = mdWrapper.getDsMeta();
		String metaStr = "NA";
		if (meta instanceof FileDataSourceMetaData) {
			metaStr = ((FileDataSourceMetaData) meta).toString();
		}
		
		String metaDataFileName = mdWrapper.getMetaDataFileName();
		String refKey = mdWrapper.getRefkey();
		return "meta = " + metaStr + ", meta data file name " + metaDataFileName +
				", ref key = " + refKey;
	}
	
	protected String printDataSourceToMetaDataMap(HashMap<DataSourceWrapper, MetaDataWrapper> dataSourceToMetaData) {
		
		StringBuffer sb = new StringBuffer();
		if (dataSourceToMetaData == null) {
			return "NULL";
		}
		
		sb.append("size = " + dataSourceToMetaData.size());
		
		for (Iterator<Map.Entry<DataSourceWrapper, MetaDataWrapper>> it = dataSourceToMetaData.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<DataSourceWrapper, MetaDataWrapper> entry = it.next();
			String dsWrapperStr = getDataSourceWrapperToString(entry.getKey());
			String mdWrapperStr = getMetaDataWrapperToString(entry.getValue());
			sb.append("; dsWrapper = " + dsWrapperStr + ", mdWrapper = " + mdWrapperStr);
		}
		
		return sb.toString();
	}

	/**
	 * True when the log's last stored data reference is beyond the last indexed reference, so
	 * stored data has not been fully indexed. Any missing piece gives false. indexingInfo must not
	 * be null.
	 */
	protected boolean missingIndexing() {
		String indexingInfoLastRef = indexingInfo.getMaxRefKey();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			LogDataInfo logDataInfo = logInfo.getLogDataInfo();
			if (logDataInfo != null) {
				String lastDataInfoRefKey = logDataInfo.getLastDataRef();
				
				if (indexingInfoLastRef != null && lastDataInfoRefKey != null) {
					StoreFileDataReference lastDataInfoRef = 
							StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					
					StoreFileDataReference lastIndexingInfoRef = 
							StoreFileDataReference.createStoreFileDataReference(indexingInfoLastRef);

					if (lastDataInfoRef != null && lastIndexingInfoRef != null &&
							lastDataInfoRef.compareToDataRef(lastIndexingInfoRef) > 0) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public boolean isMultiThreadedIndexing() {
		return isMultiThreadedIndexing;
	}

	public void setMultiThreadedIndexing(boolean isMultiThreadedIndexing) {
		this.isMultiThreadedIndexing = isMultiThreadedIndexing;
	}

	public DataReference getMinCsDataRef() {
		return minCsDataRef;
	}

	public void setMinCsDataRef(DataReference minCsDataRef) {
		this.minCsDataRef = minCsDataRef;
	}

	public DataReference getMaxCsDataRef() {
		return maxCsDataRef;
	}

	public void setMaxCsDataRef(DataReference maxCsDataRef) {
		this.maxCsDataRef = maxCsDataRef;
	}

	/**
	 * Routes Lucene InfoStream messages into this class's logger at a fixed level. Each instance
	 * takes a sequential id from MESSAGE_ID so lines from different streams can be told apart.
	 */
	static class LogInfoStream extends InfoStream {
	  Level level;
	  int messageID;

	  public LogInfoStream(Level level) {
	    this.level = level;
	    messageID = MESSAGE_ID.getAndIncrement();
	  }
	  
	  public void message(String component, String messagae) {
		  
		  log.log(
				  level,
				  component + " " + messageID + ": " + messagae);
	  }

	  /**
	   * Every component is enabled; filtering is left to the logger level.
	   */
	  public boolean isEnabled(String s) {
		  return true;
	  }
	  
	  public void close() throws IOException {
	  }
	}

}
