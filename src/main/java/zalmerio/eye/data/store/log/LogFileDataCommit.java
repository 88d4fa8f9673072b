/*
 * Persists the per-commit state of a log data source beside the commit itself. saveExtraData
 * writes the source metadata, data reference, extra data and expression states as one
 * gzip-compressed serialized LogStateInfo, and the LogDataInfo as a second gzip file, both named
 * after the commit id. loadExtraData reads them back, preferring a MemoryLogCommitWrapper held by
 * the commit cache handler and falling back to the files, then stores the wrapper in the cache
 * when it lacked a part. The transient fields hold this state, so it moves only through these
 * files, the cache, or the copy, update and merge methods. Getters can trigger a reload when lazy
 * loading is on.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.handlers.custom.CommitMemoryCacheHandler;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitDescriptor;
import zalmerio.eye.data.store.DataCommitExtraDataInfo;
import zalmerio.eye.data.store.ZalmerioDataInfoDescriptor;
import zalmerio.eye.data.store.file.ExtraDataSaveResponse;
import zalmerio.eye.data.store.file.FileDataCommitDescriptor;
import zalmerio.eye.data.store.file.FileDataCommitExtraDataInfo;
import zalmerio.eye.util.FileUtil;

public class LogFileDataCommit extends DataCommit {

	private static final long serialVersionUID = -7422076630773406235L;

	public static final String SOURCE_INFO_SER_FILE_NAME = "sourceInfo.ser";

	/**
	 * Not transient, so it is serialized with the commit object itself rather than in the source
	 * info file; updateFromDataCommit only takes a value above zero.
	 */
	protected long lastLogRecordDate;

	/**
	 * Transient, so default serialization skips it; loadSourceInfo restores it from the source
	 * info file or a cached LogStateInfo.
	 */
	protected transient DataSourceMetaData sourceMetaData;
	protected transient DataReference sourceDataRef;
	protected transient Serializable sourceExtraData = null;
	protected transient DataExpressionStatesPersistency dataExpressionStatesPersistency;

	protected String lastRefKey;

	/**
	 * Transient; kept in the separate <id>_logDataInfo.ser file written by saveExtraData.
	 */
	protected transient LogDataInfo logDataInfo;

	/**
	 * Read only by the lazy-loading getters, which skip loading while this is null or dataCommitId
	 * is still -1.
	 */
	protected transient File directory = null;
	protected transient int dataCommitId = -1;

	/**
	 * Set once source info has been read; it stays false after a failed read, so the lazy getters
	 * try again on the next call.
	 */
	protected boolean sourceInfoLoaded = false;
	protected boolean logDataInfoLoaded = false;

	/**
	 * Derived from the extra data in setSourceExtraData rather than kept as separate input.
	 */
	protected boolean forceCollectionNeeded = false;

	public DataSourceMetaData getSourceMetaData() {
		return sourceMetaData;
	}

	@Override
	public DataCommit copyDataCommit() {

		// Copies references, so the copy and this commit share the same metadata, reference and
		// data info objects; the getters called here may first trigger a lazy reload.
		LogFileDataCommit result = (LogFileDataCommit) super.copyDataCommit();

		result.setSourceMetaData(getSourceMetaData());
		result.setSourceDataRef(getSourceDataRef());
		result.setSourceExtraData(getSourceExtraData());
		result.setDataExpressionStatesPersistency(getDataExpressionStatesPersistency());
		result.setLastLogRecordDate(getLastLogRecordDate());

		result.setLogDataInfo(getLogDataInfo());

		return result;
	}

	@Override
	public void updateFromDataCommit(DataCommit dataCommit) {

		// Any other commit type is ignored. Each part is taken only when present in the other
		// commit, so an empty update never clears this commit's state; metadata, reference and
		// extra data move together, and only when both metadata and reference are non-null.
		if (dataCommit instanceof LogFileDataCommit) {

			LogFileDataCommit logFileDataCommit = (LogFileDataCommit) dataCommit;

			if (logFileDataCommit.getSourceMetaData() != null && logFileDataCommit.getSourceDataRef() != null) {
				setSourceMetaData(logFileDataCommit.getSourceMetaData());
				setSourceDataRef(logFileDataCommit.getSourceDataRef());
				setSourceExtraData(logFileDataCommit.getSourceExtraData());
			}

			if (logFileDataCommit.getLastLogRecordDate() > 0) {
				setLastLogRecordDate(logFileDataCommit.getLastLogRecordDate());
			}

			if (logFileDataCommit.getLogDataInfo() != null) {
				setLogDataInfo(logFileDataCommit.getLogDataInfo());
			}
		}
	}

	@Override
	public void mergeWithDataCommit(DataCommit dataCommit, boolean overwrite) {

		if (dataCommit instanceof LogFileDataCommit) {

			LogFileDataCommit logFileDataCommit = (LogFileDataCommit) dataCommit;

			DataReference commitDataRef = logFileDataCommit.getSourceDataRef();
			DataSourceMetaData commitMetaData = logFileDataCommit.getSourceMetaData();

			DataReference dataRef = getSourceDataRef();
			DataSourceMetaData metaData = getSourceMetaData();

			// Merging happens only when both commits hold multi-source references and metadata;
			// any other combination leaves this commit unchanged. The merge mutates this commit's
			// objects in place, and copies made by copyDataCommit share those objects.
			if (commitDataRef instanceof MappedMultiDataReference && dataRef instanceof MappedMultiDataReference
					&& commitMetaData instanceof MultiDataSourceMetaData && metaData instanceof MultiDataSourceMetaData) {

				MappedMultiDataReference commitMultiRef = (MappedMultiDataReference) commitDataRef;
				MappedMultiDataReference multiRef = (MappedMultiDataReference) dataRef;
				multiRef.merge(commitMultiRef, overwrite);

				MultiDataSourceMetaData commitMultiMetaData = (MultiDataSourceMetaData) commitMetaData;
				MultiDataSourceMetaData multiMetaData = (MultiDataSourceMetaData) metaData;
				multiMetaData.merge(commitMultiMetaData, overwrite);
			}
		}
	}

	@Override
	protected DataCommit createDataCommit() {
		return new LogFileDataCommit();
	}

	@SuppressWarnings("resource")
	@Override
	public ExtraDataSaveResponse saveExtraData(DataCommitExtraDataInfo info) {

		// The base save runs first and its error stops the method; info must be a
		// FileDataCommitExtraDataInfo or the cast below fails.
		ExtraDataSaveResponse response = super.saveExtraData(info);
		if (response.isError())
			return response;

		FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo) info;
		File directory = fileSaveRequest.getDirectory();

		// Temp wins over backup when both flags are set; e.g. commit id 42 saved as temp goes to
		// <dir>/temp/42_sourceInfo.ser and <dir>/temp/42_logDataInfo.ser.
		if (fileSaveRequest.isTemp()) {
			directory = new File(directory, "temp");
			if (!directory.exists() && !directory.mkdirs()) {
				response.addErrorMessage("Failed to create commit temp directory " + directory);
				return response;
			}
		} else if (fileSaveRequest.isBackup()) {
			directory = new File(directory, "backup");
			if (!directory.exists() && !directory.mkdirs()) {
				response.addErrorMessage("Failed to create commit backup directory " + directory);
				return response;
			}
		}

		String dataCommitId = fileSaveRequest.getDataCommitId();

		CommitMemoryCacheHandler commitCacheHandler = ZalmeRioMemoryCacheHandlerManager.getCommitCacheHandler();
		MemoryLogCommitWrapper memoryCommitWrapper = null;

		// The wrapper is built fresh, not fetched, so the cached entry is replaced with exactly
		// what this save writes.
		if (response.isOk() && commitCacheHandler.isEnabled()) {
			memoryCommitWrapper = new MemoryLogCommitWrapper();
			memoryCommitWrapper.setCommitId(dataCommitId);
		}

		// Skipped unless both metadata and reference are set; extra data and expression states go
		// into the same object, so the file holds a single LogStateInfo.
		if (response.isOk() && (sourceMetaData != null) && (sourceDataRef != null)) {

			File logDataInfoFile = new File(directory, dataCommitId + "_" + SOURCE_INFO_SER_FILE_NAME);

			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(logDataInfoFile)));

				LogStateInfo logStateInfo = new LogStateInfo(sourceMetaData, sourceDataRef,
						dataExpressionStatesPersistency);
				logStateInfo.setSourceExtraData(getSourceExtraData());

				oos.writeObject(logStateInfo);

				if (memoryCommitWrapper != null)
					memoryCommitWrapper.setStateInfo(logStateInfo);

			} catch (Exception e) {
				log.error("Failed to save source info to file " + logDataInfoFile, e);
				response.addErrorMessage("Failed to save source info to file " + logDataInfoFile);
				// Returning here skips the log data info file and the cache update, so a failed
				// save never reaches the cache.
				return response;
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						log.error("Failed to close output stream for log data info file " + logDataInfoFile, e);
					}
				}
			}
		}

		if (response.isOk() && (logDataInfo != null) && (info instanceof FileDataCommitExtraDataInfo)) {

			File logDataInfoFile = new File(directory, dataCommitId + "_logDataInfo.ser");

			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(logDataInfoFile)));
				oos.writeObject(logDataInfo);

				if (memoryCommitWrapper != null)
					memoryCommitWrapper.setDataInfo(logDataInfo);

			} catch (Exception e) {
				log.error("Failed to save log data info to file " + logDataInfoFile, e);
				response.addErrorMessage("Failed to save log data info to file " + logDataInfoFile);
				return response;
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						log.error("Failed to close output stream for log data info file " + logDataInfoFile, e);
					}
				}
			}
		}

		// Reached only when every attempted write succeeded; the wrapper may still lack a part
		// whose field was null.
		if (memoryCommitWrapper != null)
			updateMemoryLogCommitWrapper(commitCacheHandler, directory, memoryCommitWrapper);

		return response;
	}

	@Override
	public boolean loadExtraData(DataCommitExtraDataInfo info) {

		// The inherited dataInfo loads first; if it fails nothing below runs.
		boolean result = dataInfo.loadExtraData(info);
		if (!result)
			return result;

		if (info.isAllowLazyLoading()) {
			setLoadExtraData(true);
		}

		if (info instanceof FileDataCommitExtraDataInfo) {

			FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo) info;
			// Basic-only loading stops after the base info and the lazy flag, leaving source and
			// log data info unread.
			if (fileSaveRequest.isBasicOnlyLoading()) {
				return result;
			}

			File directory = fileSaveRequest.getDirectory();
			String dataCommitId = fileSaveRequest.getDataCommitId();

			CommitMemoryCacheHandler commitCacheHandler = ZalmeRioMemoryCacheHandlerManager.getCommitCacheHandler();

			MemoryLogCommitWrapper memoryCommitWrapper = getOrCreateMemoryLogCommitWrapper(commitCacheHandler,
					directory, dataCommitId);
			// Decided before loading: true when the cache is enabled and the wrapper lacks either
			// part, so a fully cached commit is not stored again.
			boolean shouldSave = memoryCommitWrapper != null
					&& (memoryCommitWrapper.getStateInfo() == null || memoryCommitWrapper.getDataInfo() == null);

			// The first call tries the cache, then the file; on failure the two-argument overload
			// retries through its own cache lookup.
			result = loadSourceInfo(memoryCommitWrapper, directory, dataCommitId);
			if (!result) {
				result = loadSourceInfo(directory, dataCommitId);
			}

			// Log data info is read only after source info succeeds, through the same wrapper, so
			// both parts end up in it.
			if (result) {
				result = loadLogDataInfo(memoryCommitWrapper, directory, dataCommitId);
			}

			if (result && shouldSave) {
				updateMemoryLogCommitWrapper(commitCacheHandler, directory, memoryCommitWrapper);
			}
		}

		return result;
	}

	/**
	 * Returns null when the commit cache is disabled, and callers then use files only. Otherwise
	 * it returns the cached wrapper for this directory path and commit id, or a new empty one that
	 * is not yet stored; callers store it with updateMemoryLogCommitWrapper.
	 */
	protected MemoryLogCommitWrapper getOrCreateMemoryLogCommitWrapper(
			CommitMemoryCacheHandler commitCacheHandler, File directory, String dataCommitId) {

		MemoryLogCommitWrapper memoryCommitWrapper = null;
		if (commitCacheHandler.isEnabled()) {
			memoryCommitWrapper = (MemoryLogCommitWrapper) commitCacheHandler.get(directory.getPath(), dataCommitId);
			if (memoryCommitWrapper == null) {
				memoryCommitWrapper = new MemoryLogCommitWrapper();
				memoryCommitWrapper.setCommitId(dataCommitId);
			}
			return memoryCommitWrapper;
		}
		return null;
	}

	protected void updateMemoryLogCommitWrapper(CommitMemoryCacheHandler commitCacheHandler,
			File directory, MemoryLogCommitWrapper memoryCommitWrapper) {
		commitCacheHandler.putCommit(directory.getPath(), memoryCommitWrapper);
	}

	/**
	 * Loads source info on its own, as the lazy getters do; it stores the wrapper in the cache
	 * only if the wrapper was missing state info and the load succeeded.
	 */
	protected boolean loadSourceInfo(File directory, String dataCommitId) {

		CommitMemoryCacheHandler commitCacheHandler = ZalmeRioMemoryCacheHandlerManager.getCommitCacheHandler();
		MemoryLogCommitWrapper memoryCommitWrapper = getOrCreateMemoryLogCommitWrapper(commitCacheHandler, directory,
				dataCommitId);
		boolean shouldSave = memoryCommitWrapper != null && memoryCommitWrapper.getStateInfo() == null;

		boolean result = loadSourceInfo(memoryCommitWrapper, directory, dataCommitId);
		if (result && shouldSave) {
			updateMemoryLogCommitWrapper(commitCacheHandler, directory, memoryCommitWrapper);
		}

		return result;
	}

	@SuppressWarnings("resource")
	protected boolean loadSourceInfo(MemoryLogCommitWrapper memoryCommitWrapper, File directory,
			String dataCommitId) {

		// A cached LogStateInfo is applied directly without reading the disk.
		if (memoryCommitWrapper != null && memoryCommitWrapper.getStateInfo() != null) {
			loadSourceInfo(memoryCommitWrapper.getStateInfo());
			sourceInfoLoaded = true;
			return true;
		}

		File logSourceInfoFile = new File(directory, dataCommitId + "_" + SOURCE_INFO_SER_FILE_NAME);

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(logSourceInfoFile);
			ois = new ObjectInputStream(new GZIPInputStream(fis));

			Object obj = ois.readObject();
			// Two stream layouts are accepted: a DataSourceMetaData followed by a DataReference as
			// separate objects, leaving extra data and expression states as they were, or a single
			// LogStateInfo, which also goes into the wrapper. saveExtraData writes only the
			// second.
			if (obj instanceof DataSourceMetaData) {
				sourceMetaData = (DataSourceMetaData) obj;
				sourceDataRef = (DataReference) ois.readObject();
			} else if (obj instanceof LogStateInfo) {
				LogStateInfo logStateInfo = (LogStateInfo) obj;
				loadSourceInfo(logStateInfo);
				if (memoryCommitWrapper != null) {
					memoryCommitWrapper.setStateInfo(logStateInfo);
				}
			} else {
				log.error("Unexpected object type " + obj.getClass() + " read from source info file " + logSourceInfoFile,
						new Exception());
				// Every failure path marks extra data as loaded and returns false without setting
				// sourceInfoLoaded.
				setExtraDataLoaded(true);
				return false;
			}
		} catch (Exception e) {
			log.error("Failed to read source info file " + logSourceInfoFile, e);
			setExtraDataLoaded(true);
			return false;
		} finally {
			// Closing ois also closes the gzip and file streams under it; fis is closed directly
			// only when the object stream was never created, e.g. when the gzip header could not
			// be read.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for source info file " + logSourceInfoFile, e);
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for source info file " + logSourceInfoFile, e);
				}
			}
		}

		sourceInfoLoaded = true;
		return true;
	}

	/**
	 * Replaces all four parts, even with null values.
	 */
	protected void loadSourceInfo(LogStateInfo logStateInfo) {

		sourceMetaData = logStateInfo.getSourceMetaData();
		sourceDataRef = logStateInfo.getSourceDataRef();
		sourceExtraData = logStateInfo.getSourceExtraData();
		dataExpressionStatesPersistency = logStateInfo.getDataExpressionStatesPersistency();
	}

	@SuppressWarnings("resource")
	protected boolean loadLogDataInfo(MemoryLogCommitWrapper memoryCommitWrapper, File directory, String dataCommitId) {

		if (memoryCommitWrapper != null && memoryCommitWrapper.getDataInfo() != null) {
			try {
				// Works on a clone, so later changes to this commit's LogDataInfo do not reach the
				// cached instance; any failure here falls through to reading the file.
				logDataInfo = (LogDataInfo) memoryCommitWrapper.getDataInfo().clone();
				if (logDataInfo != null) {
					// The record mask is cleared after every load, from cache or file.
					LbmPersistencyInfo lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
					if (lbmPersistencyInfo != null)
						lbmPersistencyInfo.setRecordMask(null);
				}
				setExtraDataLoaded(true);
				return true;
			} catch (Exception e) {
				// fall back to loading from file
			}
		}

		File logDataInfoFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		logDataInfoFile = new File(directory, dataCommitId + "_logDataInfo.ser");

		fis = null;
		ois = null;

		try {
			fis = new FileInputStream(logDataInfoFile);
			ois = new ObjectInputStream(new GZIPInputStream(fis));

			logDataInfo = (LogDataInfo) ois.readObject();
			if (logDataInfo != null) {
				LbmPersistencyInfo lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
				if (lbmPersistencyInfo != null)
					lbmPersistencyInfo.setRecordMask(null);
			}

			if (memoryCommitWrapper != null) {
				memoryCommitWrapper.setDataInfo(logDataInfo);
			}

		} catch (Exception e) {
			log.error("Failed to load log data info from file " + logDataInfoFile, e);
			setExtraDataLoaded(true);
			return false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for log data info file " + logDataInfoFile, e);
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for log data info file " + logDataInfoFile, e);
				}
			}
		}

		// Extra data counts as loaded whether the read succeeded or failed.
		setExtraDataLoaded(true);

		return true;
	}

	@Override
	public boolean deleteExtraData(DataCommitExtraDataInfo info) {

		// The result is the AND of every deletion; an IOException is logged and leaves the result
		// unchanged.
		boolean result = super.deleteExtraData(info);

		if (info instanceof FileDataCommitExtraDataInfo) {

			FileDataCommitExtraDataInfo fileSaveRequest = (FileDataCommitExtraDataInfo) info;
			File directory = fileSaveRequest.getDirectory();

			String dataCommitId = fileSaveRequest.getDataCommitId();

			// This file is deleted without an existence check, while the source info file below is
			// deleted only if present.
			File logDataInfoFile = new File(directory, dataCommitId + "_logDataInfo.ser");
			try {
				result = FileUtil.deleteFile(logDataInfoFile) && result;
			} catch (IOException e) {
				log.error("Failed to delete log data info file " + logDataInfoFile, e);
			}

			File sourceInfoFile = new File(directory, dataCommitId + "_" + SOURCE_INFO_SER_FILE_NAME);
			if (sourceInfoFile.exists()) {

				try {
					result = FileUtil.deleteFile(sourceInfoFile) && result;
				} catch (IOException e) {
					log.error("Failed to delete source info file " + sourceInfoFile, e);
				}
			}
		}

		return result;
	}

	@Override
	public DataCommitDescriptor getDataCommitDescriptor() {

		ZalmerioDataInfoDescriptor dataInfoDescriptor = dataInfo.getDescriptor();
		FileDataCommitDescriptor descriptor = new FileDataCommitDescriptor();
		// File names are added only when the base descriptor merges; they match the names
		// saveExtraData uses outside temp or backup, plus the commit's .cmt file, e.g. 42.cmt,
		// 42_logDataInfo.ser, 42_sourceInfo.ser.
		if (descriptor.mergeZalmerioDataInfoDescriptor(dataInfoDescriptor)) {

			String file = commitId + ".cmt";
			descriptor.addFile(file);

			file = commitId + "_logDataInfo.ser";
			descriptor.addFile(file);

			file = commitId + "_sourceInfo.ser";
			descriptor.addFile(file);
		}

		return descriptor;
	}

	public void setSourceMetaData(DataSourceMetaData sourceMetaData) {
		this.sourceMetaData = sourceMetaData;
	}

	/**
	 * The lazy load runs only when lazy loading is on, source info was never loaded, metadata and
	 * reference are both null, and directory and dataCommitId are set; the date itself comes from
	 * the serialized commit, not from the loaded file.
	 */
	public long getLastLogRecordDate() {

		if (isLoadExtraData() && !sourceInfoLoaded && sourceMetaData == null && sourceDataRef == null) {
			if (directory != null && dataCommitId != -1) {
				loadSourceInfo(directory, String.valueOf(dataCommitId));
			}
		}

		return lastLogRecordDate;
	}

	public void setLastLogRecordDate(long lastLogRecordDate) {
		this.lastLogRecordDate = lastLogRecordDate;
	}

	public DataReference getSourceDataRef() {

		if (isLoadExtraData() && !sourceInfoLoaded && sourceMetaData == null && sourceDataRef == null) {
			if (directory != null && dataCommitId != -1) {
				loadSourceInfo(directory, String.valueOf(dataCommitId));
			}
		}

		return sourceDataRef;
	}

	public void setSourceDataRef(DataReference sourceDataRef) {
		this.sourceDataRef = sourceDataRef;
	}

	public Serializable getSourceExtraData() {
		if (isLoadExtraData() && !logDataInfoLoaded && logDataInfo == null) {
			if (directory != null && dataCommitId != -1) {
				loadSourceInfo(directory, String.valueOf(dataCommitId));
			}
		}
		return sourceExtraData;
	}
	
	public void setSourceExtraData(Serializable sourceExtraData) {
		this.sourceExtraData = sourceExtraData;
		
		// CommitLogSourceExtraData supplies the flag; any other value, including null, resets it
		// to false.
		if(sourceExtraData instanceof CommitLogSourceExtraData) {
			CommitLogSourceExtraData logExtraData = (CommitLogSourceExtraData)sourceExtraData;
			setForceCollectionNeeded(logExtraData.isForceCollectionNeeded());
		}
		else {
			setForceCollectionNeeded(false);
		}
	}

	public LogDataInfo getLogDataInfo() {

		if (isLoadExtraData() && !logDataInfoLoaded && logDataInfo == null) {
			if (directory != null && dataCommitId != -1) {
				loadSourceInfo(directory, String.valueOf(dataCommitId));
			}
		}

		return logDataInfo;
	}

	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}

	public DataExpressionStatesPersistency getDataExpressionStatesPersistency() {

		if (isLoadExtraData() && !sourceInfoLoaded && sourceMetaData == null && sourceDataRef == null) {
			if (directory != null && dataCommitId != -1) {
				loadSourceInfo(directory, String.valueOf(dataCommitId));
			}
		}

		return dataExpressionStatesPersistency;
	}

	public void setDataExpressionStatesPersistency(
			DataExpressionStatesPersistency dataExpressionStatesPersistency) {
		this.dataExpressionStatesPersistency = dataExpressionStatesPersistency;
	}

	public boolean isForceCollectionNeeded() {
		return forceCollectionNeeded;
	}

	public void setForceCollectionNeeded(boolean forceCollectionNeeded) {
		this.forceCollectionNeeded = forceCollectionNeeded;
	}
}
