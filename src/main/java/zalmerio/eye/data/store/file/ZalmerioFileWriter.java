/*
 * Buffers incoming Persistable records in memory as multi-persistable blocks, writes them through
 * a ZalmerioFileHandler to main or temp store files, and records DataCommits; it also deletes aged
 * blocks and rewrites store files split by time. setRequest must come before init, because init,
 * createWriteRequest and createOptimizeFileHandlerRequest read the directory, key and file name
 * from that request, and init builds the reader only once the handler initialises. addData grows
 * the inherited current block and calls flush when the buffered size reaches the RAM buffer; flush
 * writes the blocks and may commit once the commit interval has passed. commit and close write
 * whatever remains, including the last partial block, and make a final commit. deleteData and
 * optimize work on the handler's StoreFilesInfo and use the reader to build delete requests and to
 * read blocks.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitFilter;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataWriter;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableDetailsMap;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

/*
 * File Persisted Object Writer and Maintainer
 */
public abstract class ZalmerioFileWriter extends ZalmerioDataWriter
{
    /**
     * In-memory buffer size in megabytes, 16 by default; ramBufferSize turns it into bytes once,
     * and shouldFlushData compares the buffered size against that byte count.
     */
    protected long RAM_BUFFER_SIZE_MB = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.ramBufferSizeMB", 16L);
    /**
     * Unit of the split window used by optimize; the split interval is count times unit, so the
     * defaults give seven units of DateUtil.DAY, and each unit before the cutoff gets its own
     * optimized file.
     */
    protected long SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.splitIntervalsUnitOfOptimizedFile",
            DateUtil.DAY);
    protected int SPLIT_INTERVALS_COUNT_OF_OPTIMIZED_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.splitIntervalsCountOfOptimizedFile", 7);
    /**
     * Unit of the recent window that optimize never splits; because the cutoff is at or before the
     * current unit start minus this interval, all blocks inside the window land in a single output
     * file.
     */
    protected long NON_SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.nonSplitIntervalsUnitOfOptimizedFile",
            DateUtil.DAY);
    protected int NON_SPLIT_INTERVALS_COUNT_OF_OPTIMIZED_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.nonSplitIntervalsCountOfOptimizedFile", 7);
    
	/**
	 * Minimum milliseconds between periodic commits made by flush; the default is DateUtil.MINUTE,
	 * and -1 turns periodic commits off.
	 */
	protected long COMMIT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.commitInterval", DateUtil.MINUTE);
	/**
	 * Used instead of COMMIT_INTERVAL while isRewrite is true; the default of 300000 ms is five
	 * minutes.
	 */
	protected long COMMIT_INTERVAL_DURING_RECONSTRUCT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.commitIntervalDuringReconstruct", 300000L);

    protected String key;
    protected FilePersistencyFactory factory;
    /**
     * Template request set by setRequest; its directory, key, file name and keep-open flag seed
     * the handler and every write request, so it must be set before init.
     */
    protected FileHandlerRequest request;
    /**
     * Shared with the reader when one is passed to the constructor; init replaces it with a fresh
     * handler.
     */
    protected ZalmerioFileHandler fileHandler;
    protected ZalmerioFileReader reader;
    /**
     * Holds the handler's response to the latest write made by flush, which is the temp-file write
     * when both writes run.
     */
    protected FileHandlerResponse response;
    
    /**
     * Computed once at construction, so later changes to RAM_BUFFER_SIZE_MB do not change it.
     */
    protected long ramBufferSize = ZalmerioUtil.getSizeInBytes(RAM_BUFFER_SIZE_MB, 3);
    /**
     * -1 means no cap: addData then starts a new block only when the current one refuses data, and
     * writeToTempFile never picks a block, since no size of zero or more is below -1.
     */
    protected long maxBlockDataSize = -1;
    /**
     * Switches flush to COMMIT_INTERVAL_DURING_RECONSTRUCT and marks non-final commits as made
     * during reconstruction.
     */
    protected boolean isRewrite = false;
    protected boolean useOnlineDataSourceForRewrite = false;
    protected boolean lastDataAdded = true;
    /**
     * Set after each flush and cleared when addData adds data; commit(false) returns at once while
     * it is true.
     */
    protected boolean flushed = false;
    protected boolean interrupted = false;
    
    /**
     * Start of the current commit interval; stays -1 until the first flush(boolean) call sets it
     * to the current time, so the first periodic commit waits a full interval.
     */
    protected long lastCommitTime = -1;
    protected long lastFlushTime = -1;
    /**
     * When true, commit0 sends an empty commit that also removes earlier commits.
     */
    protected boolean isEmpty = false;
    
    /**
     * Enables console messages with flush sizes and commit times.
     */
    protected boolean print = false;
    
    protected static final Logger log = Logger.getLogger(ZalmerioFileWriter.class);
    
    public ZalmerioFileWriter(FilePersistencyFactory factory)
    {
        this.factory = factory;
    }
    
    /**
     * Reuses the reader's handler so reads and writes go through one ZalmerioFileHandler; a null
     * reader leaves both fields null until init.
     */
    public ZalmerioFileWriter(FilePersistencyFactory factory, ZalmerioFileReader reader)
    {
        this.factory = factory;
        if (reader != null) {
            this.reader = reader;
            this.fileHandler = reader.fileHandler;
        }
    }

    /**
     * Builds a new handler from the request's directory and key, replacing any handler taken from
     * a reader, and creates the reader only when the handler initialises; returns the handler's
     * init result.
     */
    @Override
    public boolean init()
    {
        fileHandler = new ZalmerioFileHandler();
        fileHandler.setDirectory(request.getDirectory());
        fileHandler.setKey(request.getKey());
        boolean result = fileHandler.init();
        if (result)
        	initReader(); 
        return result;
    }
    
    /**
     * The reader is built on the request's directory and shares this writer's handler and factory.
     */
    protected void initReader()
    {
        File directory = new File(request.getDirectory());
        reader = new ZalmerioFileReader(directory, fileHandler, factory);
    }
    
    public void update() 
    {
    }
    
    /**
     * Starts a new block when there is none, the current one refuses the record, or a cap is set
     * and the current block already holds at least maxBlockDataSize bytes. Returns true only when
     * this call flushed buffered blocks. Example: with a 1000-byte cap and a current block of 1000
     * bytes, the next record opens a new block, after a flush if the buffered size has reached
     * ramBufferSize.
     */
    @Override
    public boolean addData(Persistable data) throws Exception 
    { 
    	boolean canAddData = current == null || current.canAddData(data); 
        
       	boolean dataWritten = false;
    	if (current == null || !canAddData || 
                (maxBlockDataSize != -1 && current.getDataSize() >= maxBlockDataSize))
        {
			// Flushing with flushCurrent false writes the finished blocks but not a temp-file
			// candidate; if it throws, the record is not added and false is returned.
			if (current != null && shouldFlushData()) {
        		try {
					flush(false);
					dataWritten = true;
        		} catch (Exception e) {
        			log.error("Failed to flush data", e);
					return false;
				}
        	}
    		
    		// The new block is registered through the inherited addPersistable before the record
    		// goes into it.
    		current = factory.getMultiPersistable();
    		addPersistable(current);
        }
        current.addData(data);
        // Running total that shouldFlushData compares with ramBufferSize.
        persistablesSize += data.getDataSize();
        if (flushed)
        	flushed = false; 
		return dataWritten;
    }
    
  
    protected static class PersistableBytes 
    {
		byte[] closed;
    	byte[] open;
    	
		public PersistableBytes(byte[] closed, byte[] open)
		{
			this.closed = closed;
			this.open = open;
		}
    }
    
	/**
	 * Writes every buffered block, a last partial one included, and commits only if the commit
	 * interval has passed.
	 */
	protected void flush() throws Exception
    {
    	flush(true);
    }
    
    /**
     * Picks the interval by isRewrite and commits only when collection jobs may run, the interval
     * is not -1 and it has elapsed since lastCommitTime. Example: with a 60000 ms interval and the
     * first flush at time t, a flush at t+30 s writes without committing and one at t+61 s
     * commits.
     */
    protected void flush(boolean flushCurrent) throws Exception
    {
    	if (lastCommitTime == -1)
    		lastCommitTime = System.currentTimeMillis();
    	long commitInterval = isRewrite() ? COMMIT_INTERVAL_DURING_RECONSTRUCT : COMMIT_INTERVAL;
    	boolean commitHandler = Configuration.canRunCollectionJobs() && commitInterval != -1 && 
    		lastCommitTime != -1 && 
				System.currentTimeMillis() - lastCommitTime >= commitInterval;
		flush(commitHandler, flushCurrent);
	}
    	
    /**
     * Does nothing, and keeps the buffer, when there is no handler. Otherwise prepares each
     * buffered block, writes the main-file blocks and then the temp candidates, each set as one
     * request, commits non-finally if asked, and clears the buffer according to flushCurrent.
     */
    protected void flush(boolean commitHandler, boolean flushCurrent) throws Exception
    {
        if (fileHandler != null)
        {
            if (print)
                System.out.println("Flushing data with size " + ZalmerioUtil.formatSize(persistablesSize));
            
        	// One request serves both writes; only its temp flag and data array change between
        	// them.
        	FileHandlerRequest writeRequest = createWriteRequest();
        	
        	List<FilePersistable> mainFilePersistables = new ArrayList<>();
        	List<FilePersistable> tempFilePersistables = new ArrayList<>();
        	
            boolean writeToTempFile;
            for (int i = 0; i < persistables.size(); i++) {
            	FilePersistable persistable = persistables.get(i);
				// Each block gets a fresh details map before it is classified.
				persistable.prepareData(new PersistableDetailsMap());
            	
                writeToTempFile = writeToTempFile(persistable, i);
                if (writeToTempFile) {
                	// With flushCurrent false a temp candidate is left out here and not written in
                	// this call.
                	if (flushCurrent) 
                		tempFilePersistables.add(persistable);                    
                } else {
               	 	mainFilePersistables.add(persistable);
                }
            }
            if (mainFilePersistables.size() > 0) {
           	 	writeRequest.setWriteToTempFile(false);
           	 	writeRequest.setDatas(mainFilePersistables.toArray(new FilePersistable[mainFilePersistables.size()]));
           	 	response = fileHandler.writePersistableData(writeRequest);
           	 	postFlush();
            }
            if (tempFilePersistables.size() > 0) {
            	writeRequest.setWriteToTempFile(true);
            	writeRequest.setDatas(tempFilePersistables.toArray(new FilePersistable[tempFilePersistables.size()]));
            	response = fileHandler.writePersistableData(writeRequest);
            	postFlush();
            }

			// commit0(false) is a non-final commit, so during a rewrite it is flagged as during
			// reconstruction; lastCommitTime restarts after it.
			if (commitHandler) {
				if (print) {
					System.out.println("commit at " + new Date());
				}
				commit0(false);
				lastCommitTime = System.currentTimeMillis();
			}
			// Marks the buffer as written so a following commit(false) returns true without
			// flushing or committing again.
			flushed = true;

			clearPersistables(flushCurrent);
        }
    }

    /**
     * Only the last buffered block can go to the temp file, and only when it is smaller than
     * maxBlockDataSize. Example: with a cap of 1000 and blocks of 1000, 1000 and 400 bytes, only
     * the 400-byte block at index 2 goes to the temp file.
     */
    protected boolean writeToTempFile(FilePersistable persistable, int i)
	{
		// by default write to temp file if last block has size less than max block data size
		if (i == persistables.size() - 1 && persistable.getDataSize() < maxBlockDataSize)
			return true;
		else
			return false;
	}

	/**
	 * Hook called after each of flush's writes, with response holding that write's result; empty
	 * here.
	 */
	protected void postFlush() {
	}

	@Override
	public boolean commit() throws Exception
    {
    	return commit(false);
    }
    
    /**
     * Returns true straight away when nothing was added since the last flush, unless force is set.
     * Otherwise writes every block, temp candidates included, without a periodic commit, then
     * makes the final commit and returns its result; an exception from either step is logged and
     * true is returned.
     */
    public boolean commit(boolean force) throws Exception
    {
        try {
            if (!flushed || force) {
                flush(false, true);
            } else {
                return true;
            }
            return commit0(true);
        } catch (Exception e) {
           log.error("Failed to flush data", e);
        }
        return true;
    }
    
    /**
     * isFinal false marks the commit as during reconstruction while isRewrite is true. postCommit
     * runs only on success and only when the handler has a last commit; a failure is logged with
     * the handler's object id and returns false.
     */
    protected boolean commit0(boolean isFinal)
    {
		preCommit();
        DataCommit.DataCommitRequest commitRequest = new DataCommit.DataCommitRequest();
        if (isEmpty()) {
            commitRequest.setEmpty(true);
            commitRequest.setRemovePreviousCommits(true);
        }
        commitRequest.setDuringReconstruction(isRewrite() && !isFinal);
        DataCommit.DataCommitSaveResponse dataCommitSaveResponse = fileHandler.commit(commitRequest);
        boolean result = dataCommitSaveResponse.isOk();
        if (result)
        {
            DataCommit lastCommit = fileHandler.getLastCommit();
            if (lastCommit != null)
                postCommit(lastCommit, dataCommitSaveResponse);
        }
        else
        {
            log.error("failed to commit for log " + fileHandler.getObjectId() + 
            		" - " + dataCommitSaveResponse.getErrorMessage());
        }
        return result;
    }
    
    /**
     * Hook run before the commit request is built; empty here.
     */
    protected void preCommit()
    {
		
	}

	/**
	 * Hook given the handler's last commit and the save response after a successful commit; empty
	 * here.
	 */
	protected void postCommit(DataCommit lastCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse)
    {
		
	}

    /**
     * Each write request comes fresh from the factory and copies directory, file name and
     * keep-open flag from request.
     */
    protected FileHandlerRequest createWriteRequest()
    {
        FileHandlerRequest writeRequest = factory.getFileHandlerRequest();
        writeRequest.setDirectory(request.getDirectory());
        writeRequest.setFileName(request.getFileName());
        writeRequest.setKeepOpen(request.isKeepOpen());
        return writeRequest;
    }

	/**
	 * True once the running buffered size reaches ramBufferSize; equality counts.
	 */
	protected boolean shouldFlushData()
	{
		return persistablesSize >= ramBufferSize;
	}


	public DeletionResponse deleteData(long minDataAge)
    {
       return deleteData(minDataAge, fileHandler);
    }
    
    /**
     * Returns null when there is no reader, the reader gives no delete request, or no data unit
     * was deleted; otherwise a DeletionResponse with totals across files and a text summary. The
     * reader's request gives first and last blocks with inner-block indices, -1 leaving an end
     * open, and each affected store file gets its own delete call on the handler.
     */
    protected DeletionResponse deleteData(long minDataAge, ZalmerioFileHandler fileHandler)
    {
        if (reader == null) return null;
        
    	ZalmerioFileWriteRequest request = reader.createDeleteDataRequest(minDataAge);
    	if (request == null) return null;
    	
    	StringBuffer summary = new StringBuffer();
        // The summary names the log by LogsManager's name-and-id when it knows the id, else by the
        // id alone.
        String lbmId = getId();
        String lbmNameAndId = lbmId;
        if (lbmId != null) {
        	LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        	if (logInfo != null)
        		lbmNameAndId = logInfo.getLbmNameAndId();
		}
		// The cutoff is printed with the htmlInputDateFormat property, or MM/dd/yyyy HH:mm:ss when
		// it is unset.
		SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance()
				.getPropertiesManager().getProperty("htmlInputDateFormat",
						"MM/dd/yyyy HH:mm:ss"));
        summary.append("Deletion of " + getType() + " of log " + lbmNameAndId 
        		+ " older than " + sdf.format(new Date(minDataAge)) + ": ");                
       
    	int totalDeletedUids = 0;
    	long totalSizeDeleted = 0;
		DeletionResponse deletionResponse = null;
		ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		String directory = fileHandler.getDirectory();
		if (storeFilesInfo != null) {
			long firstBlockToDelete = request.getFirstBlockToDelete();
			int firstInnerBlockOfFirstBlock = request.getFirstInnerBlockOfFirstBlock();
			long lastBlockToDelete = request.getLastBlockToDelete();
			int lastInnerBlockOfLastBlock = request.getLastInnerBlockOfLastBlock();
			// Finds the store files holding the first and last blocks; an open end leaves its file
			// null.
			StoreFileInfo storeFileInfoOfFirstBlock = firstBlockToDelete != -1 ? 
					storeFilesInfo.getStoreFileInfoByBlockId(firstBlockToDelete) : null;
   			long startPositionOfStoreFileOfFirstBlock = -1;
   			StoreFileInfo storeFileInfoOfLastBlock = lastBlockToDelete != -1 ? 
					storeFilesInfo.getStoreFileInfoByBlockId(lastBlockToDelete) : null;
			// Byte position of the first block inside its file, set later as the first file's read
			// position when it is not -1.
			if (storeFileInfoOfFirstBlock != null) {
				FileBlockInfo fileBlockInfo = storeFileInfoOfFirstBlock.getPosition((int) firstBlockToDelete);
   				if (fileBlockInfo != null) {
					long startPosition = fileBlockInfo.getPosition();
					if (startPosition != -1)
   						startPositionOfStoreFileOfFirstBlock = startPosition;
   				}
			}
			// Files from the first block's file to the last block's file; a null end is passed on
			// as it is.
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getStoreFileInfos(
					storeFileInfoOfFirstBlock, storeFileInfoOfLastBlock);
			if (storeFileInfos != null && storeFileInfos.length > 0) {
				// With no known first file the range starts at the first returned file and, if no
				// first block was asked for, at that file's minimum block.
				if (storeFileInfoOfFirstBlock == null) {
					storeFileInfoOfFirstBlock = storeFileInfos[0];
					if (firstBlockToDelete == -1)
						firstBlockToDelete = storeFileInfoOfFirstBlock.getMinBlock();
				}
				FileHandlerRequest deleteRequest = new FileHandlerRequest(factory);
				deleteRequest.setDirectory(directory);
                deleteRequest.setIgnoreBlockDelete(request.isIgnoreBlockDelete());
				// One request is reused for every file, so each branch resets the block bounds it
				// depends on.
				for (int i = 0; i < storeFileInfos.length; i++) {
					StoreFileInfo storeFileInfo = storeFileInfos[i];
					// verifyExtraData's result is kept so the file info can be reset after its
					// deletion.
					boolean needToReset = storeFileInfo.verifyExtraData();
					deleteRequest.setStoreFileInfo(storeFileInfo);
					// First file: from the first block, ending at the last block only when both
					// lie in one file, else running to the file's end. Last file: from its start
					// to the last block. Any file in between: no bounds and read position -1.
					if (storeFileInfo == storeFileInfoOfFirstBlock) {
						deleteRequest.setFirstBlockToDelete(firstBlockToDelete);
						deleteRequest.setFirstInnerBlockOfFirstBlock(firstInnerBlockOfFirstBlock);
						if (startPositionOfStoreFileOfFirstBlock != -1)
							deleteRequest.setReadPosition(startPositionOfStoreFileOfFirstBlock);
						if (storeFileInfoOfFirstBlock == storeFileInfoOfLastBlock) {
							deleteRequest.setLastBlockToDelete(lastBlockToDelete);
							deleteRequest.setLastInnerBlockOfLastBlock(lastInnerBlockOfLastBlock);
						} else {
							deleteRequest.setLastBlockToDelete(-1);
							deleteRequest.setLastInnerBlockOfLastBlock(-1);
						}
					} else if (storeFileInfo == storeFileInfoOfLastBlock) {
						deleteRequest.setFirstBlockToDelete(-1);
						deleteRequest.setFirstInnerBlockOfFirstBlock(-1);
						deleteRequest.setLastBlockToDelete(lastBlockToDelete);
						deleteRequest.setLastInnerBlockOfLastBlock(lastInnerBlockOfLastBlock);
					} else {
						deleteRequest.setFirstBlockToDelete(-1);
						deleteRequest.setLastBlockToDelete(-1);
						deleteRequest.setFirstInnerBlockOfFirstBlock(-1);
						deleteRequest.setLastInnerBlockOfLastBlock(-1);
						deleteRequest.setReadPosition(-1);
					}
					// Reported in the summary; true whenever no last-block bound was set for this
					// file, which includes a first file that is not also the last.
					boolean deleteWholeFile = deleteRequest.getLastBlockToDelete() == -1;
					
					// Each file's response is folded into the totals and summary; deletionResponse
					// is rebuilt from the totals after the loop.
					deletionResponse = fileHandler.delete(deleteRequest);	
					if (deletionResponse != null) {
						int deletedUids = deletionResponse.getNumberOfDataUnitsDeleted();
						long deletedData = deletionResponse.getDataSizeDeleted();
						if (deletedUids > 0) {
							// Deleted unit counts accumulate on the file info across deletions.
							storeFileInfo.setNumberOfDeletedUids(storeFileInfo.getNumberOfDeletedUids() + 
									deletedUids);
							totalDeletedUids += deletedUids;
						}
						if (deletedData > 0)
							totalSizeDeleted += deletedData;
						String deletedDataStr = deletionResponse.dataSizeDeleted 
								+ " (" + ZalmerioUtil.formatSize(deletedData) + ")";
						summary.append("\nStoreFileInfo " + storeFileInfo.getFileName() + " - data units deleted: " 
								+  deletionResponse.getNumberOfDataUnitsDeleted() 
								+ ", data size deleted: " + deletedDataStr
								+ ", whole file deleted: " + deleteWholeFile);
					}
					if (needToReset) 
						storeFileInfo.reset();
				}
			}

		}
		// A deletion that removed data size but no units still returns null.
		if (totalDeletedUids > 0) {
			deletionResponse = new DeletionResponse(totalDeletedUids, totalSizeDeleted);
			if (summary.length() > 0) {
				deletionResponse.setDeletionSummary(summary.toString());
			}
		} else 
			deletionResponse = null;
		
		return deletionResponse;
    }
    	
    public boolean renameTempStoreFilesInfos() 
    {
    	return renameTempStoreFilesInfos(fileHandler);
    }
          	
    /**
     * Copies each temp store file to a new .xtf name built from its position in the temp list,
     * deleting any file already at that name, then renames the entry in StoreFilesInfo. Entries
     * whose file is missing are skipped and keep their name; the first delete or copy failure
     * returns false, leaving earlier files already renamed.
     */
    protected boolean renameTempStoreFilesInfos(ZalmerioFileHandler fileHandler) 
    {
    	ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllTempFileInfos();

    	String directory = fileHandler.getDirectory();
		for (int i = 0; i < storeFileInfos.length; i++) {
			StoreFileInfo storeFileInfo = storeFileInfos[i];
			String fileName = storeFileInfo.getFileName();
			String newFileName = fileHandler.createDataStoreFileName(".xtf", i);
			File orgFile = new File(directory, fileName);
			if (!orgFile.exists()) {
				continue;
			}
			File newFile = new File(directory, newFileName);
			if (newFile.exists()) {
				try {
					if (!FileUtil.deleteFile(newFile))
						return false;
				} catch (IOException e) {
					log.error("Failed to delete file " + newFile, e);
					return false;
				}
			}
			try {
				FileUtil.copy(orgFile, newFile, true);
			} catch (IOException e) {
				log.error("Failed to copy file " + orgFile + " to " + newFile, e);
				return false;
			}
			storeFilesInfo.renameStoreFileInfo(fileName, newFileName);
		}
		return true;
    }
    
    public boolean removeStoreFilesInfos() 
    {
    	return removeStoreFilesInfos(fileHandler);
    }
        	
    /**
     * Drops every temp entry from StoreFilesInfo by file name without touching files on disk;
     * returns false only when there is no handler.
     */
    public boolean removeStoreFilesInfos(ZalmerioFileHandler fileHandler) 
    {
        if (fileHandler == null)
            return false;
        ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllTempFileInfos();

		for (int i = 0; i < storeFileInfos.length; i++) {
			StoreFileInfo storeFileInfo = storeFileInfos[i];
			String fileName = storeFileInfo.getFileName();
			storeFilesInfo.remove(fileName);
		}
		return true;
   }

	public boolean optimize(long minDataAgeToKeep) 
    {
    	return optimize(minDataAgeToKeep, fileHandler);
    }
        	
    /**
     * Walks the store files in order: files needing deletion are marked unused, and files needing
     * optimization are rewritten, their original marked unused once at least one new file was
     * made. At the first file needing neither, it and every later file are queued for a
     * sequence-id update and the walk stops, so no later file is deleted or optimized in this
     * pass. Returns true when any file was marked or rewritten.
     */
    public boolean optimize(long minDataAgeToKeep, ZalmerioFileHandler fileHandler) 
    {
    	ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		boolean needToCommit = false;
		if (storeFilesInfo != null) {
			fileHandler.update(); 
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0) {
				int totalNumberOfNewlyCreatedFiles = 0;
				for (int i = 0; i < storeFileInfos.length; i++) {
					StoreFileInfo storeFileInfo = storeFileInfos[i];
					if (storeFileInfo == null) continue;
					if (storeFileInfo.needToDelete()) {
						fileHandler.addUnusedFileName(storeFileInfo.getFileName());
						needToCommit = true;
					} else if (storeFileInfo.needToOptimize()) {
						// The offset keeps new names apart: file 0 rewritten into three outputs
						// uses indices 0, 2 and 3 and returns 3, so file 1 starts at 1 + 3 = 4.
						int numberOfNewlyCreatedFiles = optimize(fileHandler, storeFileInfo, i + totalNumberOfNewlyCreatedFiles, minDataAgeToKeep);
						if (numberOfNewlyCreatedFiles > 0)
							fileHandler.addUnusedFileName(storeFileInfo.getFileName());
						totalNumberOfNewlyCreatedFiles += numberOfNewlyCreatedFiles;
						needToCommit = true;
					} else {
						fileHandler.addFileNamesToUpdateSeqId(storeFileInfo.getFileName());
						for (; i < storeFileInfos.length; i++) {
							storeFileInfo = storeFileInfos[i];
							fileHandler.addFileNamesToUpdateSeqId(storeFileInfo.getFileName());
						}
						break;
					}
				}
			}
		}
		
		return needToCommit;
	}

	/**
	 * Copies one store file's blocks into new .xsf files, starting a new output per split unit for
	 * blocks before the cutoff and one more for everything at or after it. Returns the number of
	 * outputs, or 0 when the first usable block has no block info, a read or write reports an
	 * error, or anything is thrown; the handler is closed in every case.
	 */
	protected int optimize(ZalmerioFileHandler fileHandler, 
			StoreFileInfo storeFileInfo, 
			int index, long minDataAgeToKeep)
	{
		Calendar cal = Calendar.getInstance();
		// blocks from the week of the oldest kept data up to the split interval
		// (but not within the recent non-split interval) go to a new file per unit
		long splitInterval = SPLIT_INTERVALS_COUNT_OF_OPTIMIZED_FILE * 
					SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE;
		long currentStartByUnit = DateUtil.getStartTimeByStep(System.currentTimeMillis(),
			SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE, cal);
		long nonSplitInterval = NON_SPLIT_INTERVALS_COUNT_OF_OPTIMIZED_FILE * 
					NON_SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE;
		long firstUnitToSplit = 
			DateUtil.getStartTimeByStep(minDataAgeToKeep, DateUtil.WEEK, cal);
	
		// Cutoff is the earlier of the current unit start minus the non-split interval and the
		// start of the week holding minDataAgeToKeep plus the split interval. Example with the
		// defaults of seven days each: now on day D and the oldest kept data in the week starting
		// W give min(D - 7 days, W + 7 days).
		long lastUnitToSplit = Math.min(currentStartByUnit - nonSplitInterval, firstUnitToSplit + splitInterval);
		long lastBlockByUnit = -1;
		long blockStartByUnit = -1;
		
		int numberOfNewlyCreatedFiles = 0;
		if (storeFileInfo != null) {
			long minBlock = storeFileInfo.getMinUsableBlock();
			long maxBlock = storeFileInfo.getMaxBlock();
			FileBlockInfo fileBlockInfo = storeFileInfo.getFileBlocksInfo().getFileBlockInfo(minBlock);
			
			FileHandlerRequest readRequest = null;
			FileHandlerRequest writeRequest = createOptimizeFileHandlerRequest(fileHandler, index, storeFileInfo);
            // The first output file is counted as soon as its request is made. The result is 0
            // when the file could not be copied.
            numberOfNewlyCreatedFiles++;
			Block block = null;
			ZalmerioFileReadResponse response = null;

			try {
				if (fileBlockInfo != null) {
					long startPosition = fileBlockInfo.getPosition();
					
					// The read request starts at the first usable block's position, stays open and
					// is passed to initFile before the block loop.
					readRequest = reader.createFileHandlerRequest(storeFileInfo, startPosition, -1, 0, 1, false, null, true,
							6);
					readRequest.setKeepBytesPersistable(true);
					fileHandler.initFile(readRequest);

					boolean dataWritten = false;
					// Block ids without block info are skipped; each read moves the same request
					// to that block's position.
					for  (long i = minBlock; i <= maxBlock; i++) {
						fileBlockInfo = storeFileInfo.getFileBlocksInfo().getFileBlockInfo(i);
						if (fileBlockInfo == null) continue;
						readRequest.setReadPosition(fileBlockInfo.getPosition());
	                    response = reader.read(readRequest);
	                    // A read error gives up on the file with a result of 0; a null response
	                    // only skips the block.
	                    if (response != null && response.isError()) {
	                    	numberOfNewlyCreatedFiles = 0;
	                    	break;
	                    }
	                    block = response != null ? response.getBlock() : null;
	                    
	                    if (block != null) {
	                        BlockHeader header = block.getHeader();
	                        FilePersistable data = block.getData();
	                    	if (data != null) {
	                    	    blockStartByUnit = DateUtil.getStartTimeByStep(header.getLastModified(), 
	                        			SPLIT_INTERVALS_UNIT_OF_OPTIMIZED_FILE, cal);
	                        	// No split happens before the first written block. Afterwards a
	                        	// new output starts when the block's unit is later than the
	                        	// previous block's and still before the cutoff, or when blocks
	                        	// cross from before the cutoff to at or after it. Example with day
	                        	// units: blocks on days 1, 1 and 2 before the cutoff and day 20
	                        	// past it go to three outputs, {1, 1}, {2} and {20}.
	                        	if (dataWritten) {
	                        		if (lastBlockByUnit != -1 && blockStartByUnit > lastBlockByUnit &&
	                        			blockStartByUnit < lastUnitToSplit) {
		                        		// The current output stream is closed before the next
		                        		// request is built, so following writes use the new file
		                        		// name.
		                        		fileHandler.closeOutputStream();
		                        		numberOfNewlyCreatedFiles++;
		                        		writeRequest = createOptimizeFileHandlerRequest(fileHandler, index + numberOfNewlyCreatedFiles, storeFileInfo);
		                        	} else if (lastBlockByUnit < lastUnitToSplit && blockStartByUnit >= lastUnitToSplit) {
		                        		fileHandler.closeOutputStream();
		                        		numberOfNewlyCreatedFiles++;
		                        		writeRequest = createOptimizeFileHandlerRequest(fileHandler, index + numberOfNewlyCreatedFiles, storeFileInfo);
		                        	}
	                        	}
	                        	lastBlockByUnit = blockStartByUnit;
	                        	writeRequest.setData(data);
	                        	FileHandlerResponse writeResponse = fileHandler.writePersistableData(writeRequest);
	                        	// A write error gives up on the file with a result of 0.
	                        	if (writeResponse != null && writeResponse.isError()) {
	                        		numberOfNewlyCreatedFiles = 0;
	                        		break;
	                        	}
	                        	dataWritten = true;
	                        }
	                    }
					}
				} else {
					numberOfNewlyCreatedFiles = 0;
				}
			} catch (Throwable e) {
				log.error("Failed to optimize " + fileBlockInfo, e);
				numberOfNewlyCreatedFiles = 0;
			} finally {
				fileHandler.close();
			}
		}
		return numberOfNewlyCreatedFiles;
	}

	
	/**
	 * Names the output with .xsf and the index through the handler, in the request's directory,
	 * and keeps it open across the writes that share this request.
	 */
	protected FileHandlerRequest createOptimizeFileHandlerRequest(ZalmerioFileHandler fileHandler, int index,
			StoreFileInfo storeFileInfo)
	{
		String writeFileName = fileHandler != null ? 
        	fileHandler.createDataStoreFileName(".xsf", index) : null;
        
        FileHandlerRequest writeRequest = new FileHandlerRequest();
    	writeRequest.setDirectory(request.getDirectory());
    	writeRequest.setFileName(writeFileName);
        writeRequest.setKeepOpen(true);
        writeRequest.setDataViewMode(6);
        return writeRequest;
	}

	/**
	 * Commits without forcing, so nothing more is written if already flushed, then closes the
	 * handler even when the commit failed.
	 */
	@Override
	public void close()
    {
    	try {
			commit();
		} catch (Exception e) {
        	log.error("Failed to commit writer", e);
		}
    	if (fileHandler != null)
    		fileHandler.close();
    }

    public DataCommits getDataCommits()
    {
    	return fileHandler != null ? fileHandler.getDataCommits() : null;
    }

    public DataCommit getLastDataCommit()
    {
    	return getLastDataCommit(null);
    }

    /**
     * Null when there is no handler or it has no commits; a null filter is passed through
     * unchanged.
     */
    public DataCommit getLastDataCommit(DataCommitFilter dataCommitFilter)
    {
        DataCommit lastDataCommit = null;
    	DataCommits fileHandlerCommits = fileHandler != null ? fileHandler.getDataCommits() : null;
    	if (fileHandlerCommits != null) {
            lastDataCommit = fileHandlerCommits.getLastDataCommit(dataCommitFilter);
        }
    	return lastDataCommit;
    }

    public DataCommit getLastTempDataCommit()
	{
		return fileHandler != null ? fileHandler.getLastTempCommit() : null;
	}

    public void updateFromDeletionResponse(DeletionResponse deletionResponse, boolean recompute)
    {
    }
    
    protected abstract String getId();
    
    protected abstract String getType();
    
    public boolean reconstruct(ZalmerioFileDataRequest dataRequest)
    {
        return reconstruct(fileHandler, dataRequest);
    }
    
    /**
     * This version leaves the data unchanged and reports success.
     */
    public boolean reconstruct(ZalmerioFileHandler fileHandler, ZalmerioFileDataRequest dataRequest)
    {
		
        return true;
    }
    
    /**
     * Thin pass-throughs to the handler and reader for subclasses.
     */
    protected void addUnusedFileName(ZalmerioFileHandler fileHandler, String fileName)
    {
    	fileHandler.addUnusedFileName(fileName);
    }

    protected FileHandlerRequest createFileHandlerRequest(StoreFileInfo storeFileInfo, 
            long startPosition, long endPosition, long uidBase, int numberOfBlocksToRead,
            boolean headerOnly, BlockFilter blockFilter, boolean keepOpen, int dataViewMode)
    {
        return reader.createFileHandlerRequest(storeFileInfo, startPosition, endPosition,
                uidBase, numberOfBlocksToRead, headerOnly, blockFilter, keepOpen, dataViewMode);
    }

    protected  void  initFile(ZalmerioFileHandler fileHandler, FileHandlerRequest request)
    {
        fileHandler.initFile(request);
    }
    
    protected ZalmerioFileReadResponse read(FileHandlerRequest fileHandlerRequest)
    {
        return reader.read(fileHandlerRequest);
    }

    protected String createDataStoreFileName(ZalmerioFileHandler fileHandler, String type, int msToAdd)
    {
        return fileHandler.createDataStoreFileName(type, msToAdd);
    }
    
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Null when there is no reader.
     */
    public Persistable getLastPersistableFromTempFile() throws Exception
    {
        return reader != null ? reader.getLastPersistableFromTempFile() : null;
    }
    
    public FileHandlerRequest getRequest()
    {
        return request;
    }

    public void setRequest(FileHandlerRequest request)
    {
        this.request = request;
    }

    public long getMaxBlockDataSize()
    {
        return maxBlockDataSize;
    }

    public void setMaxBlockDataSize(long maxBlockDataSize)
    {
        this.maxBlockDataSize = maxBlockDataSize;
    }

    public boolean isRewrite()
    {
        return isRewrite;
    }

    public void setRewrite(boolean isRewrite)
    {
        this.isRewrite = isRewrite;
    }

    public boolean isUseOnlineDataSourceForRewrite() {
        return useOnlineDataSourceForRewrite;
    }

    public void setUseOnlineDataSourceForRewrite(boolean useOnlineDataSourceForRewrite) {
        this.useOnlineDataSourceForRewrite = useOnlineDataSourceForRewrite;
    }

    public FilePersistencyFactory getFactory()
    {
        return factory;
    }

    public void setFactory(FilePersistencyFactory factory)
    {
        this.factory = factory;
    }

	public ZalmerioFileReader getReader()
	{
		return reader;
	}

	public void setReader(ZalmerioFileReader reader)
	{
		this.reader = reader;
	}

	public boolean isInterrupted()
	{
		return interrupted;
	}

	public void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}

	public boolean isEmpty()
	{
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}
}
