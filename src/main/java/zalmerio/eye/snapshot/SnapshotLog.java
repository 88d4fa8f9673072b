/*
 * Keeps a snapshot copy of log entries on disk under baseDir/data/logs/<logId>, with the entry
 * data in one <logId>.log file and a serialized time index beside it. Callers queue records or raw
 * strings with addData and data references with removeData, then flush writes the queue. Added
 * entries are wrapped in SNAPSTART/SNAPEND markers and placed in time order, and removals cut byte
 * ranges out of the file. Inserting into the middle of the file and removing both build
 * snaptmp.log from pieces of the original, then swap it over the original in closeTmpFile.
 * saveConf writes the parsing configuration that init and the flushes later load to read the file
 * back.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmUtil;

public class SnapshotLog 
{	
	/**
	 * Written after every entry; falls back to "\n" when the property is absent.
	 */
	public static final String LINE_SEP = System.getProperty("line.separator", "\n");
	protected Logger log = Logger.getLogger(getClass());
	protected String logId = null;
	protected LogBrowsingManager snapLbm = null;
	protected File baseDir = null;
	/**
	 * Pending entries, either Strings or Records; flushAdd casts Records to LogRecord and empties
	 * this list after each run.
	 */
	protected ArrayList list = new ArrayList();
	/**
	 * Pending DataReference objects, consumed and cleared by flushRemove.
	 */
	protected ArrayList removeList = new ArrayList();
	/**
	 * Stays null until init reads a non-empty index file or a flush creates a new one; saveIndex
	 * skips writing while it is null.
	 */
	protected SnapshotLogIndex logIndex = null;	

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public LogBrowsingManager getSnapLbm() {
		return snapLbm;
	}
	
	public void setSnapLbm(LogBrowsingManager snapLbm) {
		this.snapLbm = snapLbm;
	}

	public File getBaseDir() {
		return baseDir;
	}
	
	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	
	public synchronized void addData(String data)
	{
		list.add(data);
	}
	
	public synchronized void addData(Record rec)
	{
		list.add(rec);
	}
	
	public void removeData(DataReference ref)
	{
		removeList.add(ref);
	}
	
	/**
	 * A null result means no logId is set, and callers treat it as nothing to do. Example: baseDir
	 * /s and logId "a" give /s/data/logs/a/Location_0.
	 */
	protected File getDataDir() throws Exception
	{
		if(logId == null || logId.length() == 0)
		{
			return null;
		}
		if(baseDir == null || !baseDir.exists())
		{
			throw new Exception("Snapshot no base directory " + baseDir);
		}
		return new File(baseDir, "data/logs/" + logId + "/Location_0");
	}
	
	/**
	 * Same rules as getDataDir; for baseDir /s and logId "a" this is /s/data/logs/a/conf.
	 */
	protected File getConfDir() throws Exception
	{
		if(logId == null || logId.length() == 0)
		{
			return null;
		}
		if(baseDir == null || !baseDir.exists())
		{
			throw new Exception("Snapshot no base directory " + baseDir);
		}
		return new File(baseDir, "data/logs/" + logId + "/conf");
	}
		

	/**
	 * Loads the parsing manager only if conf/<logId>.xml exists. If the index cannot be
	 * deserialized, the error is logged and an empty index is used. A missing or empty index file
	 * leaves logIndex null until a flush creates it.
	 */
	public void init() throws Exception
	{
		File confDir = getConfDir();
		if(confDir == null)
		{
			return;
		}
		File confFile = new File(confDir, getLogId() + ".xml");
		if(confFile.exists())
		{
			LogBrowsingManager lbm = createSnapLbm();
			setSnapLbm(lbm);
		}		
		File indexFile = new File(baseDir, "data/logs/" + logId + "/index").getAbsoluteFile();
		if(indexFile.exists() && indexFile.length() > 0)
		{
			FileInputStream fis = null;
			ObjectInputStream inStream = null;
			try
			{
				fis = new FileInputStream(indexFile);
				inStream = new ObjectInputStream(fis);
				logIndex = (SnapshotLogIndex)inStream.readObject();
			}
			catch(Exception e)
			{
				log.error("Failed to read serialize object from file " + indexFile, e);
			}
			finally
			{
				// Closing the ObjectInputStream also closes the file stream under it, so fis is
				// closed directly only when the wrapper was never built.
				if(inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch(Exception e){}
				}
				else if(fis != null)
				{
					try
					{
						fis.close();
					}
					catch(Exception e){}
				}
			
			}
			if(logIndex == null)
			{				
				logIndex = new SnapshotLogIndex();
			}
		}
	}
	
	/**
	 * Returns null when logId is unset or no config file exists; otherwise the manager is built
	 * from the online load request re-keyed to logId.
	 */
	protected LogBrowsingManager createSnapLbm() throws Exception
	{
		File confDir = getConfDir();
		if(confDir == null)
		{
			return null;
		}
		File confFile = new File(confDir, getLogId() + ".xml");
		if(confFile.exists())
		{
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId(getLogId());			
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(confFile, lbmRequest);
			lbm.setTemporary(true);
			return lbm;
			
		}
		return null;
	}
	
	/**
	 * Rewrites the whole index file each time; failures are logged, not thrown.
	 */
	protected synchronized void saveIndex() throws Exception
	{
		if(logIndex != null)
		{
			File indexFile = new File(baseDir, "data/logs/" + logId + "/index").getAbsoluteFile();
			FileOutputStream fos = null;
			ObjectOutputStream outStream = null;
			try
			{
				fos = new FileOutputStream(indexFile);
				outStream = new ObjectOutputStream(fos);				
				outStream.writeObject(logIndex);
			}
			catch(Exception e)
			{
				log.error("Failed to read serialize object from file " + indexFile, e);
			}
			finally
			{
				if(outStream != null)
				{
					try
					{
						outStream.close();
					}
					catch(Exception e){}
				}
				else if(fos != null)
				{
					try
					{
						fos.close();
					}
					catch(IOException e){}
				}
			
			}			
		}
	}
	
	/**
	 * Runs only one batch per call, adds first: if both queues hold items, the removals wait for a
	 * later flush.
	 */
	public synchronized void flush() throws Exception
	{
		if(list.size() > 0)
		{
			flushAdd();
		}
		else if(removeList.size() > 0)
		{
			flushRemove();
		}
	}
	
	/**
	 * For each queued entry this derives a time, finds the file index that covers it, and decides
	 * whether to append to the end of the log or to splice into it through the temp file. It keeps
	 * one output open across entries that land in the same place.
	 */
	protected synchronized void flushAdd() throws Exception		
	{
		File dataDir = getDataDir();
		if(dataDir == null)
		{
			return;
		}
		if(!dataDir.exists())
		{
			if(!dataDir.mkdirs())
			{
				throw new Exception("Snapshot Log cannot create log data directory " + dataDir);	
			}			
		}
		if(logIndex == null)
		{
			logIndex = new SnapshotLogIndex();
		}
		File f = new File(dataDir, logId + ".log");
		File tmpFile = new File(dataDir, "snaptmp.log");
		
		// Drops queued records whose key already appears as a sourceRef in the existing file, so
		// re-adding a record does not duplicate it.
		checkForExists(list, dataDir);
		
		RandomAccessFile rac = null;
		SnapshotLogFileIndex logFileIndex = null;
		boolean isTempFile = false;
		LogBrowsingManager lbm = null;
		long fromPos = -1;
		long lastposTime = -1;
		long lastTime = -1;
		
		try
		{
			// Raw strings are parsed for a date only when a snapshot manager with a date column
			// exists.
			int dateIndex = snapLbm == null ? -1 : snapLbm.getRecordMask().getDateColumnIndex();			
			for(int i = 0; i < list.size(); i++)
			{
				Object obj = list.get(i);				
				LogRecord rec = null;
				String data = null;
				String dataRef = null;
				if(obj instanceof Record)
				{
					rec = (LogRecord)obj;
					data = rec.getOriginalData() == null ? null : rec.getOriginalData().toString();
					dataRef = rec.getKey(); 
				}
				else
				{
					data = obj.toString();
					if(snapLbm != null && dateIndex >= 0)
					{						
						// The string is parsed only to obtain a record and its date; only the
						// first parsed row is used.
						RecordsMaskTableModel model = snapLbm.getResultFromStringData(data);
						if(model != null && model.getRowCount() > 0)
						{
							rec = (LogRecord)model.getRecordAt(0);
						}						
					}
				}
				long time = -1;			
				int recordDateIndex = snapLbm == null ? -1 : snapLbm.getRecordMask().getDateColumnIndex(rec);				
				if(rec != null)
				{
					time = rec.getDate(recordDateIndex);
				}				
				// A positive time is placed again only when it falls outside the gap currently
				// being filled. Example: entries are being inserted between existing records at
				// 100 and 200, so lastposTime is 200, and the previous entry was 150. An entry at
				// 170 stays in the open temp file, while one at 250 is placed again. Entries with
				// no time skip placement and go to whatever output is open.
				if(time > 0 && (lastTime == -1 || lastposTime == -1 || (time < lastTime || time >= lastposTime)))
				{
					SnapshotLogFileIndex fileIndex = logIndex.getFileIndexByTime(time);
					// Moving to a different file index first closes the current output and merges
					// any temp file.
					if(logFileIndex != null && fileIndex != null && logFileIndex != fileIndex)
					{
						//different log file
						if(rac != null)
						{
							rac.close();
							if(fromPos >= 0 && isTempFile)
							{
								closeTmpFile(tmpFile, f, fromPos);
								lastposTime = -1;
								lastTime = -1;
								fromPos = -1;
								isTempFile = false;
							}
							rac = null;
						}
					}
					logFileIndex = fileIndex;
					if(logFileIndex != null)
					{
						// At or after the file's end time the entry is appended to the end of the
						// log, and the end time moves forward.
						if(time >= logFileIndex.getEndTime())
						{
							//just append new data at the end of regular file
							if(rac == null)
							{
								rac = new RandomAccessFile(f, "rw");
								if(rac.length() > 0)
								{
									rac.seek(rac.length());
								}
							}
							else //continue to work with exitsting rac
							{
								rac.seek(rac.length());
							}
							logFileIndex.setEndTime(time);
						}
						else 
						{
							//we needs to insert make changes in the middle of the log file
							if(rac != null)
							{
								//first close rac and copy rest of the data as end of the file to temp
								rac.close();
								if(fromPos >= 0 && isTempFile)
								{
									closeTmpFile(tmpFile, f, fromPos);
									lastposTime = -1;
									lastTime = -1;
									fromPos = -1;
									isTempFile = false;
								}
								rac = null;
							}
							// The first record dated strictly after time gives fromPos, the byte
							// where it starts. Bytes [0, fromPos) go into the temp file, new
							// entries follow, and closeTmpFile later adds the bytes from fromPos
							// on. Example: records at times 100 (bytes 0-49) and 200 (bytes
							// 50-99); inserting 150 gives fromPos 50.
							if(time >= logFileIndex.getStartTime())
							{
								//found mid of the log file =)
								if(lbm == null)
								{
									lbm = getLogBrowingManager(f);
								}
								fromPos = 0;
								Record foundRec = getRecordbyTime(lbm, time, true);
								if(foundRec != null && foundRec instanceof LogRecord)
								{
									DataReference ref = ((LogRecord)foundRec).getDataReference();
									// For a multi-file reference only its first sub-reference
									// gives the byte position.
									if(ref instanceof MultiFilesDataReference)
									{
										MultiFilesDataReference multiRef = (MultiFilesDataReference)ref;
										if(multiRef.getDataReferenceCount() > 0)
										{
											ref = multiRef.getDataReferenceAt(0);
										}
									}									
									if(ref instanceof FileDataReference)
									{
										fromPos = ((FileDataReference)ref).getPointer();
									}
								}
								long recDate = -1;
								if(foundRec != null && recordDateIndex >= 0)
								{
									recDate = foundRec.getDate(recordDateIndex);
								}
								if(foundRec != null)
								{									
									if(recDate != -1)
									{
										// The found record's time marks the upper edge of the gap
										// being filled, used by the check above.
										lastposTime = recDate;
									}
									if(fromPos > 0)
									{
										FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
										copyInfo.setKeepFileLastUpdate(true);
										copyInfo.setNumBytesToCopy(fromPos);
										FileUtil.copy(f, tmpFile, true, null, copyInfo); 
										rac = new RandomAccessFile(tmpFile, "rw");										
										if(rac.length() > 0)
										{
											rac.seek(rac.length());
										}
										isTempFile = true;
									}
								}
								if(rac == null)
								{
									rac = new RandomAccessFile(tmpFile, "rw");
									isTempFile = true;
								}
								// An insertion at byte 0 means the new entry becomes the first in
								// the file, so it sets the start time.
								if(fromPos == 0)
								{
									logFileIndex.setStartTime(time);
								}
							}
							else //time < logFileIndex.getStartTime())
							{
								//the point is before the log file, need to modify start time of it
								rac = new RandomAccessFile(tmpFile, "rw");
								// The entry is older than everything in the file, so the temp file
								// starts empty, and the whole original is added after the new
								// entries when it is closed.
								isTempFile = true;
								fromPos = 0;								
								logFileIndex.setStartTime(time);
							}								
						}
					}
					else  //first log record or SnapshotLogFileIndex is empty
					{
						// The first timed entry with no matching index gets a new index, with
						// start and end both equal to its time, tied to the log file's name.
						logFileIndex = new SnapshotLogFileIndex();
						logFileIndex.setStartTime(time);
						logFileIndex.setEndTime(time);
						logFileIndex.setFilePath(f.getName());
					}					
				}
				// The default output is the end of the log file, used for untimed entries and
				// appends.
				if(rac == null)
				{
					rac = new RandomAccessFile(f, "rw");
					if(rac.length() > 0)
					{
						rac.seek(rac.length());
					}
				}			
				if(data != null)
				{			
					// Frames each entry as "<[SNAPSTART[sourceRef=KEY]]>data[SNAPEND]" in UTF-8;
					// checkForExists matches KEY against queued record keys. Entries with no data
					// write nothing but still update the index and lastTime.
					StringBuffer buffer = new StringBuffer();
					buffer.append("<[SNAPSTART[");
					buffer.append("sourceRef=").append(rec == null || rec.getDataReference() == null ? "" : rec.getDataReference().getKey());
					buffer.append("]]>").append(data).append("[SNAPEND]");
					rac.write(buffer.toString().getBytes("UTF-8"));
					rac.write(LINE_SEP.getBytes());		
				}
				if(logFileIndex != null)
				{
					logIndex.addFileIndex(logFileIndex);													
				}
				// An untimed entry sets lastTime to -1, which makes the next timed entry go
				// through placement again.
				lastTime = time;
			}
			// Finishes the last output, merging the rest of the original file into the temp file
			// if an insertion was in progress.
			if(rac != null)
			{
				rac.close();
				if(fromPos >= 0 && isTempFile)
				{
					closeTmpFile(tmpFile, f, fromPos);
					lastposTime = -1;
					lastTime = -1;
					fromPos = -1;
					isTempFile = false;
				}
				if(logFileIndex != null)
				{
					logIndex.addFileIndex(logFileIndex);										
				}				
				rac = null;
			}
		}
		finally
		{
			// Runs even on failure: the queue is cleared either way, so entries from a failed
			// flush are not retried, and the index is saved.
			if(rac != null)
			{
				try
				{
					rac.close();
				}
				catch(Exception e)
				{					
				}				
			}
			if(lbm != null)
			{
				lbm.dispose();
			}
			list.clear();
			saveIndex();
		}		
	}
	
	/**
	 * Only LogRecord entries with a non-empty key are checked; plain strings are never removed as
	 * duplicates.
	 */
	protected synchronized void checkForExists(ArrayList list, File dataDir) throws Exception
	{
		File f = new File(dataDir, logId + ".log");
		if(!f.exists())
		{
			return;
		}
		HashMap map = new HashMap();
		for(int i = 0; i < list.size(); i++)
		{
			Object obj = list.get(i);
			if(obj instanceof LogRecord)
			{
				String key = ((LogRecord)obj).getKey();
				if(key != null && key.length() > 0)
				{
					map.put(key, obj);
				}
			}
		}
		if(map.size() <= 0)
		{
			return;
		}
		SnapshotFileDataSource ds = null;
		try
		{
			ds = new SnapshotFileDataSource();			
			ds.setFile(f);
			LogDataSourceResult result = null;
			// Reading stops at the end of the file or once every queued key has been matched.
			while((result = ds.nextLogResult()) != null && map.size() > 0)
			{
				if(ds.getMetaData() != null)
				{
					Properties prop = result.getMetaDataProp();
					String key = prop.getProperty("sourceRef", null);
					if(key != null && key.length() > 0 && map.containsKey(key))
					{
						Object obj = map.remove(key);
						if(obj != null)
						{
							// Removes the first list element equal to the matched record.
							list.remove(obj);
						}						
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to read file " + f, e);
		}
		finally
		{
			if(ds != null)
			{
				ds.dispose();
			}			
		}
	}
	
	/**
	 * Builds the temp file from the bytes between removed entries, taken in queue order. Example:
	 * entries start at 0, 50, 100 and 150 in a 200-byte file. Removing the entries at 50 and 150
	 * copies 0-49, then 100-149; the last entry ends at the end of the file, so nothing more is
	 * added. References must come in ascending byte order; one not past the previous end copies
	 * nothing.
	 */
	protected synchronized void flushRemove() throws Exception
	{
		File dataDir = getDataDir();
		if(dataDir == null)
		{
			return;
		}
		if(!dataDir.exists())
		{
			if(!dataDir.mkdirs())
			{
				throw new Exception("Snapshot Log cannot create log data directory " + dataDir);	
			}			
		}
		if(logIndex == null)
		{
			logIndex = new SnapshotLogIndex();
		}
		File f = new File(dataDir, logId + ".log");
		File tmpFile = new File(dataDir, "snaptmp.log");
	
		SnapshotLogFileIndex logFileIndex = null;
		LogBrowsingManager lbm = null;
		long fromPos = -1;
		long toPos = -1;
		long lastEndPos = -1;
		boolean dirDeleted = false;
		boolean removed = false;
		try
		{
			for(int i = 0; i < removeList.size(); i++)
			{
				DataReference ref = (DataReference)removeList.get(i);
				if(lbm == null)
				{
					lbm = getLogBrowingManager(f);
				}
				FileDataReference fileRef = getFileDataReference(ref);
				if(fileRef == null)
				{
					continue;
				}
				fromPos = fileRef.getPointer();					
				// A position at or past the file length has no entry left to remove.
				if(fromPos >= f.length())
				{
					//no reason to work, from pos if last data in file
					continue;
				}
				removed = true;
				if(fromPos > 0)
				{				
					if(lastEndPos == -1)
					{
						FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
						copyInfo.setKeepFileLastUpdate(true);
						copyInfo.setNumBytesToCopy(fromPos);
						FileUtil.copy(f, tmpFile, true, true, null, copyInfo); 
					}
					else if(fromPos > lastEndPos)
					{
						FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
						copyInfo.setKeepFileLastUpdate(true);
						copyInfo.setNumBytesToCopy(fromPos - lastEndPos);
						if(lastEndPos > 0)
						{
							copyInfo.setStartFromByte(lastEndPos);
						}
						FileUtil.copy(f, tmpFile, true, true, null, copyInfo); 				
					}
				}
				// Positions the reader at the removed entry and reads one entry. The reference it
				// then holds is taken as the end of the removed entry.
				lbm.getDefaultLinearDataBuilder().reset();
				lbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
				lbm.getNextEntries(1);
				ref = lbm.getDefaultLinearDataBuilder().getCurrentReference();
				if(ref != null)
				{
					fileRef = getFileDataReference(ref);
					toPos = fileRef.getPointer();
				}
				// -1 means the removed entry runs to the end of the file, so no tail is copied
				// after it.
				if(toPos >= f.length() || toPos <= fromPos)
				{
					//end of file, we will copy rest of the file
					//or error we skipping tmp file adding and will copy end of file
					toPos = -1;
				}
				lastEndPos = toPos;
			}
			//time to close tmp file
			if(removed)
			{
				// Adds the tail after the last removed entry and replaces the log. If every byte
				// was removed, no temp file exists, and the log is simply deleted.
				closeTmpFile(tmpFile, f, lastEndPos);
			}
			// Start and end times are recomputed from what remains in the file, not adjusted step
			// by step.
			logFileIndex = logIndex.getFileIndexByPath(f.getName());
			if(logFileIndex == null)
			{
				logFileIndex = new SnapshotLogFileIndex();
				logFileIndex.setFilePath(f.getName());
			}
			updateFileIndexerTime(lbm, logFileIndex);
			logIndex.addFileIndex(logFileIndex);

			// delete empty logs entries from the disk
			if (f != null && !f.exists()) {
				// When the log file is gone, its whole directory is deleted unless it is the only
				// entry under data/logs. After a deletion the index is not saved, since its
				// directory no longer exists.
				File base = new File(baseDir, "data/logs/");
				File logDir = new File(baseDir, "data/logs/" + logId);
				if (logDir != null && logDir.exists() && base.list() != null && base.list().length > 1) {
					// we shouldn't try to delete the last log from data directory
					try {
						FileUtil.deleteFile(logDir);
						dirDeleted = true;
					} catch (IOException ioe) {
						log.error("Couldn't delete empty dir " + logDir
								+ "while removing data from snapshot.", ioe);
					}
				}
			}
		}
		finally
		{
			if(lbm != null)
			{
				lbm.dispose();
			}
			removeList.clear();
			if (!dirDeleted)
				saveIndex();
		}
	}
	
	/**
	 * Unwraps the first sub-reference of a multi-file reference. Any other type is logged and
	 * yields null, and flushRemove skips it.
	 */
	protected FileDataReference getFileDataReference(DataReference ref)
	{
		if(ref == null)
		{
			return null;
		}
		if(ref instanceof MultiFilesDataReference)
		{
			MultiFilesDataReference multiRef = (MultiFilesDataReference)ref;
			if(multiRef.getDataReferenceCount() > 0)
			{
				ref = multiRef.getDataReferenceAt(0);
			}
		}
		if(!(ref instanceof FileDataReference))
		{
			log.error("data reference is in valid = " + ref);
			return null;
		}
		return (FileDataReference)ref;
	}
	
	/**
	 * Builds a temporary, proxy-ignoring manager from the saved config. When f is given, the
	 * manager is pointed at that file's name and its data source is refreshed.
	 */
	protected LogBrowsingManager getLogBrowingManager(File f) throws Exception
	{
		File confDir = getConfDir();
		if(confDir == null)
		{
			return null;
		}
		File confFile = new File(confDir, getLogId() + ".xml");
		if(confFile.exists())
		{
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(confFile);
			lbm.setTemporary(true);
			lbm.setIgnoreProxy(true);
			if(f != null)
			{
				LogAdminHelper.updateLogDirectory(lbm, LogAdminHelper.getLogDirectory(lbm), f.getName());
				lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();				
			}
			return lbm;
		}
		return null;
	}
	
	/**
	 * Adds a date filter bounded at time+1 (after) or time-1 (before), reads the first or last
	 * matching entry, then re-activates the filter id that was active before. Example: time 150
	 * with after set finds the first record dated 151 or later.
	 */
	protected Record getRecordbyTime(LogBrowsingManager lbm, long time, boolean after) throws Exception
	{
		if(lbm == null)
		{
			lbm = getLogBrowingManager(null);
		}
		DateFilter dateFilter = new DateFilter();
		dateFilter.setColIndex(lbm.getRecordMask().getDateColumnIndex());
		dateFilter.setColInd(lbm.getRecordMask().getDateColumnIndex());
		if(after)
		{
			dateFilter.setMinDate(new Date(time + 1));
		}
		else
		{
			dateFilter.setMaxDate(new Date(time - 1));
		}
		dateFilter.setIndexing(lbm.getRecordMask());
		FilterCollection col = new FilterCollection();
		col.setId("snapTimeFilter");
		col.setName("snapTimeFilter");
		col.addFilter(dateFilter);
		
		String activeFilterId = lbm.getFilterManager().getActiveFilterId();
		
		lbm.getFilterManager().addFilterCollection(col);
		
		RecordsMaskTableModel model = null;
		if(after)
		{
			model = lbm.getFirstEntries(1);
		}
		else
		{
			model = lbm.getLastEntries(1);			
		}
		
		Record result = null;
		if(model != null && model.getRowCount() > 0)
		{
			result = model.getRecordAt(0);
		}
		
		lbm.getFilterManager().setActiveFilterId(activeFilterId);
		return result;		
	}
	
	/**
	 * Scans forward from the first entry and backward from the last, in pages of 100, for a dated
	 * record. The forward scan reads dates through the record's own date column; the backward scan
	 * skips special type 2 records and reads Date fields. Both scans share one record counter
	 * capped at 1000. Without a date column the index times stay unchanged.
	 */
	protected void updateFileIndexerTime(LogBrowsingManager lbm, SnapshotLogFileIndex logFileIndex) throws Exception
	{
		if(lbm == null)
		{
			lbm = getLogBrowingManager(null);
		}		
		int dateIndex = lbm.getRecordMask().getDateColumnIndex(); 
		if(dateIndex == -1)
		{
			return;
		}
		RecordsMaskTableModel model = lbm.getFirstEntries(1);
		Record rec = null;
		long time = -1;
		int count = 0;
		while(model != null && time <= 0 && model.getRowCount() > 0)
		{
			rec = null;
			count += model.getRowCount();
			for(int i = 0; i < model.getRowCount(); i++)
			{
				rec = model.getRecordAt(i);
				if(rec != null)
				{
					int recordDateIndex = lbm.getRecordMask().getDateColumnIndex(rec);					
					time = rec.getDate(recordDateIndex);
					if(time != -1)
					{
						break; //found date
					}
				}
			}
			if(time > 0 || count > 1000)
			{
				break;
			}
			model = lbm.getNextEntries(100);
		}
		if(time > 0)
		{
			logFileIndex.setStartTime(time);			
		}
		time = -1;
		model = lbm.getLastEntries(1);
		while(model != null && time <= 0 && model.getRowCount() > 0)
		{
			rec = null;
			count += model.getRowCount();
			for(int i = 0; i < model.getRowCount(); i++)
			{
				rec = model.getRecordAt(i);
				// skip special type 2 records
				if(rec != null && !rec.isSpecialType(2))
				{
					Object date = rec.getFieldAt(dateIndex);
					if(date != null	&& date instanceof Date)
					{						
						time = ((Date) date).getTime();
						break; //found date
					}
				}
			}
			if(time > 0 || count > 1000)
			{
				break;
			}
			model = lbm.getPrevEntries(100);
		}
		if(time > 0)
		{
			logFileIndex.setEndTime(time);
		}
	}
	
	/**
	 * Copies the source bytes from lastPos to the end into tmpFile; for example, a 200-byte source
	 * with lastPos 50 copies 150 bytes starting at byte 50. It then deletes the source and renames
	 * the temp file over it, each step retried with 10 ms sleeps. The delete and the rename share
	 * one retry counter.
	 */
	protected void closeTmpFile(File tmpFile, File source, long lastPos) throws Exception
	{
		if(lastPos >= 0 && lastPos < source.length())
		{
			FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
			copyInfo.setKeepFileLastUpdate(true);
			copyInfo.setStartFromByte(lastPos);
			copyInfo.setNumBytesToCopy(source.length() - lastPos);
			FileUtil.copy(source, tmpFile, true, true, null, copyInfo);			
		}
		//delete original file and rename tmp back to original
		int count = 0;
		while(!source.delete())
		{
			if(count++ < 3)
			{
				Thread.sleep(10);
			}
			else
			{
				break;
			}
		}
		if(tmpFile.exists())
		{
			while(!tmpFile.renameTo(source))
			{
				if(count++ < 3)
				{
					Thread.sleep(10);
				}
				else
				{
					break;
				}			
			}
		}		
	}
	
	/**
	 * Derives a local configuration from the given manager that reads files named after logId in
	 * the data directory, through SnapshotFileDataSource, as UTF-8 with indexing off. It gives the
	 * configuration a unique id of logId_time and records the source log's id, saves it as
	 * conf/<logId>.xml, and installs the new manager as snapLbm.
	 */
	public synchronized void saveConf(LogBrowsingManager lbm) throws Exception
	{
		File dataDir = getDataDir();
		if(dataDir == null)
		{
			return;
		}
		
		LbmUtil.LbmUtilRequest request = new LbmUtil.LbmUtilRequest(dataDir.getAbsolutePath(), logId + "{0}", logId + "{string}");
		SimpleLogBrowserBuilder builder = LbmUtil.createLocalLbm(lbm, request);
		builder.setID(logId + "_" + System.currentTimeMillis());
		builder.setName(lbm.getName());
		builder.setUseIndexing(false);
		builder.setUseInDashboard(false);
		builder.setDataSourceFactory(new SimpleDataSourceFactory(SnapshotFileDataSource.class.getName()));
		builder.setCharset("UTF-8");

		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(dataDir.getAbsolutePath());
		nameExpr.setZalmerioNamePatternsStr(logId + "{string}");
		nameExprList.add(nameExpr);
		builder.setNameExprList(nameExprList);
		builder.updateBuilder();
		LogBrowsingManager newLbm = builder.getLogBrowserManager();
		newLbm.setSourceLogId(lbm.getId());
		// Cannot be null here, because getDataDir already returned non-null for the same logId.
		File confDir = getConfDir();
		if(!confDir.exists())
		{
			if(!confDir.mkdirs())
			{
				throw new Exception("Snapshot Log cannot create log conf directory " + confDir);	
			}			
		}
		File confFile = new File(confDir, getLogId() + ".xml");
		SiteManagment.getAdminInstance().saveLogBrowser(newLbm, confFile.getAbsolutePath());
		newLbm.setTemporary(true);
		setSnapLbm(newLbm);
	}

	/**
	 * Disposes only the snapshot manager; the managers created during flushes are disposed there.
	 */
	public void dispose() 
	{
		if(snapLbm != null)
		{
			snapLbm.dispose();
		}		
	}
}
