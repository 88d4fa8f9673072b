/*
 * Runs one collection of a reader adapter's data. It binds to a collection request and guards each
 * run with a per-adapter in-process monitor and a lock file. It then walks every data source the
 * collection source yields, pulls packets and hands each to the adapter for writing, while
 * publishing a percent status. setCollectionRequest (or reinit) must run before collect, because
 * collect0 reads request, ca and collectionDs. Marker files in the adapter's collection-info
 * directory record progress: "collecting" exists while a run is active, and "collectionComplete"
 * appears after a run ends without an exception.
 */
package com.zalmerio.logcollection.collection.adapters.reader;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.adapters.reader.datasources.ReaderCollectionDataSource;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.DataReference;
import com.zalmerio.logcollection.data.DataSource;
import com.zalmerio.logcollection.data.DataSourceMetaData;
import com.zalmerio.logcollection.data.DataSourceResult;
import com.zalmerio.logcollection.data.writers.WriterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class DataSourceReader {
	
	public static final String MAX_REF_FILE_PROP = "maxRefFile";
	public static final String MAX_REF_KEY_PROP = "maxRefKey";
	public static final String MAX_REF_LENGTH_PROP = "maxRefLength";
	public static final String COLLECTION_VERSION_PROP = "CollectionVersion";
	public static final String MAX_DATE_PROP = "maxDate";
	/**
	 * File name, inside the adapter's collection-info directory, that getCollectionProprties loads
	 * as properties.
	 */
	public static final String COLLECTION_MAX_REF_FILE_NAME = "collectionMaxRef";

	Logger log = Logger.getLogger(getClass());

	protected AdapterCollectionRequest request;
	protected ReaderCollectionDataSource collectionDs;
	protected StatusInfo status = new StatusInfo();
	protected boolean isCollectionCompleted = false;
	protected ReaderAdapter ca;

	/**
	 * Meta data to data source mapping built by createDataSourceMappping; it is replaced on each
	 * run and emptied by clear.
	 */
	protected HashMap metaDataToDataSource = new HashMap();
	protected HashMap dataSourceToMetaData = new HashMap();
	protected HashSet mappedDataSources = new HashSet();
	protected String directory;
	private DataSource linearDs;
	private DataSource currentDs;
	private long dataSourceTotalSize;
	/**
	 * Sum of the sizes of the meta data found on disk; it is subtracted from the data source size
	 * to get the progress divisor.
	 */
	private long metaDataTotalSize = 0;

	protected DataReference currentDsRef;

	protected String maxRefFile;
	protected String maxRefKey;
	protected String maxRefLength;
	protected int currentFileNamesMappingVersion = 0;
	protected Thread taskThread;

	protected Object taskLock = new Object();

	protected boolean cancel = false;

	/**
	 * Stays -1 until a request supplies a limit; clear puts it back to -1.
	 */
	protected double cpuLimit = -1;

	protected long minCalls = 1;
	protected long minTime = 1;

	/**
	 * Cleared by init; collect starts another pass only while this is true after a pass.
	 */
	protected boolean dsChanged = false;

	/**
	 * Resets state first so nothing from an earlier request survives, then takes the CPU limit,
	 * adapter and collection source from the request and resolves the adapter's collection-info
	 * directory. Returns init's result, so false means there is no linear data source or its
	 * update failed.
	 */
	public boolean setCollectionRequest(AdapterCollectionRequest request) {
		clear();
		this.request = request;
		this.cpuLimit = request.getCpuLimit();
		this.ca = (ReaderAdapter)request.getAdapter();
		this.collectionDs = (ReaderCollectionDataSource)request.getDs();
		directory = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());

		return init();
  	}

	public void clear() {
		cpuLimit = -1;
		metaDataToDataSource.clear();
		dataSourceToMetaData.clear();
		mappedDataSources.clear();
		dataSourceTotalSize = 0;
		metaDataTotalSize = 0;
	}

	/**
	 * Refreshes the CPU limit, adapter and directory from the already bound request but keeps
	 * collectionDs; collect uses it between passes.
	 */
	protected boolean reinit() {
		this.cpuLimit = request.getCpuLimit();
		this.ca = (ReaderAdapter)request.getAdapter();
		directory = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId());
		return init();
	}

	/**
	 * Resets status and the cancel and dsChanged flags, then fetches and updates the linear data
	 * source. Returns false when the collection source has none or update throws.
	 */
	public boolean init() {
		status = new StatusInfo();
		this.cancel = false;

		dsChanged = false;

		linearDs = null;
		linearDs = collectionDs.getDataSource();
		if(linearDs == null) return false;
		try {
			linearDs.update();
		} catch(Exception e) {
			log.error("Failed to update win data source for " + (ca != null ? ca.getName() : "NA"), e);
			return false;
		}
		return true;
	}

	public void collect() {
		String caName = ca != null ? (ca.getName() + " (" + ca.getId() + ")") : "n/a";
		try {			
			// At most three passes: the first uses the state set by setCollectionRequest, and
			// later ones call reinit first and give up if it fails.
			for(int i = 0; i < 3; i++) {
				if(i >= 1) {
					if(!reinit()) return;
					if(log.isDebugEnabled()) {
						log.debug("reinit for log coolection. i = " + i + ", ca = " + caName);
					}
				}
				collect0();
				// A pass that ends with dsChanged still false is the last one.
				if(!dsChanged) return;
			}
		} catch (Throwable t) {
			// Catches Throwable so a failure in any pass never reaches the caller.
			log.error("Failed to execute log collection for " + caName, t);
		}
	}
	
	/**
	 * Maps each adapter id to the monitor object used for it, shared by all readers in this JVM.
	 */
	protected static final HashMap locksLogs = new HashMap();

	protected void collect0() {
		status.reset();

		// The lock path is the collection-info directory path plus a suffix, so the file sits
		// beside that directory and guards against other processes, while the monitor below guards
		// threads in this one.
		String lockFile = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId()) + ".collect.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		
		this.cancel = false;
		boolean createSuccess = true;
		
		Object lock = new Object();
		
		// one in-process lock object per adapter id
		synchronized(locksLogs) {
			// Reusing the stored object makes every thread collecting the same adapter id
			// synchronize on one monitor; the first caller stores the id itself as both key and
			// value.
			lock = locksLogs.get(ca.getId());
			if(lock == null) {
			  lock = ca.getId();
			  locksLogs.put(lock, lock);
			}
		}		
		
		synchronized(lock) {
				
			try {
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				// If another process holds the file lock, the run is skipped, with the reason in
				// status and the state cleared.
				if(!zalmerioFileLock.createFileLock()) {
					status.setStatus((ca != null ? ca.getName() : "Adapter") + " is currently collecting by another process");
					zalmerioFileLock.releaseFileLock();
					try {
				    	clear();
				    } catch(Exception t) {}
					return;
				}
			} catch(Exception e) {
				log.error("failed to created lock file for " + (ca != null ? ca.getName() : "collection adapter"));
				status.setStatus("failed to created lock file for " + (ca != null ? ca.getName() : "collection adapter"));
				return;
			}
			
			File inProcessFile = null;
			File successFile = null;
			try {
				inProcessFile = new File(LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId()), "collecting");
				// A leftover marker from an earlier run is removed and recreated for this run.
				// Failing to delete it, create its directory or create the file aborts the run.
				if(inProcessFile.exists()) {
					try {
						FileUtil.deleteFile(inProcessFile);
					} catch(Exception e) {
						log.error("Failed to remove file " + inProcessFile, e);
						return;
					}
				}
				if(inProcessFile.getParentFile() != null) {
					if(!inProcessFile.getParentFile().exists()) {
						if(!inProcessFile.getParentFile().mkdirs()) {
							log.error("Failed to create directory " + inProcessFile.getParentFile());
							return;
						}
					}
				}
				if(!inProcessFile.exists()) {
					if(!inProcessFile.createNewFile()) {
						log.error("Failed to create file " + inProcessFile);
						return;
					}
				}

				collectionDs.setCompleteDataRefInfo();

				// Order matters: the source is refreshed and rewound before the meta data mapping
				// and size totals are computed from it.
				collectionDs.update(true);
				collectionDs.gotoStart();

				update();

				successFile = new File(LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId()), "collectionComplete");
				// Removed up front so the completion marker exists only once this run finishes.
				if(successFile.exists()) {
					try {
						FileUtil.deleteFile(successFile);
					} catch(Exception e) {}
				}

				dataSourceTotalSize = collectionDs.getDataSource().getSize();

				// Progress divisor: the data source size minus the size already described by meta
				// data.
				long delta = dataSourceTotalSize - metaDataTotalSize;

				if(inProcessFile.getParentFile() != null) {
					if(!inProcessFile.getParentFile().exists()) {
						inProcessFile.getParentFile().mkdirs();
					}
				}
				if(!inProcessFile.exists()) {
					inProcessFile.createNewFile();
				}
				long startPosition = 0;
				long currDsSizeCollected = 0;
				long totalSizeCollected = 0;

				float percent = 0;
				// Checks cancel before each data source; the current one is kept in currentDs,
				// which getNextPacket reads.
				while(!cancel && (currentDs = collectionDs.getNextDataSource()) != null) {
					WriterInfo info = collectionDs.getWriterInfo();
					// Writers are reconfigured for each data source from the collection source's
					// writer info before any of its packets are written.
					ca.updateWriters(info);
					currDsSizeCollected = 0;
					long lastTotal = totalSizeCollected;					
					long pos = 0;
					DataPacket dp = null;
        			try {
        				while((dp = getNextPacket()) != null) {
        					pos = dp.getPosition();
        					// startPosition stays 0, so the amount collected is the packet
        					// position itself; without a position, each packet counts as one.
        					if(pos != -1) {
								currDsSizeCollected = dp.getPosition() - startPosition;
								
							} else {
								// no position available: count messages instead
								currDsSizeCollected ++;
							}
							totalSizeCollected = lastTotal + currDsSizeCollected;
							// Integer percent capped at 100, and with delta 0 the divisor is 100.
							// Example: delta 2000 and 500 collected gives 500*100/2000 = 25.
							percent = Math.min((totalSizeCollected * 100 / (delta != 0 ? delta : 100)), 100);
							status.setStatus("collecting " + currentDs.getName() + "    (" + (int) percent + "%)");
        					writePacket(dp);
        				}
        			} catch(Exception e) {
						// A read failure ends only this data source; the loop moves on to the next
						// one.
						log.error("Failed to read next packet", e);
					}

					lastTotal += currDsSizeCollected;

					if(collectionDs.useMetaData()) {
					}

					// The marker is touched after each data source; if it vanished it is
					// recreated, and failing that aborts the run.
					if(!inProcessFile.exists()) {
						if(!inProcessFile.createNewFile()) {
							log.error("Failed to create file " + inProcessFile);
							return;
						}
					} else {
						if(!inProcessFile.setLastModified(System.currentTimeMillis())) {
							log.error("Failed to update file " + inProcessFile);
						}
					}
				}
				if(cancel && currentDs != null && collectionDs.useMetaData()) {
				}
				if(cancel) {
					log.debug("Collection stopped");
				}

			    // Also reached after a cancel, so a cancelled run is still marked complete.
			    successFile.createNewFile();
			    isCollectionCompleted = true;
			    status.setStatus("Indexing successfully completed");

			} catch(Exception e) {
				log.error("Error occured during collection of " + ca.getName() + "(" + ca.getId() + ")", e);
				status.setStatus("Indexing failed");
				// Only an exception clears this flag, which suppresses the success marker in
				// finally.
				createSuccess = false;
			} finally {
			  
			  	// successFile is still null on returns made before it is assigned, so those runs
			  	// write no marker; returns made after it is assigned still write it.
			  	if(createSuccess && successFile != null) {
					try {

						successFile.createNewFile();
						isCollectionCompleted = true;
					} catch(Exception e) {
						log.error("Failed to create success file for " + ca.getName() + "(" + ca.getId() + ")", e);
					}
				}
				
				try {
					FileUtil.deleteFile(inProcessFile);
				} catch(Exception e) {
				  	e.printStackTrace();
				}
				
				// Removes the adapter's monitor entry so the map does not keep ids after a run.
				synchronized(locksLogs) {
					locksLogs.remove(lock);				  
				}
				// The lock is released and its file deleted, and state is cleared, so the next run
				// starts fresh.
				try {
					if(zalmerioFileLock != null) {
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						if(!f.delete()) {
							log.error("Failed to remove lock file " + f);
						}
					}
					clear();
				} catch(Exception e) {}

				// Marks the status finished on every exit from the main try block, failed runs
				// included.
				status.setFinish(true);
	    	}
	  	}
	}

	/**
	 * Write failures are logged and swallowed so one bad packet does not stop the read loop; with
	 * no adapter, packets are dropped.
	 */
	protected void writePacket(DataPacket dp) {
		if(ca != null) {
       		try {
	       		ca.writePacket(dp);
       		} catch(Exception e) {
       			log.error("Failed to write packet", e);
       		}
		}
	}

	/**
	 * Returns null when no data source is current. Otherwise it takes the next raw result from the
	 * current source and lets the collection source turn it into a packet; a null packet ends the
	 * read loop.
	 */
	public DataPacket getNextPacket() throws Exception {
		if(currentDs == null) return null;
		DataSourceResult dsr = currentDs.nextResult();
      		return collectionDs.getNextPacket(currentDs, dsr);
	}

	public void stopIndexing() {
	}

	private void update() {
		createDataSourceMappping();
	}

	protected DataSourceMetaData createMetaData() {
		if(currentDs == null) return null;
		return null;
	}

	/**
	 * Rebuilds the meta data maps from the files in the meta subdirectory, with metadata caching
	 * switched on for the lookups and the previous setting restored afterwards. Each meta data
	 * found adds its size to metaDataTotalSize, and a meta file with no matching data source is
	 * deleted.
	 */
	private void createDataSourceMappping() {
		metaDataToDataSource = new HashMap();
		dataSourceToMetaData = new HashMap();
		mappedDataSources = new HashSet();
		DataSourceMetaData meta = null;
		boolean previousIsCacheMetadata = collectionDs.setFileDataSourceCacheMetadata(true);
		File metaDataDir = new File(directory + "/meta");
		File[] files = metaDataDir.listFiles();
		// listFiles returns null when the directory is missing, which leaves the maps empty.
		if(files != null) {
			DataSource ds;
			File file;
			for(int i = 0; files != null && i < files.length; i++) {
				file = files[i];
				if(file.exists()) {
					meta = getMetaData(file);
					if(meta != null) {
						ds = collectionDs.getDataSourceByMetaData(meta, mappedDataSources);
						metaDataToDataSource.put(meta, ds);
						metaDataTotalSize += meta.getSize();
						if(ds == null) {
							try {
								FileUtil.deleteFile(file);
							} catch(IOException e) {
								log.error("Failed to delete meta data file " + file.getAbsolutePath(), e);
							}
						}
					}
				}
			}
		}

		collectionDs.setFileDataSourceCacheMetadata(previousIsCacheMetadata);
	}

	private DataSourceMetaData getMetaData(File file) {
		return null;
	}

	/**
	 * Loads the properties file named by COLLECTION_MAX_REF_FILE_NAME. Returns null when the file
	 * does not exist or cannot be read, so callers must handle a missing result; the stream is
	 * closed in every case.
	 */
	protected Properties getCollectionProprties(String caId) {
		Properties prop = new Properties();
		FileInputStream in = null;
		try {

			File indexMaxRefFile = new File(LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), ca.getId()), COLLECTION_MAX_REF_FILE_NAME);
			if(!indexMaxRefFile.exists()) return null;

			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
		} catch(Exception e) {
			log.error("failed to read collection max ref file for "+ca.getName()+"("+ca.getId()+")", e);
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception e) {}
			}
		}
		return prop;
	}
}
