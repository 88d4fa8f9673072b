package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.HashMap;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriter;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.site.SystemUserConext;

/**
 * Resumable indexer over a log's file data sources: it walks the files in order and resumes from
 * saved per-file metadata instead of rescanning from the start.
 */
public class DefaultIndexer extends IndexAdapter{
	public boolean RUN_FROM_LAST_INDEXED_DATA_SROUCE_ONLY=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runFromLastIndexedDataSourceOnly", false);
	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);
	protected static Logger debugLog = Logger.getLogger(Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.debugLog", "scanner"));
	
	protected LinearBrowsingManager lbm;
	protected String lbmId;
	protected IndexWriter indexWriter;
	protected HashMap dataSourceToMetaData = new HashMap();
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected VersionFileNamesMapper fileNamesMapper;
	protected boolean create = false;
	protected FileDataSource currentFileDs = null;
	protected MultiFilesDataSource mfds = null;
	protected LinearMultiDataSourceManager lmdsm;
	protected ZalmerioCharStream charStream = null;

	protected int currentFileDSpos;
	protected int fileDsCount;
	protected boolean needToUpdateMetaData = false;
	protected String previousMaxRefFile;
	protected String previousMaxRefKey;
	protected long previousMaxRefLen = -1;
	protected boolean isIndexWriter=true;
	protected boolean updateDataSource=true;
	protected boolean isMultiThreadedIndexing=false;
	protected DataReference maxCsDataRef=null;
	protected boolean cancel=false;
	protected boolean doClear=false;
	protected boolean dsChanged=false;
	protected boolean findLastIndexDataSource=true;
	protected int maxNumberOfIndexingAttempts=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxNumberOfIndexingAttempts", 10);
	protected long maxTimeForIndexingAttempts=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxTimeForIndexingAttempts", 1*60*60*1000);
	protected IndexingInfo indexingInfo=null;
	protected boolean writeDebug=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.debug", false);
	
	/**
	 * Returns the reference to continue indexing from, or null if none is known.
	 */
	private FileDataReference getNextDataSource(){
		boolean doWriteDebug=false;
		// In create mode with no last-indexed metadata there is nothing to resume, so indexing
		// starts from the beginning.
		if(create && lastFileDataSourceMetaWrapper==null){
			if(writeDebug){
				debugLog.error(getIndexNameAndId()+" - getNextDataSource(): return NULL in create mode");
			}
			return null;
		}

		
		boolean maxRefFileExists=maxRefFileExists();
		DataSourceWrapper currentFileDsWrapper=null;
		// This jump runs at most once per pass because findLastIndexDataSource is cleared below.
		// index() sets it again before each retry.
		if(RUN_FROM_LAST_INDEXED_DATA_SROUCE_ONLY && findLastIndexDataSource && lastFileDataSourceMetaWrapper!=null){
			int fileDsPosition=getFileDsPosition(lastFileDataSourceMetaWrapper);
			if(fileDsPosition!=-1){
				if(writeDebug){
					if(fileDsPosition==0){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): File ds position is 0 for "+getLastFileDataSourceMetaWrapperDesc());
					}
				}
				if(needToUpdateMetaData && isWriteMetaData()){
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Writing meta data for "+getLastFileDataSourceMetaWrapperDesc()+" !!!!");
					}

					// Files before the last indexed one are taken as complete. Their metadata is
					// rewritten newest to oldest so the names mapper knows them without a scan.
					for(int i=fileDsPosition-1;i>=0;i--){
						DataSourceWrapper dataSourceWrapper=lmdsm.getDataSourceWrapperAt(i);
						FileDataSource fds=updateCurrentFileDs(dataSourceWrapper);
						if(fds!=null){
							FileDataSourceMetaData m=createMetaData(fds);
							updateFileNamesMapperWithMetaData(m);
						}
					}
				}
				currentFileDSpos=fileDsPosition;
			}else{
				if(writeDebug){
					debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Failed to find file ds position for "+getLastFileDataSourceMetaWrapperDesc());
				}
				doWriteDebug=true;
			}
			findLastIndexDataSource=false;
		}
		if(doWriteDebug){
			printDataSourceToMetaDataMap(dataSourceToMetaData);
		}
		// The last wrapper is the file that may still be growing. It is only skipped as complete
		// when a max reference file exists.
		DataSourceWrapper lastDsWrapper=lmdsm.getDataSourceWrapperAt(lmdsm.getDataSourceCount()-1);
		while(currentFileDSpos<fileDsCount){
			currentFileDsWrapper=lmdsm.getDataSourceWrapperAt(currentFileDSpos);
			// Metadata is looked up by wrapper identity first, then by key from the previous run's
			// IndexingInfo, so wrappers rebuilt by an update still match.
			MetaDataWrapper wrapper=(MetaDataWrapper) dataSourceToMetaData.get(currentFileDsWrapper);
			if(wrapper==null && indexingInfo!=null){
				HashMap dataSourceKeysToMetaDataWrappers = indexingInfo.getDataSourceKeysToMetaData();
				if(dataSourceKeysToMetaDataWrappers!=null){
					wrapper = (MetaDataWrapper) dataSourceKeysToMetaDataWrappers.get(currentFileDsWrapper.getKey());
				}
			} 
			if(wrapper==null){
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): No meta data wrapper was found data source for data source wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return null;
			}
			FileDataSourceMetaData meta;
			String refKey;
			FileDataSourceMetaData dsMeta = (FileDataSourceMetaData) wrapper.getDsMeta();
			meta=(FileDataSourceMetaData)dsMeta;
			refKey=wrapper.getRefkey();
			// The wrapper's current size is compared with the saved length. If the saved length is
			// at least the current size, the file is treated as unchanged.
			long currentDsMetaLength=currentFileDsWrapper.getMetaData().getSize();
			if(meta==null){
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): No meta data exists in meta data wrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return null;
			}
			
			// The file that held the previous maximum reference has grown past the length saved at
			// that point. Resume there, using the saved key or, when it is null, the previous max
			// key. For example, previousMaxRefLen 500 and a saved length of 800 means indexing
			// resumes inside this file.
			if(previousMaxRefLen>0 && previousMaxRefFile!=null && previousMaxRefFile.length()>0 
				&& previousMaxRefFile.equals(currentFileDsWrapper.getID())
				&& previousMaxRefLen<(meta).getLength()){
				FileDataReference ref = (FileDataReference) DataReference.createInstanceFromKey(refKey == null ? previousMaxRefKey : refKey);
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Returning meta datawrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". previousMaxRefLen = "+previousMaxRefLen+", previousMaxRefFile = "+previousMaxRefFile+", meta.getLength() = "+(meta).getLength()+". Going to ref "+(ref!=null?ref.getKey():"NA")+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return ref;
			}
			// When the file is no longer than its saved length, and it is either not the last file
			// or a max reference file exists, skip it. Otherwise resume at its saved reference.
			if((meta).getLength()>=currentDsMetaLength && (currentFileDsWrapper!=lastDsWrapper || maxRefFileExists)){
				if(needToUpdateMetaData && isWriteMetaData()){
					currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
					FileDataSourceMetaData m=createMetaData(currentFileDs);
					updateFileNamesMapperWithMetaData(m);
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Writing meta data "+m+", currentFileDsPos = "+currentFileDSpos);
					}
				}
				currentFileDSpos++;
				continue;
			}else{
				// createInstanceFromKey may give null. The null check in the debug line allows for
				// this.
				FileDataReference ref = (FileDataReference) DataReference.createInstanceFromKey(refKey);
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Returning meta data wrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". meta.getLength() = "+(meta).getLength()+", currentDsMetaLength = "+currentDsMetaLength+". Going to ref "+(ref!=null?ref.getKey():"NA")+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return ref;
			}
		}
		return null;
	}

	/**
	 * Each file is set to read forward only, with line updates and view mode 3, before indexing
	 * reads it. updateCurrentDsWithCpuLimitation is applied last.
	 */
	protected FileDataSource updateCurrentFileDs(DataSourceWrapper dataSourceWrapper) {
		FileDataSource fileDataSource=(FileDataSource)dataSourceWrapper.getDataSource();
		fileDataSource.setForwardReadingOnly(true);
		fileDataSource.setUpdateLines(true);
		fileDataSource.setDataViewMode(3);
		updateCurrentDsWithCpuLimitation(fileDataSource);
		
		return fileDataSource;
	}
	
	/**
	 * When metadata writing is off this reports success, so callers behave the same either way.
	 */
	protected boolean updateFileNamesMapperWithMetaData(FileDataSourceMetaData meta){
		if(isWriteMetaData()){
			return fileNamesMapper.addMetaData(meta);
		}else{
			return true;
		}
	}

	/**
	 * Only dynamic multi-file sources are refreshed. fileDsCount is recomputed because update may
	 * add or remove files. An update failure is logged, and the source manager is still read
	 * again.
	 */
	protected void updateDataSource() {
		if(mfds!=null && mfds.isDynamicFile()){
			try{
				mfds.update();
			}catch(Exception e){
				log.error("Failed to update data source for log "+getIndexNameAndId(), e);
			}
			lmdsm=mfds.getDataSourceManager();
			fileDsCount=lmdsm==null?0:lmdsm.getDataSourceCount();
		}
	}
	protected String getIndexNameAndId() {
		return lbm!=null?lbm.getName()+" ("+lbm.getId()+")":"N/A";
	}
	protected String getIndexName() {
		return lbm!=null?lbm.getName():"N/A";
	}
	@Override
	public void index() {
		// In multi-threaded mode, or when no manager is attached yet, the manager is loaded
		// offline by id and init runs again. Either failure is audited and stops indexing.
		if((isMultiThreadedIndexing() || lbm==null) && lbmId!=null){
			try {
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
				lbmRequest.setLbmId(lbmId);
				lbm=SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
				if(lbm==null){
					AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "No log browsing manager to run indexing on", lbm));
					return;
				}
				if(request!=null){
					request.setIndexedObject(lbm);
				}
				if(!init()){
					AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Cannot start indexing log "+getIndexNameAndId(), lbm));
					return;
				}
			} catch (Exception e) {
				log.error("Failed to get log browsing manager from log "+getIndexNameAndId(), e);
			}
		}
		AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Start indexing log "+getIndexNameAndId(), lbm));
		LogIndexingRequest r=(LogIndexingRequest)request;
		verifyDataLastModified();
		// This copy is taken after the load above so the searcher refresh uses the manager
		// actually indexed.
		String lbmId=lbm!=null?lbm.getId():null;
		try{
			// At most three passes. A pass repeats only when the data source changed or the index
			// was fixed. A deleted index ends indexing without the finish audit or the searcher
			// refresh.
			for(int i=0;i<3 && !cancel;i++){
				if(i>=1){
					if(setIndexingRequest(r,true)){
						if(log.isDebugEnabled()){
							log.debug("Reinit for log indexing. i = "+i+", lbm = "+getIndexNameAndId());
						}
						if(writeDebug){
							debugLog.error(getIndexNameAndId()+" - index(): Reinit for log indexing. i = "+i);
						}
					}else{
						break;
					}
				}
				indexingInfo=index0();
				if(indexingInfo!=null){
					// On the third pass a fixed index gets exactly one extra index0 before the
					// loop stops.
					if(indexingInfo.indexFixed && i==2){
						if(setIndexingRequest(r,true)){
							if(log.isDebugEnabled()){
								log.debug("Reinit for log indexing. i = "+i+", lbm = "+getIndexNameAndId());
							}
							if(writeDebug){
								debugLog.error(getIndexNameAndId()+" - index(): Reinit for log indexing. i = "+i);
							}
							indexingInfo=index0();
						}
						break;
					}
				}
				// This dereferences indexingInfo, so index0 is assumed to return non-null here.
				if(!dsChanged && !indexingInfo.indexFixed && !indexingInfo.indexDeleted){
					break;
				}
				if(indexingInfo.indexDeleted){
					return;
				}
				findLastIndexDataSource=true;
			}
			
			if(!isMultiThreadedIndexing() && indexWriter!=null 
					&& doIndexing() && request.isValidateData() && isIndexWriter() && indexingInfo!=null){
				long start=System.currentTimeMillis();
				// These catch-up passes keep indexing newly appended data. They stop after
				// maxNumberOfIndexingAttempts (-1 means no count limit), after
				// maxTimeForIndexingAttempts ms (one hour by default), on cancel, once
				// maxCsDataRef is set, or when nothing is left to index.
				for(int i=0;(i<maxNumberOfIndexingAttempts || maxNumberOfIndexingAttempts==-1) && !cancel && maxCsDataRef==null && missingIndexing() && setIndexingRequest(r,true)
						&& System.currentTimeMillis()-start<=maxTimeForIndexingAttempts;i++){
					if(indexingInfo!=null){
						// Progress from the previous pass is dropped so each pass reports only its
						// own progress.
						indexingInfo.indexingProgressInfo=null;
					}
					if(log.isDebugEnabled()){
						log.debug("Indexing new data for lbm = "+getIndexNameAndId());
					}
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - index(): Indexing new data");
					}
					indexingInfo=index0();
				}
			}
			String indexingSummary="";
			if(indexingInfo!=null){
				indexingSummary=indexingInfo.getSummary();
			}
			if(isIndexWriter()){
				AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Finished indexing log "+getIndexNameAndId()+(isIndexWriter()?". Indexing summary: \n"+indexingSummary:""), lbm));
			}
			if(lbmId!=null){
				try {
					// A short pause comes before the default searcher is refreshed with the new
					// index.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
			}
		}catch(Throwable t){
			// The failure may be memory exhaustion, so collection is asked for before building the
			// diagnostic text.
			Runtime.getRuntime().gc();
			String currentPos="";
			if(charStream!=null){
				try{
					currentPos=getCurrentReaderAsString();
					if(currentPos!=null && currentPos.length()>0)currentPos=" at "+currentPos;
					String image="";
					image=charStream.GetImage();
					if(image!=null){
						// The last token is cut to 200 characters so the log line stays bounded.
						if(image.length()>200)image=image.substring(0, 200)+"...";
						currentPos+="; last token:"+image;
					}
					int totalNumOfTerms =DefaultIndexingHelper.countTerms(lbm.getId());
					currentPos+=", number of terms in index:"+totalNumOfTerms;
				}catch(Exception e){
				}
			}
			log.error("Failed to execute indexing for log "+getIndexNameAndId()+currentPos, t);
		}finally{
			// Whatever the outcome, a cancelled run with doClear set clears its partial work.
			if(isCanceled() && doClear){
				clear(false);
			}
		}
	}
}
