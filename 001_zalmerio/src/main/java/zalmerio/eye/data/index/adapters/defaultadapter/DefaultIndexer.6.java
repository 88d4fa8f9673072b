package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultIndexer extends IndexAdapter {

	public int DATA_SROUCE_MAPPING_FIRST_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.dataSoureMapping.firstSleepInterval", 2000);
	public int DATA_SROUCE_MAPPING_SECOND_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.dataSoureMapping.secondSleepInterval", 10000);
	public int DATA_SROUCE_MAPPING_THIRD_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.dataSoureMapping.thirdSleepInterval", 2000);

	protected static int UPDATE_INDEX_RESULT_OK = 0;
	protected static int UPDATE_INDEX_RESULT_INDEX_READER_ERROR = 1;
	protected static int UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR = 2;

	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);
	protected static Logger debugLog = Logger.getLogger(Configuration.getInstance().getPropertiesManager().getProperty(
			"index.adapters.defaultadapter.debugLog", "scanner"));

	protected LinearBrowsingManager lbm;
	protected String lbmId;

	protected IndexWriter indexWriter;


	protected HashMap metaDataToDataSource = new HashMap();
	protected HashMap dataSourceToMetaData = new HashMap();
	protected HashMap dataSourceKeysToMetaData = new HashMap();
	protected HashMap dataSourcesToRemove = new HashMap();
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected HashSet mappedDataSourcesWrappers = new HashSet();

	protected HashMap fileNameToRefMap = new HashMap();
	protected VersionFileNamesMapper fileNamesMapper;
	protected int numDocs = 0;
	protected int numDeletedDocs = 0;
	protected boolean create = false;

	protected MultiFilesDataSource mfds = null;
	protected LinearDataSource generalDS;
	protected long dataSourceTotalSize;
	protected long metaDataTotalSize = 0;

	protected Document doc = null;

	protected boolean needToUpdateMetaData = false;

	protected Properties maxRefProperties = null;

	protected long previousIndexedDataSize = 0;

	protected boolean isMainIndexer = true;
	protected boolean updateIndex = true;
	protected boolean cancel = false;
	protected IndexingInfo indexingInfo = null;

	protected boolean writeDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"index.adapters.defaultadapter.debug", false);

	protected void updatePreviousLogInfo() {
		Properties prop = DefaultIndexingHelper.getIndexPropertiesFromFile(directory, "logInfo");
		if (prop != null) {
			String previousIndexedDataSizeStr = prop.getProperty("indexDataSize");
			if (previousIndexedDataSizeStr != null && previousIndexedDataSizeStr.length() > 0)
				previousIndexedDataSize = Long.parseLong(previousIndexedDataSizeStr);
		}
	}

	protected void setIndexingInfoError(String errorMessage) {
		if (indexingInfo == null)
			indexingInfo = createIndexingInfo();
		indexingInfo.setErrorMessage(errorMessage);
		indexingInfo.setFailed();
	}

	public void stopIndexing() {
	}

	/**
	 * Returns one of the UPDATE_INDEX_RESULT codes. Exceptions other than reader-open failures are
	 * logged and still yield OK.
	 */
	protected int updateIndex() {
		if (!isUpdateIndex())
			return UPDATE_INDEX_RESULT_OK;
		IndexReader indexReader = null;
		try {
			if (!create) {
				loadMaxRefProperties();
				File indexDir = new File(directory);
				// multifile data source
				if (generalDS == null) {

					Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
					try {
						indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
					} catch (Exception e) {
						log.error("Failed to open index " + indexDir + " for log " + getIndexNameAndId(), e);
						return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
					}
					//check if file name mapping is valid
					DataSourceMappingInfo info = createDataSourceMappping(indexReader);
					if (info != null && info.isError) {
						log.error("Failed to create data source mapping for log " + getIndexDirectory());
						return UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR;
					}
					if (cancel)
						return UPDATE_INDEX_RESULT_OK;
					dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
					File logInfoFile = new File(directory, "logInfo");
					if (!logInfoFile.exists()) {
						saveLogInfo(directory, true);
					}
					HashSet removedFileNames = new HashSet();
					int removedDocs = removeStaleDocuments(removedFileNames, indexReader);
					// This sum is overwritten two lines below by the reader's deleted-document
					// count.
					numDeletedDocs += removedDocs;
					numDocs = indexWriter.numDocs();
					// The reader opened before the stale removal does not see those deletions, so
					// this count may not include them.
					numDeletedDocs = indexReader.numDeletedDocs();
					indexReader.close();
					if (isWriteMetaData()) {
						if (isMainIndexer()) {
							fileNamesMapper.removeStaleDocuments(removedFileNames);
							boolean foundNewMapping = fileNamesMapper.updateMapper(metaDataToDataSource);
							fileNamesMapper.saveFileNamesMapping();
							if (foundNewMapping) {
								needToUpdateMetaData = true;
								deleteMetaData();
							}
						}
						indexingInfo.addRemovedFileNames(removedFileNames);
						indexingInfo.addMetaDataToDataSource(metaDataToDataSource);
						indexingInfo.addDataSourceKeysMetaData(dataSourceKeysToMetaData);
					}
				} else {
					if (generalDS instanceof WinEventDataSource) {
						File logInfoFile = new File(directory, "logInfo");
						if (!logInfoFile.exists()) {
							// indexReader is still null here, since it is only opened further
							// down.
							dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
							saveLogInfo(true);
						}
					}

					int removedDocs = 0;
					if (request.isDoDelete()) {

						Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
						try {
							indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
						} catch (Exception e) {
							log.error("Failed to update index of log " + getIndexNameAndId() + " and directory " + getIndexDirectory(), e);
							return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
						}
						removedDocs = removeStaleGeneralDocuments(indexReader);
						// MAX_VALUE from removeStaleGeneralDocuments means every document was
						// removed, so the current total count is added as deleted and the reader
						// is not reopened.
						if (removedDocs == Integer.MAX_VALUE) {
							int currDocs = (indexWriter != null ? indexWriter.numDocs() : indexReader.numDocs());
							numDeletedDocs += currDocs;
						} else
							numDeletedDocs += removedDocs;
						indexReader.close();
						//unless all index documents were removed, reopen the reader
						if (removedDocs != Integer.MAX_VALUE) {
							try {
								indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
							} catch (Exception e) {
								log.error("Failed to update index of log " + getIndexNameAndId() + " and directory " + getIndexDirectory(), e);
								return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
							}

						}
					}

					if (indexReader != null) {
						if (removedDocs != Integer.MAX_VALUE) {
							numDocs = indexWriter != null ? indexWriter.numDocs() : indexReader.numDocs();
							numDeletedDocs = indexReader.numDeletedDocs();

							indexReader.close();
						} else
							numDocs = 0;
					} else if (maxRefProperties != null) {
						String numDocsStr = maxRefProperties.getProperty("numDocs");
						if (numDocsStr != null && numDocsStr.length() > 0) {
							try {
								numDocs = Integer.parseInt(numDocsStr);
							} catch (Throwable e) {
								log.error("Failed to parse numDocs " + numDocs, e);
							}
						}
						String numDeletedDocsStr = maxRefProperties.getProperty("numDeletedDocs");
						if (numDeletedDocsStr != null && numDeletedDocsStr.length() > 0) {
							try {
								numDeletedDocs = Integer.parseInt(numDeletedDocsStr);
							} catch (Throwable e) {
								log.error("Failed to parse numDeletedDocs " + numDeletedDocs, e);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update index for log " + getIndexNameAndId(), e);
		} finally {
			if (indexReader != null)
				try {
					indexReader.close();
				} catch (IOException e) {
					log.error("Failed to close reader " + directory + " for log " + getIndexNameAndId(), e);
				}
		}
		return UPDATE_INDEX_RESULT_OK;
	}

	private FileDataSourceMetaData createMetaData(FileDataSource fds) {
		return createMetaData(fds, -1, -1);
	}

	private FileDataSourceMetaData createMetaData(FileDataSource fds, long start, long end) {
		FileDataSourceMetaData currMeta = fds.getMetaData(start, end);

		return currMeta;
	}

	static class DataSourceMappingInfo {
		List files;
		long indexStartDate = -1;
		long indexEndDate = -1;
		boolean isError = false;
		String errorMessage = null;
	}
	
	/**
	 * Maps each file name in the index to its last data reference and returns
	 * the mapping info, including the list of files in the index.
	 */
	public DataSourceMappingInfo createDataSourceMappping(IndexReader indexReader) {
		int maxDoc = indexReader.maxDoc();
		DataSourceMappingInfo info = new DataSourceMappingInfo();
		if (maxDoc == 0)
			return info;

		fileNameToRefMap = new HashMap();

		String fileName = null;
		String refKey = null;
		String lastRefKey = null;
		List filesList = new ArrayList();
		try {
			String versionStr = null;
			metaDataTotalSize = 0;
			// Only uid and lastRefKey are loaded, so doc.get("startDate") below gets nothing and
			// the start and end dates stay -1.
			HashSet<String> selector = ZalmerioUtil.newHashSet(new String[] { "uid", "lastRefKey" });
			Bits liveDocs = MultiFields.getLiveDocs(indexReader);
			int compareType = -1;

			// Deleted documents are skipped through liveDocs; a null liveDocs means none are
			// deleted. Setting cancel stops the scan early, but mapping still runs on what was
			// collected.
			for (int i = 0; !cancel && (i < maxDoc); i++) {
				if ((liveDocs == null) || (liveDocs.get(i))) {

					Document doc = indexReader.document(i, selector);
					String uid = doc.get("uid");
					if (uid == null) {
						if (log.isDebugEnabled())
							log.error("uid = null during data source mapping creation for log " + getIndexNameAndId());
						continue;
					}
					String dateStr = doc.get("startDate");
					if (dateStr != null) {
						long date = ZalmerioDateTools.stringToTime(dateStr);
						if (info.indexStartDate == -1 || date < info.indexStartDate)
							info.indexStartDate = date;
						if (date > info.indexEndDate)
							info.indexEndDate = date;
					}
					String lr = doc.get("lastRefKey");
					int firstSepIndex = uid.indexOf("@");
					if (firstSepIndex == -1) {
						if (log.isDebugEnabled())
							log.error("first sep = null during data source mapping creation for log " + getIndexNameAndId());
						continue;
					}
					int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
					if (secondSepIndex == -1)
						secondSepIndex = uid.length();
					fileName = uid.substring(0, firstSepIndex);
					fileName = ZalmerioUtil.replaceAll(fileName, "|", "@");
					refKey = lr != null ? lr : uid.substring(firstSepIndex + 1, secondSepIndex);
					if (secondSepIndex < uid.length()) {
						versionStr = uid.substring(secondSepIndex + 1);
						// A non-numeric version throws and makes the whole mapping an error
						// through the catch below.
						int fileNameVersion = Integer.parseInt(versionStr);
						fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
					}

					lastRefKey = (String) fileNameToRefMap.get(fileName);
					if (lastRefKey == null)
						filesList.add(fileName);
					// The comparison kind is fixed by the first ref seen. If it starts with
					// "LogFileDataRef", file data ref ordering is used for all later documents.
					if (compareType == -1 && refKey != null && refKey.startsWith("LogFileDataRef"))
						compareType = 1;
					boolean isCompare = false;
					switch (compareType) {

					case 1:
						isCompare = compareFileDataRef(lastRefKey, refKey) == -1;
						break;
					default:
						isCompare = compareRefs(lastRefKey, refKey) == -1;
						break;
					}

					// Keeps, per file, the reference that compares greater; a result of -1 means
					// the stored one is smaller, or absent.
					if (isCompare) {
						lastRefKey = refKey;
						fileNameToRefMap.put(fileName, lastRefKey);
					}
				}
			}
			if (!updateDataSourceMapping()) {
				info.isError = true;
				info.errorMessage = "Failed to update data source mapping for " + getIndexNameAndId();				
			}
		} catch (Throwable e) {
			log.error("Failed to create DataSourceMapping during indexing of " + getIndexNameAndId(), e);
			info.isError = true;
			info.errorMessage = "Failed to create DataSourceMapping during indexing of " + getIndexNameAndId();
		}
		info.files = filesList;
		return info;

	}

	private boolean updateDataSourceMapping() {
		HashMap prevFileNamesMapping = null;
		// Up to four mapping attempts: attempt 0 runs at once, attempts 1 to 3 wait for the
		// configured intervals first (2000, 10000, 2000 ms by default). The mapping is accepted
		// once an attempt finds no new mapping or returns the same mapping as the attempt before
		// it, so two equal results in a row count as stable.
		for (int i = 0; i < 4; i++) {
			final int sleepInterval = getMappingAttemptSleepInterval(i);
			if (sleepInterval > 0) {
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException ex) {
				}
			} else if (sleepInterval < 0 && i > 0)
				return true;
			try {
				// Attempts after the first refresh the multi-file data source before mapping, so
				// files that appeared or were renamed since the previous attempt are picked up.
				HashMap currentFileNamesMapping = updateDataSourceMapping0(i > 0);
				if (currentFileNamesMapping == null)
					return true;
				if (prevFileNamesMapping == null || (currentFileNamesMapping == null || !currentFileNamesMapping.equals(prevFileNamesMapping)))
					prevFileNamesMapping = currentFileNamesMapping;
				else
					return true;

			} catch (Exception e) {
				log.error("Failed to update data source mapping for " + getIndexNameAndId(), e);
				break;
			}

		}

		// Reached only when all four attempts kept producing a changing mapping, or an attempt
		// threw.
		AuditManager.getInstance().write(
				 new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE",
                        "Index", "SEARCH_ENGINE",
                        "Failed to update data source mapping for " + getIndexNameAndId() + " - returning", lbm));

		if (indexingInfo == null)
			indexingInfo = createIndexingInfo();
		indexingInfo.errorMessage = "Failed to update data source mapping for " + getIndexNameAndId() + " - returning";
		return false;
	}

	protected IndexingInfo createIndexingInfo() {
		return new IndexingInfo();
	}

	/**
	 * Attempt 0 and any attempt above 3 get 0, meaning no sleep.
	 */
	protected int getMappingAttemptSleepInterval(int attempt) {
		if (attempt == 1)
			return DATA_SROUCE_MAPPING_FIRST_SLEEP_INTERVAL;
		else if (attempt == 2)
			return DATA_SROUCE_MAPPING_SECOND_SLEEP_INTERVAL;
		else if (attempt == 3)
			return DATA_SROUCE_MAPPING_THIRD_SLEEP_INTERVAL;
		return 0;
	}

	/**
	 * Rebuilds all meta data to data source maps from fileNameToRefMap. Returns the meta file name
	 * to data source file name map only when a new mapping was found, meaning a meta had no data
	 * source or its file name differs from the data source's file name. Returns null when the
	 * mapping is unchanged, which callers treat as success.
	 */
	private HashMap updateDataSourceMapping0(boolean updateDs) throws Exception {
		// Metadata caching is switched on for the duration of the rebuild and its previous state
		// is restored at the end. It is not restored if an exception is thrown before that point.
		boolean previousIsCacheMetadata = isWriteMetaData() ? setFileDataSourceCacheMetadata(true) : false;
		metaDataToDataSource = new HashMap();
		dataSourceToMetaData = new HashMap();
		dataSourceKeysToMetaData = new HashMap();
		dataSourcesToRemove = new HashMap();
		mappedDataSourcesWrappers = new HashSet();

		if (updateDs) {
			mfds.update();
			// Turning the cache off and on again after the update drops metadata cached before the
			// refresh.
			setFileDataSourceCacheMetadata(false);
			setFileDataSourceCacheMetadata(true);
		}
		Iterator it = fileNameToRefMap.entrySet().iterator();
		FileDataSourceMetaData meta = null;
		String fileName = null;
		String maxMultiFileDataRefFileName = null;
		String refKey = null;
		String maxFileDataRefKey = null;
		MultiFilesDataReference maxMultiFileDataRef = null;
		FileDataSourceMetaData maxFileDataRefMeta = null;
		HashMap<String, String> metaFileNameToDsFileName = new HashMap<String, String>();
		boolean newMappingFound = false;
		while (it.hasNext()) {
			meta = null;
			Map.Entry entry = (Map.Entry) it.next();
			fileName = (String) entry.getKey();
			refKey = (String) entry.getValue();

			if (fileNamesMapper != null)
				meta = fileNamesMapper.getFileMetaData(fileName);
			if (meta == null && fileNamesMapper != null) {

				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
				if (file.exists()) {
					meta = getMetaData(file);
					if (meta == null && isWriteMetaData()) {
						if (writeDebug)
							debugLog.error(getIndexNameAndId() + " - updateDataSourceMapping0(): meta data of file " + file
									+ " is NULL. Continue iteration");
						// A meta file that exists but cannot be read is skipped only while meta
						// data is being written; otherwise the entry goes on to the fallbacks
						// below.
						continue;
					}
				}
			}

			// For zip sources without stored meta, a minimal meta is built from the indexed
			// reference, whose pointer serves as the file length. Dynamic zip files and references
			// that are not file references are skipped.
			if (meta == null && mfds instanceof ZipMultiFilesDataSource) {
				ZipMultiFilesDataSource zmfds = (ZipMultiFilesDataSource) mfds;
				if (zmfds.isDynamicFile())
					continue;
				meta = new FileDataSourceMetaData();
				meta.setDsName(fileName);
				meta.setFileName(fileName);
				DataReference dataRef = DataReference.createInstanceFromKey(refKey);
				if (!(dataRef instanceof FileDataReference))
					continue;
				FileDataReference fdr = (FileDataReference) dataRef;
				meta.setLength(fdr.getPointer());
			}
			// The same fallback applies to files the mapper is told to ignore meta data for. This
			// dereferences fileNamesMapper with no null check, unlike the lines above.
			if (meta == null && fileNamesMapper.ignoreMetaData(fileName)) {
				meta = new FileDataSourceMetaData();
				meta.setDsName(fileName);
				meta.setFileName(fileName);
				DataReference dataRef = DataReference.createInstanceFromKey(refKey);
				if (!(dataRef instanceof FileDataReference))
					continue;
				FileDataReference fdr = (FileDataReference) dataRef;
				meta.setLength(fdr.getPointer());
			}

			if (meta != null) {
				if (meta instanceof FileDataSourceMetaData && mfds != null) {
					MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);
					boolean updateMaxMultiFileDataRef = false;
					if (maxMultiFileDataRefFileName == null)
						updateMaxMultiFileDataRef = true;
					else {
						Comparator comparator = mfds.getDataRefComparator();
						// Keeps the greatest reference across all files, by the data source's own
						// comparator. Only a result of exactly 1 counts as greater.
						if (comparator.compare(ref, maxMultiFileDataRef) == 1)
							updateMaxMultiFileDataRef = true;
					}
					if (updateMaxMultiFileDataRef) {
						maxMultiFileDataRefFileName = fileName;
						maxMultiFileDataRef = ref;
						maxFileDataRefKey = refKey;
						maxFileDataRefMeta = meta;
					}
				}

				DataSourceWrapper dsw = getDataSourceWrapper0(meta);
				String metaFileName = meta.getFileName();
				String dsFileName = null;
				// A meta with no matching live data source is queued for removal and counts as a
				// new mapping.
				if (dsw == null) {
					dataSourcesToRemove.put(meta.getMetaDataFileName(), meta);
					newMappingFound = true;
				} else {
					metaDataToDataSource.put(meta, dsw);
					DataSource ds = dsw.getDataSource();
					if (ds instanceof FileDataSource) {
						dsFileName = ((FileDataSource) ds).getFile().getName();
						if (metaFileName != null && dsFileName != null && !metaFileName.equals(dsFileName))
							newMappingFound = true;
					}
					MetaDataWrapper metaDataWrapper = new MetaDataWrapper(meta, refKey);
					dataSourceToMetaData.put(dsw, metaDataWrapper);

					dataSourceKeysToMetaData.put(dsw.getKey(), metaDataWrapper);
					metaDataTotalSize += meta.getLength();
				}

				// Recorded even when dsw is null, so a removed file maps to a null data source
				// file name.
				metaFileNameToDsFileName.put(metaFileName, dsFileName);
			}
		}

		if (maxFileDataRefMeta != null && maxFileDataRefKey != null) {
			lastFileDataSourceMetaWrapper = new MetaDataWrapper(maxFileDataRefMeta, maxFileDataRefKey);

			if (indexingInfo != null)
				indexingInfo.setLastFileDataSourceMetaWrapper(lastFileDataSourceMetaWrapper);

		}
		if (indexingInfo != null)
			indexingInfo.setMetaDataTotalSize(metaDataTotalSize);

		if (isWriteMetaData())
			setFileDataSourceCacheMetadata(previousIsCacheMetadata);
		return newMappingFound ? metaFileNameToDsFileName : null;
	}
	
}
