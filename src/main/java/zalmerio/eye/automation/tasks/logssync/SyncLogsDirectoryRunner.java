/*
 * Walks one configured log directory tree, compares each file with its persisted per-file meta,
 * and turns new or changed content into queued results. The meta holds length, modification time,
 * read position, head and tail sample blocks, checksum and state. Callers set the request and
 * cache directory, then call init, which loads saved meta, derives the key and may trim sample
 * blocks, and then run. run builds the file filter, recurses through syncDir into syncFile, and
 * reads changed ranges in chunks with readData, handing each piece to the shared
 * SyncLogsDirectoryRunnerResult. The cancel flag, set by stop, timeouts or failures, is checked
 * between files and chunks, and saveMeta and saveChecksum can write the meta to the cache
 * directory.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.tools.ZalmerioSystemInfo;

public class SyncLogsDirectoryRunner implements Runnable{
	
	/*
	 * Variables declaration
	 */	
	
	protected Logger log = Logger.getLogger(this.getClass());
	
	/*
	 * Constants declaration
	 */
	
	public  final static String  REGEXP_PREFIX = "regexp:";
	public static final long    INITIAL_ATOMIC_LONG = 1;	
	
	
	/**
	 * Only on Windows is this read from configuration (default 1); elsewhere it is 0, so syncDir
	 * never resets cached attributes there.
	 */
	public final int FORCE_LAST_FILE_UPDATE =( ZalmerioSystemInfo.isWindows() ? 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.forceLastFileUpdate", 1):0);
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);
	/**
	 * When true, saveChecksum writes each file's own last-modified time on its row instead of the
	 * time of the save.
	 */
	public final boolean CHECKSUM_WRITE_META_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.checksum.writeMetaTime", true);
	/**
	 * Number of bytes read per chunk in syncFile; init replaces it with the request's data block
	 * size when that is positive. Because it is an int, each chunk length fits the int cast in
	 * readData.
	 */
	protected  int readChunkSize =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.readChunkSize", 1024*1024);// 1M
	
	protected SyncLogsDirectoryConfiguration config = null;
	protected SyncLogsDirectoryRunnerResult  result = null;
	protected SynclogsDiretoryRequest        request = null;
	protected SyncLogsRootDiretoryMeta       rootMeta = null;
	protected String                         key = null;	
	protected File                           rootDireotry = null;
	protected File                           cacheDirectory = null;              
	protected FileFilter                     fileFilter = null; 
	protected boolean                        useFilter = false;
	/**
	 * A subdirectory is entered only while its depth is below this value; direct children of the
	 * root are depth 1, so the default allows 999 nested levels. updateFilters overrides it only
	 * with a positive configured value.
	 */
	protected int                            subdirsScanLevel = 1000;
	/**
	 * Plain, non-volatile flag written by stop, by run on a Throwable, and by syncDir on a
	 * timeout; the loops in syncDir and syncFile poll it through isCancel.
	 */
	protected boolean                        cancel = false;
	protected HashMap<String, Object>        changedDiretoriesMap = null;		
	protected File                           repositoryRootDirectory = null;	
	/**
	 * Copied from the meta in init before the meta's own timestamp is overwritten, so callers can
	 * still see the previous run's created timestamp.
	 */
	protected long previousCreatedTimestamp = -1;
	protected boolean                        isAgentMode = Configuration.getInstance().isAgentMode();
	protected boolean                        cleanMeta = false;	
	protected String                         cleanModeUpdate = Configuration.getInstance().getPropertiesManager().getProperty("tasks.logssync.cleanModeUpdate", "");
	/**
	 * Paths whose sample blocks init dropped to bound memory; syncFile uses it to re-announce
	 * those unchanged files, and run clears it in its finally block.
	 */
	protected Set<String>                    cleanPathSet = null;
	protected AtomicLong 					atomicLong=new AtomicLong(INITIAL_ATOMIC_LONG);
	protected SyncLogsMetric                 metrics = null;
	
		
	
	/*
	 * functions
	 */
	
	public boolean init(){
		// The result is created before any validation so that callers get a result object even
		// when init returns false.
		result = new SyncLogsDirectoryRunnerResult();
		result.setMaxSize(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maxQueueSize", 50*1024*1024));//50M
		result.setMaxWaitTime(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maxWaitTime", 5*60*1000));//5 min
		
		// Without a request or its configuration nothing can be synced; the runner must not be run
		// after this false return, because config and rootMeta stay unset.
		if(request == null || request.getConfig() == null)
			return false;
		
		// In agent mode with agentCleanMeta on (the default), file meta is removed after each sync
		// and all sample blocks are dropped at the end of run.
		if(isAgentMode && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.agentCleanMeta", true))
			cleanMeta = true;
		
		int dataBlocksSize = request.getDataBlocksSize();
		if(dataBlocksSize>0)
			readChunkSize = dataBlocksSize;		
		
		long maxQueueSize = request.getMaxQueueSize();
		if(maxQueueSize>0){
			result.setMaxSize(maxQueueSize);
		}
		
		// The request's multi-readers flag is passed to the result as serial insert mode.
		boolean serialInsert = request.isMultiReaders();
		result.setSerialInsertEnabled(serialInsert);
		
		this.config = request.getConfig();
		 rootMeta = request.getRootMeta();
		
		
		String syncDirectory = this.config.getSyncDirectory();
		if(syncDirectory == null || syncDirectory.length() ==  0)
			return false;
		
		// The key names the saved meta files. Without a configured key it is the sync directory
		// with every slash, backslash, whitespace and colon replaced by an underscore, e.g.
		// "C:\logs\app 1" becomes "C__logs_app_1".
		if(config.getKey() != null && config.getKey().length() > 0)
			key = this.config.getKey();
		else{			
			if(config.getSyncDirectory() != null && config.getSyncDirectory().length() > 0){
				key = this.config.getSyncDirectory();
				key = key.replaceAll("[/\\\\\\s:]", "_");
			} else
				key = "noderunner";
		}

		
		// loadMeta builds the file name from the key, so the key must be set first, and it returns
		// null unless the cache directory was set before init. The request's meta is used only
		// when nothing was loaded.
		SyncLogsRootDiretoryMeta loadMeta = loadMeta();		
		if(loadMeta != null){
			rootMeta = loadMeta;
		}
		
		
		// rootMeta must be non-null here, either from the request or from disk; init dereferences
		// it without a check.
		previousCreatedTimestamp = rootMeta.getFilesCreatedtimestamp();
		rootMeta.setTimestamp(System.currentTimeMillis());
		
		HashMap<String, SyncLogsFileMeta> filesMap = rootMeta == null ? null : rootMeta.getFilesMap();
		// Memory cap for retained sample blocks, applied only in agent mode (default 5 MiB); a
		// value of -1 turns the trimming off.
		double maxMetaMemory = isAgentMode ? Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.maxMetaMemory", 5*1024*1024.0) : -1;
		// Each meta is counted as 500 units, so the scan starts only above cap/500 entries: with
		// the default cap, 5242880 / 500 = 10485.76, so a map of 10486 or more files.
		if(maxMetaMemory>0 && filesMap != null && filesMap.size()>maxMetaMemory/500){
			Collection<SyncLogsFileMeta> collection = filesMap.values();
			long memory = 0;
			SyncLogsFileMeta syncLogsFileMeta;
			for(Iterator<SyncLogsFileMeta> iterator = collection.iterator(); iterator.hasNext();){
				syncLogsFileMeta = iterator.next();
			
				if(syncLogsFileMeta.getBlocks() != null)
					memory+=500;
			}
				
			
			if(debug && log.isDebugEnabled())
				log.debug("init run sync directory with max memory "+maxMetaMemory+" and meta memory "+memory); 
			// On overflow the cap drops to 70%, e.g. 5242880 * 0.7 = 3670016. Walking newest first
			// and counting 500 per meta with blocks, the 7341st such meta reaches 3670500 and
			// exceeds it, so the newest 7340 keep their blocks and the rest lose them.
			if(memory>maxMetaMemory){
				SyncLogsFileMeta [] metas = collection.toArray(new SyncLogsFileMeta[collection.size()]);
				maxMetaMemory*=0.7;
				// newest files first
				Arrays.sort(metas, new Comparator<SyncLogsFileMeta>() {
					@Override
					public int compare(SyncLogsFileMeta o1, SyncLogsFileMeta o2) {
						// Subtracting the timestamps and flipping the sign sorts by descending
						// modification time; the result is reduced to -1, 0 or 1, so the long
						// difference is never cast to int.
						long result = o1.getLastModified() - o2.getLastModified();
						
						return result >0 ? -1 : (result == 0 ? 0 : 1);						
					}					
				});
			
				memory = 0;
				int index = 0;
				cleanPathSet = new HashSet<String>();
				
				for(int i=0;i<metas.length;i++){
					syncLogsFileMeta = metas[i];
					
					if(syncLogsFileMeta.getBlocks() != null)
						memory+=500;
					
					// index records the first position over the cap only for the debug line; once
					// memory passes the cap, every later meta with blocks is cleared.
					if(memory>maxMetaMemory){						
						if(index == 0){
							index = i;
							if(debug && log.isDebugEnabled())
								log.debug("init run sync directory truncate memory to "+maxMetaMemory+" starting index "+index+" from "+metas.length+" and date "+new Date(syncLogsFileMeta.getLastModified())+" , last date =  "+new Date(metas[0].getLastModified()) +" and first date = "+new Date(metas[metas.length-1].getLastModified()));						
						}
						// Metas without blocks are not recorded, so cleanPathSet lists only files
						// that actually lost their samples.
						if(syncLogsFileMeta.getBlocks() != null){							
							syncLogsFileMeta.setBlocks(null);
							cleanPathSet.add(syncLogsFileMeta.getFilePath());
						}
					}
				}
			}
		}
		
		
		
		return true;
	}
	
	
	/**
	 * Only sets the flag; the running thread stops at its next isCancel check, and run still marks
	 * the result completed.
	 */
	public void stop(){
		setCancel(true);		
	}
	
	
	/**
	 * Drops the root meta from both the runner and the request and disposes the result, so the
	 * meta cannot be saved afterward.
	 */
	public void dispose(){
		rootMeta = null;
	     SynclogsDiretoryRequest tmp = request;
		 if(tmp != null){			
			tmp.setRootMeta(null);
		 }
		 
		 SyncLogsDirectoryRunnerResult tmpResult = result;
		 if(tmpResult != null){
			 tmpResult.dispose();
		 }
	}
	
	/**
	 * Builds fileFilter from the include and exclude settings and the time window; when none of
	 * them is set, fileFilter stays null and every file and directory is accepted.
	 */
	protected void updateFilters(){
		if(this.config == null)
			return;
		
		if(this.config.getSubdirsScanLevel()>0)
			this.subdirsScanLevel = this.config.getSubdirsScanLevel();
		
		String filesToInclude = this.config.getFilesToInclude();
		String filesToExclude = this.config.getFilesToExclude();
		String directoriesToInclude =  this.config.getDirectoriesToInclude();
		String directoriesToExclude =  this.config.getDirectoriesToExclude();
		int timeInterval = this.config.getTimeInterval();
		String timeIntervalUnit  = this.config.getTimeIntervalUnit();		
		
		// A time interval counts as a filter when it is not -1 and has a unit, but a minimum time
		// is computed only for positive intervals.
		this.useFilter = (filesToInclude != null && filesToInclude.length()>0) ||  
				   (filesToExclude != null && filesToExclude.length()>0) ||
				   (directoriesToInclude != null && directoriesToInclude.length()>0) ||
				   (directoriesToExclude != null && directoriesToExclude.length()>0) ||
				   (timeInterval != -1 && timeIntervalUnit != null);
		
		if(!this.useFilter){
			fileFilter = null;
			return;
		}
		
		
		// A value starting with "regexp:" is used as raw regular expressions. Otherwise each
		// comma-separated entry is passed through the helper, and any backslash-asterisk in its
		// output is replaced by ".*" so "*" acts as a wildcard. File patterns are lower-cased;
		// directory patterns keep their case.
		boolean useRegexForInclude = false;
		if(filesToInclude != null && filesToInclude.startsWith(REGEXP_PREFIX)){
			filesToInclude = filesToInclude.substring(REGEXP_PREFIX.length());
			useRegexForInclude = true;
		}
		// An empty or missing value gives a null array rather than an empty one.
		String [] filesToIncludeArr =  (filesToInclude == null || filesToInclude.length() == 0 ? null : filesToInclude.split(","));
		for(int i=0;filesToIncludeArr != null && i<filesToIncludeArr.length;i++){
			filesToIncludeArr[i] = filesToIncludeArr[i].trim().toLowerCase();
			if(!useRegexForInclude){
				String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToIncludeArr[i]);
				includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
				filesToIncludeArr[i] = includeFilter;
			}
		}
		
		boolean useRegexForExclude = false;
		if(filesToExclude != null && filesToExclude.startsWith(REGEXP_PREFIX)){
			filesToExclude = filesToExclude.substring(REGEXP_PREFIX.length());
			useRegexForExclude = true;
		}		
		String [] filesToExcludeArr =  (filesToExclude == null || filesToExclude.length() == 0 ? null : filesToExclude.split(","));
		for(int i=0;filesToExcludeArr != null && i<filesToExcludeArr.length;i++){
			filesToExcludeArr[i] = filesToExcludeArr[i].trim().toLowerCase();
			if(!useRegexForExclude){
				String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToExcludeArr[i]);
				excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
				filesToExcludeArr[i] = excludeFilter;
			}
		}
		
		
		useRegexForInclude = false;
		if(directoriesToInclude != null && directoriesToInclude.startsWith(REGEXP_PREFIX)){
			directoriesToInclude = directoriesToInclude.substring(REGEXP_PREFIX.length());
			useRegexForInclude = true;
		}
		
		String [] directoriesToIncludeArr =  (directoriesToInclude == null || directoriesToInclude.length() == 0 ? null : directoriesToInclude.split(","));

		for(int i=0;directoriesToIncludeArr != null && i<directoriesToIncludeArr.length;i++){
			directoriesToIncludeArr[i] = directoriesToIncludeArr[i].trim();
			if(!useRegexForInclude){
				String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToIncludeArr[i]);
				includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
				directoriesToIncludeArr[i] = includeFilter;
			}
		}
		
		useRegexForExclude = false;
		if(directoriesToExclude != null && directoriesToExclude.startsWith(REGEXP_PREFIX)){
			directoriesToExclude = directoriesToExclude.substring(REGEXP_PREFIX.length());
			useRegexForExclude = true;
		}
		
		String [] directoriesToExcludeArr =  (directoriesToExclude == null || directoriesToExclude.length() == 0 ? null : directoriesToExclude.split(","));

		for(int i=0;directoriesToExcludeArr != null && i<directoriesToExcludeArr.length;i++){
			directoriesToExcludeArr[i] = directoriesToExcludeArr[i].trim();
			if(!useRegexForExclude){
				String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToExcludeArr[i]);
				excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
				directoriesToExcludeArr[i] = excludeFilter;
			}
		}
		
		
		// minTime stays -1, meaning no time limit, unless the unit maps to a known date filter
		// type; otherwise it is the DateFilter's minimum date for the interval before now.
		long minTime = -1;
		int minTimeFilterType = 1;
		if(timeInterval>0 && timeIntervalUnit != null){
			int timeType = DateFilterHelper.getDateFilterTimeType(timeIntervalUnit);
			if(timeType != -1){
				DateFilter df = new DateFilter();
				df.setTimeOpType(1);
				df.setTimeType(timeType);
				df.setTimeGap(timeInterval);
				df.updateMinTime();

				minTime = df.getMinDate().getTime();				
			}			
		}
		
		KnowledgeFileFilter knowledgeFileFilter = new KnowledgeFileFilter(filesToIncludeArr, filesToExcludeArr, false, minTime, minTimeFilterType,
				directoriesToIncludeArr, directoriesToExcludeArr);
		// The filter is built once per run; syncDir clones it per directory before changing any of
		// its settings.
		knowledgeFileFilter.setUseDirectoriesMap(false);
		
		fileFilter = knowledgeFileFilter;
	}
	
	
	@Override
	public void run() {		
		try{
			// updateFilters runs on every run, so configuration changes take effect without a new
			// init.
			updateFilters();
			
			int subDirLevel = 0;
			
			String syncDirectory = this.config.getSyncDirectory();
			
			rootDireotry = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(syncDirectory));			
			// The tree is walked if the root exists or can still be listed; otherwise nothing is
			// synced, but the cleanMeta step and the finally block still run.
			if(rootDireotry.exists() || rootDireotry.listFiles() != null){
				long start = System.currentTimeMillis();
				
				if(debug && log.isDebugEnabled())
					log.debug("start run log sync runner on direcory "+rootDireotry);				
				
				// The root uses the meta under the empty relative path, starts at level 0, and
				// applies the filter to its direct subdirectories.
				syncDir(rootMeta.getFolderMeta(""), "",  rootDireotry, subDirLevel, fileFilter, true);
				
				if(debug && log.isDebugEnabled())
					log.debug("finish run log sync runner on direcory "+rootDireotry+" in "+(System.currentTimeMillis()-start));
				
				// After a complete pass, each stored path that syncFile did not record as used
				// gets a type 4 result with its old meta. A cancelled pass is skipped, because
				// unvisited files would otherwise be reported.
				if( !result.isCanceled() && result.isAddDeletedToQueue()){						
					HashSet<String> set = result.getUsingFiles();
					SyncLogsRootDiretoryMeta meta = getRootMeta();
					if(meta != null){
						HashMap<String, SyncLogsFileMeta> filesMap = meta.getFilesMap();
						// Equal sizes are taken to mean every stored path was visited, so the
						// per-key scan is skipped.
						if(filesMap != null && filesMap.size() != set.size()){
							SyncLogsFileMeta m;
							Iterator<String> iter = filesMap.keySet().iterator();
							while(iter.hasNext()){
								String key = iter.next();
								m = filesMap.get(key);							
								if(m != null && !set.contains(key)){
									SyncLogsFileResult fileResult = new SyncLogsFileResult();				
						    		fileResult.setType(4);
						    		
						    		fileResult.setFileMeta(m);							 
					    		   
									addFileResult(fileResult);
									if(debug && log.isDebugEnabled()){
										log.debug("Remove meta for file "+key);								
									}
								}
							}							
						}
					}
				}
			}
			
			// In clean-meta mode all sample blocks are dropped after the pass, so only length,
			// time and read position stay in memory.
			if(cleanMeta && rootMeta != null && rootMeta.getFilesMap() != null){
				Collection<SyncLogsFileMeta> collection = rootMeta.getFilesMap().values();
				SyncLogsFileMeta syncLogsFileMeta;
				for(Iterator<SyncLogsFileMeta> iterator = collection.iterator(); iterator.hasNext();){
					syncLogsFileMeta = iterator.next();				
					syncLogsFileMeta.setBlocks(null);
				}
			}			
		}catch(Throwable e){
			 log.error("Failed to run sync logs directory"+this.getDiretoryRunnerKey(), e);
			 cancel = true;
		}finally{
			// The result is always marked completed, even after a failure or cancel, so waiting
			// consumers are released. In agent mode a cancelled runner also releases its meta.
			result.setCompleted(true);
			if(isAgentMode && isCancel()){
				dispose();
			}
			
			if(cleanPathSet != null){
				cleanPathSet.clear();
				cleanPathSet = null;
			}
		}
	}
	
	/**
	 * Returns an empty directory result, or null when already cancelled; the actual output goes
	 * through addFileResult. A failure inside one directory is logged and added to the result's
	 * errors without stopping the parent's loop.
	 */
	protected SyncLogsDirectoryResult syncDir(SyncLogsDirectoryMeta directoryMeta, String relativePath, File directory, int subDirLevel, 
												FileFilter fileFilter, boolean useFileFilterForDirectories){
		if(isCancel())
			return null;
		
		SyncLogsDirectoryResult dirResult = new SyncLogsDirectoryResult();		
		try{
			FileFilter currFilter = fileFilter;
			// Each directory works on its own clone, so the include-pattern changes below do not
			// leak to sibling or parent directories. If cloning fails, the shared filter is used
			// as is.
			if(currFilter != null && currFilter instanceof KnowledgeFileFilter){
				try {
					currFilter = (FileFilter)((KnowledgeFileFilter)currFilter).clone();					
					((KnowledgeFileFilter)currFilter).setAcceptAllByIncludeDirPatterns(true);
				} catch (Exception e) {
					log.error("Failed to clone KnowledgeFileFilter", e);
				}
			}
				
			// The directory itself is tested with accept-all-by-include-dir set on the clone;
			// calling reset before listing means the listing starts from a fresh filter state.
			if(currFilter == null || currFilter.accept(directory)){
				if(currFilter instanceof KnowledgeFileFilter){
					((KnowledgeFileFilter)currFilter).reset();
				}
				File [] files = currFilter == null ? directory.listFiles() : directory.listFiles(currFilter);
				
				if(files != null){
					File file;
					String path;
					
					boolean useFileFilterForDirectoriesTmp = false;
					// Below the root, the directory is tested again without accept-all. If it
					// matches, its files are synced and the include-dir patterns are emptied for
					// its subtree. If not, accept-all is restored and only its subdirectories are
					// searched.
					if(subDirLevel > 0){
						if(currFilter instanceof KnowledgeFileFilter ){
							KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter)currFilter;
							knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(false);
							if(knowledgeFileFilter.accept(directory)){
								knowledgeFileFilter.setIncludeDirPatterns(new Pattern[0]);
								useFileFilterForDirectoriesTmp = true;
							}else{
								knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(true);
							}
						}
					}else{
						// At the root, files are synced only when there are no include-dir
						// patterns; with such patterns, only matching subdirectories have their
						// files synced.
						useFileFilterForDirectoriesTmp = true;
						if( currFilter instanceof KnowledgeFileFilter){
							KnowledgeFileFilter kff = (KnowledgeFileFilter)currFilter;
							if(kff.getIncludeDirPatterns() != null && kff.getIncludeDirPatterns().length > 0)
								useFileFilterForDirectoriesTmp = false;								
						}
					}					 
					
					// Children are one level deeper than this directory, so direct children of the
					// root are level 1 when compared with subdirsScanLevel.
					subDirLevel++;
					long start;
					int forceCount = 0;
					for(int i=0;i<files.length && !isCancel();i++){
						file = files[i];
						path = relativePath+file.getName();
						
						if(file.isDirectory()){
							start = System.currentTimeMillis();						
							if(debug && log.isDebugEnabled()){
								log.debug("Start sync directory "+file+" , lastUpdate="+new Date(file.lastModified())+ " , suDirectory="+subDirLevel);
							}
							
							boolean ignore = true;
							if(subDirLevel< subdirsScanLevel){
								// Whether a subdirectory is tested against the filter comes from
								// the parent's decision; the flag computed here is passed down for
								// the next level.
								if(!useFileFilterForDirectories || currFilter == null  ||  currFilter.accept(file) )
								{
									SyncLogsDirectoryMeta dirctoryMeta = rootMeta.getFolderMeta(path);
									syncDir(dirctoryMeta, path+"/", file, subDirLevel, currFilter, useFileFilterForDirectoriesTmp);
									ignore = false;
								}
							}
							
							if(debug && log.isDebugEnabled()){
								if(ignore){
									log.debug("Ignore sync directory "+file);
								}else{
									log.debug("finish sync directory "+file+" in "+(System.currentTimeMillis()-start));
								}
							}
						} else {
							start = System.currentTimeMillis();						
							if(debug && log.isDebugEnabled())
								log.debug("Start sync file "+file+" , lastUpdate="+new Date(file.lastModified()));
							
							boolean ignore = true;
							try{
								SyncLogsFileResult fileResult = null;
								
								// Files are synced only when there is no filter, or when this
								// directory was approved and the file passes the filter.
								if(currFilter == null || ( useFileFilterForDirectoriesTmp && currFilter.accept(file))){
									// refresh cached attributes for the first files of the directory
									if( FORCE_LAST_FILE_UPDATE>forceCount){
										forceCount++;								
										if(file instanceof ZalmeRioFileWrapper){
											((ZalmeRioFileWrapper)file).resetAttributes();
										} 
									} 
									SyncLogsFileMeta meta = rootMeta.getFileMeta(path);
									fileResult = syncFile(meta, path, file);
									// The meta is removed right after the sync in clean-meta mode,
									// so memory does not grow with the number of files.
									if(cleanMeta)
										rootMeta.removeFileMeta(path);
									
									ignore = false;
								}	
								
								if(debug && log.isDebugEnabled()){
									if(ignore){
										log.debug("Ignore sync file "+file);
									}else{
										if(fileResult != null){
											StringBuffer buffer = new StringBuffer();
											buffer.append("finish sync file "+file+" , type="+fileResult.getType()+" , startPos="+fileResult.getStartPos()+" , endPos="+fileResult.getEndPos()+" , ");
											SyncLogsFileMeta meta = fileResult.getFileMeta();
											if(meta != null){
												buffer.append("metaLastUpdate="+new Date(meta.getLastModified())+" , metaLength="+meta.getLength()+" , metaReadPos="+meta.getReadPos()+" , metaBlocksLength="+(meta.getBlocks()== null ? 0 : meta.getBlocks().length)+" , metaChecksum="+meta.getChecksum());
											}else{
												buffer.append("meta is empty");
											}
											buffer.append(" , runningime="+(System.currentTimeMillis()-start));
											log.debug(buffer.toString());
										}else{
											log.debug("finish sync file "+file+"  with no result in "+(System.currentTimeMillis()-start));
										}
									}
								}
							}catch (TimeoutException timeExc) {
								log.error("Logs sync timeout when scan file "+file, timeExc);
								result.addError("Logs sync failed to scan file "+file+" from thr reason:"+timeExc.getMessage());
								cancel = true;
							}catch(Exception e){
								log.error("Logs sync failed to scan file "+file, e);
								result.addError("Logs sync failed to scan file "+file+" from the reason:"+e.getMessage());
							}
						}
					} 
				}
			}
			 
		}catch(Exception e){
			log.error("Logs sync failed to scan dir "+directory, e);
			result.addError("Logs sync failed to scan dir "+directory+" from thre reason:"+e.getMessage());
		}
		
		return dirResult;		
	}

	/**
	 * Returns the last result produced for the file, or null if cancelled. A file counts as
	 * unchanged only when length, modification time and read position all match the meta.
	 * Otherwise a fresh meta is built and the unread range is read in chunks, each queued as it is
	 * read.
	 */
	protected SyncLogsFileResult syncFile(SyncLogsFileMeta meta, String relativePath,  File file) throws Exception {
		if(isCancel())
			return null;
		
		SyncLogsFileResult fileResult = new SyncLogsFileResult();	
		
		// Every visited file is recorded before any checks, so run can find stored paths that were
		// not seen.
		result.addUsedFile(relativePath);
		
		long length = file.length();
		long mod = file.lastModified();
		
		if(debug && log.isDebugEnabled()){			
			StringBuffer buffer = new StringBuffer();
			buffer.append("sync file "+file+" , lastUpdate="+new Date(mod)+" , length="+length+" , ");
			if(meta != null){
				buffer.append("metaLastUpdate="+new Date(meta.getLastModified())+" , metaLength="+meta.getLength()+" , metaReadPos="+meta.getReadPos()+" , metaBlocksLength="+(meta.getBlocks()== null ? 0 : meta.getBlocks().length)+" , metaChecksum="+meta.getChecksum());
			}else{
				buffer.append("meta is empty");
			}
			log.debug(buffer.toString());
		}
		
		if(meta != null && meta.getLength() == length && meta.getLastModified() == mod && meta.getLength() == meta.getReadPos()){
			//no change
			fileResult.setFileMeta(meta);
			fileResult.setType(2);
			// An unchanged file still gets a checksum once, when checksums are configured and the
			// meta has none, and that checksum is queued as type 7.
			if(request.getChecksumConfig() != null && meta.getChecksum() == null){
				 SyncLogsChecksumRunner runner = new SyncLogsChecksumRunner(request.getChecksumConfig());
				 byte [] bytes = runner.doCheckSum(file, length);
				 meta.setChecksum(bytes);
				 fileResult.setType(7);
				 addFileResult(fileResult);
			}else if(cleanPathSet != null && meta.getBlocks() == null && length>0 && cleanPathSet.contains(relativePath)){
				if(cleanModeUpdate.equals("checksum") && request.getChecksumConfig() != null && meta.getChecksum() != null){
					fileResult.setType(7);
					addFileResult(fileResult);					
				}else if(cleanModeUpdate.equals("update")){
					fileResult.setType(3);
					addFileResult(fileResult);					
				}
			}else if(config.getMarkCompletedTime()>=0 && meta.getState() != 8){
				long lastUpdated = meta.getLastUpdated();
				if(lastUpdated>0 && (System.currentTimeMillis()-lastUpdated) > config.getMarkCompletedTime()){
					fileResult.setType(8);
					meta.setState(8);
					addFileResult(fileResult);
				}
			}
			
			return fileResult;
		}
		
		
		//new or updated file
		SyncLogsFileMeta fileMeta = new SyncLogsFileMeta();
		fileMeta.setFilePath(relativePath);
		fileMeta.setFileName(file.getName());
		fileMeta.setLength(length);
		fileMeta.setLastModified(mod);
		
		// lastUpdated records this sync time and is what the mark-completed check above measures
		// against.
		fileMeta.setLastUpdated(System.currentTimeMillis());
		
		fileResult.setFileMeta(fileMeta);
		
		// An empty file gets one empty data result with positions 0 and no sample blocks.
		if(length == 0){		
			fileResult.setData(new byte[0]);
			fileResult.setStartPos(0);
			fileResult.setEndPos(0);
			fileMeta.setReadPos(0);
			 addFileResult(fileResult);
			return fileResult;
		}

		
		// If the file is not shorter than before, the old sample blocks are re-read from the
		// current file using the old extent and block size. If all points, lengths and bytes
		// match, the file is treated as appended and reading resumes at the old read position as
		// type 3.
		if(meta != null && length>=meta.getLength()){
			fileResult.setType(1);
			
			//check blocks			
			BlockInfo[] metaBlocks = meta.getBlocks();
			boolean metaEquals = false;
			if(metaBlocks != null && metaBlocks.length > 0){
				// The old extent ends after the last block: e.g. blocks at 0 and 5904, each 4096
				// bytes, give 5904 + 4096 = 10000.
				long end = metaBlocks[metaBlocks.length-1].getPoint()+metaBlocks[metaBlocks.length-1].getBytes().length;
				BlockInfo[] blocks = getBlocks0(file, 0, end, metaBlocks[0].getBytes().length);
				
				metaEquals = true;
				for(int i=0;i<blocks.length;i++){
					BlockInfo blockInfo = blocks[i];
					if(blockInfo.getPoint() != metaBlocks[i].getPoint() || blockInfo.getBytes().length != metaBlocks[i].getBytes().length){
						metaEquals = false;
						break;
					}
					
					for(int j=0;j<blockInfo.getBytes().length;j++){
						if(blockInfo.getBytes()[j] != metaBlocks[i].getBytes()[j]){
							metaEquals = false;
							break;
						}
					}
				}
			}
			
			if(metaEquals){
				fileMeta.setBlocks(meta.getBlocks());
				fileMeta.setReadPos(meta.getReadPos());
				fileResult.setType(3);
			}else{
				// On a mismatch, samples are taken over the current length with the request's
				// block size, and reading starts from the fresh meta's read position.
				BlockInfo[] blocks =  getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());			
				fileMeta.setBlocks(blocks);
			}
		}else{
			// A new or shorter file is sampled from scratch and reported as type 1.
			BlockInfo[] blocks =  getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());			
			fileMeta.setBlocks(blocks);
			fileResult.setType(1);
		}		
		
		if(debug && log.isDebugEnabled() && fileResult != null && fileResult.getType()==1)
			log.debug("new sync log file "+file);
			
		SyncLogsChecksumRunner checksumRunner = null;
		if(request.getChecksumConfig() != null){
			checksumRunner = new SyncLogsChecksumRunner(request.getChecksumConfig());
		}
		long read = readChunkSize;
		long start = fileMeta.getReadPos();
		if(start == -1)
			start = 0;
		
		boolean rerunChecksum = start>0;
		
		// end is the smaller of start + readChunkSize and the file length. E.g. length 2.5 MiB
		// with 1 MiB chunks: the loop reads 0-1 MiB and 1-2 MiB, then leaves with start 2 MiB and
		// end 2.5 MiB for the tail read below.
		long end = length-start < read ? start+(length-start) : start+read;
		// Only chunks that end before the file length are read here; the last, possibly partial
		// chunk is always read after the loop.
		while(end<length && !isCancel()){
			readData(fileResult, file, start, end);
			
			updateFailureInfo(fileResult, fileMeta, meta);
			
			// The read position advances only for a result that changed and has no error, so a
			// failed chunk is read again on the next sync.
			if(fileResult.isChanged()){
				if(!fileResult.isError())
					fileMeta.setReadPos(end);			
				addFileResult(fileResult);
			}
			
			// The result can ask to stop, for example when the queue is full; the read position
			// then stays at the last queued chunk.
			if(fileResult.shouldStop()){
				return fileResult;
			}
			
			start = end;
			
			end = length-start < read ? start+(length-start) : start+read;
			// Each later chunk gets its own result typed as a continuation; the first keeps type 1
			// or 3 set above.
			if(end!=start){
				fileResult = new SyncLogsFileResult();
				fileResult.setFileMeta(fileMeta);	
				fileResult.setType(3);
			}
		}
		
		if(isCancel())
			return null;
		
		// If start already equals length, for example when only the modification time changed, no
		// data is read.
		if(end-start > 0){
			readData(fileResult, file, start, end);
			
			updateFailureInfo(fileResult, fileMeta, meta);
			
			if(fileResult.isChanged()){
				if(!fileResult.isError())
					fileMeta.setReadPos(end);
				addFileResult(fileResult);
			}
		}
		
		if(isCancel())
			return null;
		
		// The checksum is recomputed over the whole file after every content change.
		if(checksumRunner != null){
			fileResult = new SyncLogsFileResult();
			fileResult.setFileMeta(fileMeta);
			 byte [] bytes = checksumRunner.doCheckSum(file, length);
			 fileMeta.setChecksum(bytes);
			 fileResult.setType(7);
			 addFileResult(fileResult);
		}
		// mark as completed right away when no completion delay is configured
		if(config.getMarkCompletedTime() == 0){
			fileResult = new SyncLogsFileResult();
			fileResult.setFileMeta(fileMeta);
			fileResult.setType(8);
			addFileResult(fileResult);
		}
		return fileResult;		
	}

	/**
	 * On a read error the previous meta's failure info is carried over, replaced with a new one if
	 * it is missing or not a read failure, and its error count is raised. A successful read clears
	 * read-type failure info only.
	 */
	protected void updateFailureInfo(SyncLogsFileResult fileResult,
			SyncLogsFileMeta fileMeta, SyncLogsFileMeta meta) {
		if(fileResult.isError()){
			if(meta != null)
				fileMeta.setFailureInfo(meta.getFailureInfo());
			if(fileMeta.getFailureInfo() == null || !fileMeta.getFailureInfo().isReadType())
				fileMeta.setFailureInfo(new SyncLogsMetaFailureInfo());
			fileMeta.getFailureInfo().increaseError();
		}else if(fileMeta.getFailureInfo() != null && fileMeta.getFailureInfo().isReadType()){
			fileMeta.setFailureInfo(null);
		}
	}
	
	protected void addFileResult(SyncLogsFileResult fileResult) throws TimeoutException{
		addFileResult(fileResult,false);
	}
	/**
	 * Delegates to the shared result, which can throw TimeoutException; syncDir treats that as a
	 * reason to cancel the run.
	 */
	protected void addFileResult(SyncLogsFileResult fileResult,boolean useSerialId) throws TimeoutException{
		result.addFileResult(fileResult,useSerialId);
	}
	
	/**
	 * Reads bytes [start, end) into the result. The data and positions are set only when one read
	 * call returns the full count; an exception makes the result type 5 with an error message
	 * instead.
	 */
	protected void readData(SyncLogsFileResult fileResult, File file, long start, long end){
		RandomAccessFile racf = null;
		try{
			racf = new RandomAccessFile(file,"r");
			
			byte [] bytes = new byte[(int)(end-start)];
			racf.seek(start);
			int read = racf.read(bytes);
			
			if(read == end-start){
				fileResult.setData(bytes);
				fileResult.setStartPos(start);
				fileResult.setEndPos(end);				
			}
		}catch (Exception e) {
			log.error("Failed to read data for file "+file+" , start = "+start+" , end = "+end, e);
			fileResult.setType(5);		
			fileResult.setError("Failed to read data for file "+file+" , start = "+start+" , end = "+end+" ,cause: "+e.getMessage());	
		} finally{
			// racf stays null when opening the file fails; the swallowed exception in this close
			// covers that case.
			try{racf.close();}catch(Exception e1){}
		}		
	}	
		
	/**
	 * Returns head and tail sample blocks, or null if reading fails. start and end of -1 mean 0
	 * and the file length.
	 */
	protected BlockInfo[] getBlocks0(File file, long start, long end, int metaDataBlockSize){
		RandomAccessFile racf = null;
		BlockInfo [] result = null;
		long p;
		try{
			racf = new RandomAccessFile(file,"r");
			
			if(start == -1){
				start = 0;
			}
			
			if( end == -1){
				end = file.length();
			}
			
			
			byte [] bytes;
			// Two blocks are taken only when the range is longer than twice the block size: e.g.
			// size 4096 and end 10000 give blocks at 0 and 5904. With end 6000 a single 6000-byte
			// block is taken.
			if(end>metaDataBlockSize*2){			
				result = new BlockInfo[2];
				
				bytes = new byte[metaDataBlockSize];
				racf.seek(start);
				racf.read(bytes);		
				result[0] = new BlockInfo(0, bytes);		
				
				// The tail block ends exactly at end, so comparing the blocks in syncFile also
				// checks the last bytes that were read earlier.
				p = end-metaDataBlockSize;
				racf.seek(p);
				
				bytes = new byte[metaDataBlockSize];
				racf.read(bytes);		
				result[1] = new BlockInfo(p, bytes);
			}else{
				result = new BlockInfo[1];
				
				// Sized from end, so the single block covers the same range as the stored one.
				bytes = new byte[(int)end];
				racf.read(bytes);		
				result[0] = new BlockInfo(0, bytes);
			}
		} catch (Exception e) {
			log.error("Failed to read block info", e);
		} finally{
			try{racf.close();}catch (Exception e1) {}
		}
		
		return result;
	}



	public SynclogsDiretoryRequest getRequest() {
		return request;
	}

	public void setRequest(SynclogsDiretoryRequest request) {
		this.request = request;
	}

	public SyncLogsDirectoryRunnerResult getResult() {
		return result;
	}

	public void setResult(SyncLogsDirectoryRunnerResult result) {
		this.result = result;
	}

	public String getDiretoryRunnerKey() {
		return key;
	}
	
	public File getCacheDirectory() {
		return cacheDirectory;
	}

	public void setCacheDirectory(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * Serializes the whole root meta to "<key>.ser" in the cache directory, creating the directory
	 * if needed. Errors are logged and not thrown.
	 */
	public void saveMeta(){
		if(this.cacheDirectory == null || rootMeta == null)
			return;
		
		if(!cacheDirectory.exists()){
			if(!cacheDirectory.mkdirs()){
				log.error("Unable create directory for "+cacheDirectory);
				return;
			}
		}
		
		
		
		// The name must match the one loadMeta reads, so the key must stay the same between runs.
		File metaFile = new File(cacheDirectory, this.getDiretoryRunnerKey()+".ser");		
		
		try{		
			FileUtil.writeToSerializedFile(metaFile.getAbsolutePath(), rootMeta, true, true);			
		} catch (Exception e) {
			log.error("Failed to save sync logs meta to file "+metaFile, e);
		}		
		
	}
	
	public void saveChecksum(){
		if(this.cacheDirectory == null || rootMeta == null)
			return;
		
		if(!cacheDirectory.exists()){
			if(!cacheDirectory.mkdirs()){
				log.error("Unable create directory for "+cacheDirectory);
				return;
			}
		}
		
		
		// Writes nothing, and leaves any older file in place, when there is no file meta.
		HashMap<String, SyncLogsFileMeta> map = rootMeta.getFilesMap();
		if(map == null || map.size() == 0){
			return;
		}
		
		
		Set<String> set = map.keySet();
		List<String> list = new ArrayList<String>(set);
		
		// Rows are sorted by relative path.
		Collections.sort(list);
		
		
		File checksumFile = new File(cacheDirectory, this.getDiretoryRunnerKey()+"_checksum.txt");
		FileOutputStream fos = null;
		PrintWriter writer = null;
		
		
		try{
			fos = new FileOutputStream(checksumFile);
		
			writer = new PrintWriter(new OutputStreamWriter(fos));
			
			SyncLogsFileMeta meta;
			String key;
			int errors;
			String timeFormat;
			String checksum;
			long time = System.currentTimeMillis();
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String globalTimeFormat = format.format(new Date(time));
			
			writer.println("Date ; Path ; Retry Attempts ; Checksum");
			for(int i=0;i<list.size();i++){
				key = list.get(i);
				
				errors = rootMeta.getChecksumErrors(key);
				
				meta = rootMeta.getFileMeta(key);
				
				
				// Checksums are written as hex, with "-" for files without a checksum.
				checksum = meta != null && meta.getChecksum() != null ? ZalmerioUtil.bytesToHex(meta.getChecksum()) : "-";
				
				// Each row uses the file's last-modified time when CHECKSUM_WRITE_META_TIME is on
				// and the time is set, and the save time otherwise.
				timeFormat = (CHECKSUM_WRITE_META_TIME && meta != null && meta.getLastModified() != -1) ? format.format(new Date(meta.getLastModified())) : globalTimeFormat;
				
				writer.println(timeFormat+" ; "+key+";"+errors+";"+checksum);
				
			}
					
		} catch (Exception e) {
			log.error("Failed to save sync logs checksum to file "+checksumFile, e);
		}finally{
			// Closing the writer also closes the wrapped stream, so fos is closed directly only
			// when the writer was never created.
			if(writer != null){
				try{writer.close();}catch (Exception e) {
					log.error("Failed to close output stream for sync logs checksum file "+checksumFile, e);
				}
			} else if(fos != null){
				try{fos.close();}catch (IOException e) {
					log.error("Failed to close output stream for sync logs checksum file "+checksumFile, e);
				}
			}
		}		
	}
	
	
	/**
	 * Returns the meta saved under the current key, or null if there is none; cacheDirectory must
	 * already be set, and init must have computed the key.
	 */
	public SyncLogsRootDiretoryMeta loadMeta(){
		if(cacheDirectory == null)
			return null;
		
		File metaFile = new File(cacheDirectory, this.getDiretoryRunnerKey()+".ser");
		
		SyncLogsRootDiretoryMeta meta = null;
		try{		
			meta = (SyncLogsRootDiretoryMeta)FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);			
		} catch (Exception e) {
			log.error("Failed to load sync logs meta to file "+metaFile, e);
		}		
		
		
		// A missing or unreadable main file falls back to "<key>.ser.tmp".
		if(meta == null){
			metaFile = new File(cacheDirectory, this.getDiretoryRunnerKey()+".ser.tmp");
			try{		
				meta = (SyncLogsRootDiretoryMeta)FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);			
			} catch (Exception e) {
				log.error("Failed to load sync logs meta to file "+metaFile, e);
			}
		}
		
		return meta;		
	}

	public SyncLogsRootDiretoryMeta getRootMeta() {
		return rootMeta;
	}

	public void setRootMeta(SyncLogsRootDiretoryMeta rootMeta) {
		this.rootMeta = rootMeta;
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public HashMap<String, Object> getChangedDiretoriesMap() {
		return changedDiretoriesMap;
	}

	public void setChangedDiretoriesMap(HashMap<String, Object> changedDiretoriesMap) {
		this.changedDiretoriesMap = changedDiretoriesMap;
	}
	
	public File getRepositoryRootDirectory() {
		return repositoryRootDirectory;
	}
	public void setRepositoryRootDirectory(File repositoryRootDirectory) {
		this.repositoryRootDirectory = repositoryRootDirectory;
	}

	public long getPreviousCreatedTimestamp() {
		return previousCreatedTimestamp;
	}


	public void setPreviousCreatedTimestamp(long previousCreatedTimestamp) {
		this.previousCreatedTimestamp = previousCreatedTimestamp;
	}	
	
	/**
	 * The metric context of this runner, built on first use from the runner and its request.
	 */
	public SyncLogsMetric getMetrics() {
		if (metrics == null) {
			metrics = SyncLogsMetric.builder().directoryRunner(this).key(key).build().init();
		}
		return metrics;
	}
	
}
