/*
 * Tracks how log file names change from one indexing version to the next, and persists those
 * renames together with per-file meta data under the indexing directory. Each batch of renames
 * becomes a numbered FileNamesMappingVersion. getFileNameInVersion chains these maps forward or
 * backward, and updateFileNamesMapping flattens them into a cache keyed by version and original
 * name. Construction and init() must run updateMetaDataDirectory before loadFileNamesMapping and
 * loadFilesMetaDatas, because those two read from the directory it selects. Saving writes meta
 * datas, then fileNamesMapping.xml, then the "complete" marker from commit() into a
 * "mapping_<millis>" directory; writers delete directories that lack the marker and prune old
 * ones.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * <p>Saves and keeps meta data for files and file names mapping between versions.</p>
 */
public class VersionFileNamesMapper implements Serializable{

	private static final long serialVersionUID = -5039582408971262860L;
	public static final String FILE_NAMES_MAPPING_ELE = "FileNamesMapping";
	public static final String LAST_VERSION_NUMBER = "lastVersionNumber";
	public static final String INDEXING_VERSION_ELE = "IndexingVersion";
	public static final String INDEXING_VERSION_NUMBER_ATT = "versionNumber";
	public static final String INDEXING_VERSION_CREATION_TIME_ATT = "creationTime";
	public static final String FILE_NAME_MAPPING_ELE = "FileNameMapping";
	public static final String FROM_FILE_NAME_ATT = "fromFileName";
	public static final String TO_FILE_NAME_ATT = "toFileName";
	public static final String FILE_NAMES_MAPPING_DIRECTORY_PREFIX = "mapping_";
	public static final String FILE_NAMES_MAPPING_VALIDATION_FILE_NAME = "complete";
	
	static Logger log = Logger.getLogger(VersionFileNamesMapper.class);

	/**
	 * Maps a version number (Integer) to the FileNamesMappingVersion holding that version's
	 * old-name to new-name renames; getVersions sorts its keys for every ordered walk.
	 */
	protected HashMap indexingVersionFileMapping= new HashMap();
	
	/**
	 * Root directory that holds the root mapping file and the "mapping_" subdirectories; its last
	 * path element also decides storageLbm.
	 */
	protected String indexingDir;
	
	/**
	 * Name of the subdirectory of indexingDir that is currently read from; null or empty means
	 * indexingDir itself, as resolved by getMetaDataDir.
	 */
	protected String metaDataDirName;
	
	/**
	 * Candidate meta data directories, sorted oldest first by updateMetaDataDirectory. Each
	 * directory written by saveFileNamesMappingFile is appended at the end. Being transient, the
	 * list is rebuilt by init() after deserialization.
	 */
	protected transient List<MetaDataDirectoryWrapper> directoryWrappers = new ArrayList<MetaDataDirectoryWrapper>();
	
	/**
	 * Directory this instance writes to. It is set by the first save whose meta datas were written
	 * and reused by every later save, so repeated saves overwrite one directory.
	 */
	protected String savedMetaDataDirName;
	
	protected boolean needToSave = false;
	
	/**
	 * Lowest loaded version number, or -1 until one is known; getFileNameInVersion returns the
	 * name unchanged for a fromVersion below it.
	 */
	private int firstVersionInMapper = -1;
	
	/**
	 * Highest version number; updateMapper increments it before storing a new version, so 0 means
	 * no renames recorded yet.
	 */
	private int currentFileNamesMappingVersion=0;

	/**
	 * Flattened lookup cache. The key "N*;*name" maps to that name's final name, where N is one
	 * less than the version that recorded the rename. Example: a rename of a.log to b.log stored
	 * in version 3 is keyed "2*;*a.log".
	 */
	private HashMap fileNamesMapping= new HashMap();
	
	/**
	 * Maps a current file name to its FileDataSourceMetaData; loaded from the .meta files and
	 * written back by saveMetaDatas.
	 */
	protected HashMap filesMetaDatas = new HashMap();
	
	/**
	 * Names whose meta data was added through renames in updateMapper or through addMetaData.
	 */
	protected HashSet addedFilesMetaDatas = new HashSet();
    
	/**
	 * When true, updateMetaDataDirectory leaves incomplete directories in place instead of
	 * deleting them.
	 */
	protected boolean readerOnly = true;
	
	/**
	 * True when the indexing directory's name ends with "_STORAGE"; together with
	 * allowIgnoreOfMetaDatas, this makes .gz meta datas ignored.
	 */
	protected boolean storageLbm = false;
	
	/**
	 * When true, updateMapper drops stored meta datas that are not among the keys of the map it
	 * receives.
	 */
	protected boolean removeMetaDatasOfNonExistentSources = Configuration.getInstance().
    					getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.removeMetaDatasOfNonExistentSources", true);
    
	/**
	 * Number of newest meta data directories that removeOlderDirectories keeps; -1 turns pruning
	 * off.
	 */
	protected int numberOfMetaDataDirectoriesToKeep = Configuration.getInstance().
					getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.numberOfMetaDataDirectoriesToKeep", 2);
	
	/**
	 * Minimum age in milliseconds, measured from the mapping file's last-modified time, before
	 * removeOlderDirectories deletes a directory; -1 means no minimum.
	 */
	protected int minAgeOfMetaDataDirectoriesToDelete = Configuration.getInstance().
	getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minAgeOfMetaDataDirectoriesToDelete", -1);
	
	/**
	 * Enables ignoreMetaData and the cleanup of unwritten .meta names in saveMetaDatas.
	 */
	protected boolean allowIgnoreOfMetaDatas = Configuration.getInstance().
		getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowIgnoreOfMetaDatas", true);
	
	/**
	 * Shared comparator that orders FileNamesMappingVersion objects by ascending version number.
	 */
	protected static VersionInfoComparator VERSIONS_COMPARATOR = new VersionInfoComparator();

	/**
	 * Leaves indexingDir unset, so setIndexingDir and then init() are needed before the mapper can
	 * load anything.
	 */
	public VersionFileNamesMapper(){};
	
	/**
	 * Opens in reader mode, which never deletes incomplete directories, and loads meta datas.
	 */
	public VersionFileNamesMapper(String indexingDir){
		this(indexingDir, true);
	}

	public VersionFileNamesMapper(String indexingDir, boolean readerOnly){
		this(indexingDir, readerOnly, true);
	}
	
    /**
     * The order matters: updateMetaDataDirectory picks metaDataDirName, which loadFileNamesMapping
     * and loadFilesMetaDatas then read through getMetaDataDir. Passing false for loadMetaDatas
     * leaves filesMetaDatas empty.
     */
    public VersionFileNamesMapper(String indexingDir, boolean readerOnly, boolean loadMetaDatas){
		this.indexingDir = indexingDir;
		this.readerOnly = readerOnly;
		updateStorageLbm(indexingDir);
		updateMetaDataDirectory();
		loadFileNamesMapping();
		if(loadMetaDatas){
			loadFilesMetaDatas();
		}
	}
	
	/**
	 * Only the last path element is checked, so "/data/idx_STORAGE" sets the flag while
	 * "/data_STORAGE/idx" does not.
	 */
	protected void updateStorageLbm(String indexingDir){
		File dir = new File(indexingDir);
		String dirName = dir.getName();
		storageLbm = dirName.endsWith("_STORAGE");
	}
	
    /**
     * Re-reads the directory choice, the mapping and the meta datas from disk, replacing the
     * in-memory state; this also restores the transient directoryWrappers.
     */
    public void init(){
	    updateMetaDataDirectory();
		loadFileNamesMapping();
		loadFilesMetaDatas();
	}
    
    /**
     * Pairs a candidate directory with the last-modified time of its fileNamesMapping.xml, which
     * is the primary sort key.
     */
    protected static class MetaDataDirectoryWrapper implements Serializable{
		
		private static final long serialVersionUID = 5630421859037602876L;
		File directory;
		long fileNamesMappingLastModified;
    	
    	public MetaDataDirectoryWrapper(File directory, long fileNamesMappingLastModified){
    		this.directory = directory;
    		this.fileNamesMappingLastModified = fileNamesMappingLastModified;
    	}
     }
	
	protected class MetaDataDirectoryWrappersComparator implements Comparator<MetaDataDirectoryWrapper>, Serializable{
		
        private static final long serialVersionUID = 6286883831172550976L;

		/**
		 * Orders null first, then by the mapping file's last-modified time. Ties fall back to the
		 * number after the "mapping_" prefix. Example: equal times with "mapping_1000" and
		 * "mapping_2000" give -1. A name no longer than the prefix counts as 0, and an unparsable
		 * suffix is logged and also counts as 0.
		 */
		public int compare(MetaDataDirectoryWrapper o1, MetaDataDirectoryWrapper o2){
            
        	if(o1 == o2){
        		return 0;
        	}
            if(o1 == null){
            	return -1;
            }
        	if(o2 == null){
            	return 1;
            } 
            
            long lastModified1 = o1.fileNamesMappingLastModified;
            long lastModified2 = o2.fileNamesMappingLastModified;
            
            if(lastModified1 == lastModified2){
            	File dir1 = o1.directory;
            	File dir2 = o2.directory;
            	String dirName1 = dir1 != null ? dir1.getName() : null;
            	String dirName2 = dir2 != null ? dir2.getName() : null;
            	
            	if(dirName1 == dirName2){
            		return 0;
            	}
                if(dirName1 == null){
                	return -1;
                }
            	if(dirName2 == null){
                	return 1;
                }
            	
            	int prefixLen = FILE_NAMES_MAPPING_DIRECTORY_PREFIX.length();
            	
            	String dirSuffix1 = dirName1.length() > prefixLen ? dirName1.substring(prefixLen) : "0";
            	String dirSuffix2 = dirName2.length() > prefixLen ? dirName2.substring(prefixLen) : "0";
            	
            	long ts1 = 0;
            	try{
            		ts1 = Long.parseLong(dirSuffix1);  
            	}catch(Throwable t){
            		log.error("Failed to parse suffix " + dirSuffix1 + " of meta data directory " + dir1, t); 
            	}
            	long ts2 = 0;
            	try{
            		ts2 = Long.parseLong(dirSuffix2);  
            	}catch(Throwable t){
            		log.error("Failed to parse suffix " + dirSuffix2 + " of meta data directory " + dir2, t); 
            	}
            	if(ts1 == ts2){
            		return 0;
            	}
            	if(ts1 > ts2){
            		return 1;
            	}
            	return -1;
            }
            
            if(lastModified1 > lastModified2){
            	return 1;
            }
            
            return -1;
        }
    }
    
    /**
     * Collects fileNamesMapping.xml in indexingDir itself, plus every "mapping_" subdirectory that
     * has one, sorts them and selects the newest. In writer mode, a subdirectory without the
     * "complete" marker is treated as an unfinished save and deleted rather than considered;
     * reader mode still considers it.
     */
    protected void updateMetaDataDirectory(){

		File directory = new File(indexingDir);
		
		// listFiles returns null when indexingDir is not a readable directory, which the null
		// check below handles.
		File[] metaDataDirs = directory.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return pathname.isDirectory() && name.startsWith(FILE_NAMES_MAPPING_DIRECTORY_PREFIX);
			}
		});
		directoryWrappers = new ArrayList<MetaDataDirectoryWrapper>();

		File mappingFile = new File(directory, "fileNamesMapping.xml");
		if(mappingFile.exists()){
			directoryWrappers.add(new MetaDataDirectoryWrapper(directory, mappingFile.lastModified()));
		}
		
		if(metaDataDirs != null){
			for(int i=0; i<metaDataDirs.length; i++){
				File validationFile = new File(metaDataDirs[i], FILE_NAMES_MAPPING_VALIDATION_FILE_NAME);
				if(!validationFile.exists() && !isReaderOnly()){
					//The directory is incomplete 
					deleteMetaDataDirectory(metaDataDirs[i]);
				}else{
					mappingFile = new File(metaDataDirs[i], "fileNamesMapping.xml");
					if(mappingFile.exists()){
						directoryWrappers.add(new MetaDataDirectoryWrapper(metaDataDirs[i], mappingFile.lastModified()));
					}
				}
			}
		}

		// If there is no candidate, or the newest one is indexingDir itself, metaDataDirName keeps
		// its prior value (null on a new instance, which means the root).
		if(directoryWrappers.size() > 0){
			Collections.sort(directoryWrappers, new MetaDataDirectoryWrappersComparator());
			
			File latestMetaDataDirectory = directoryWrappers.get(directoryWrappers.size()-1).directory;
			if(!latestMetaDataDirectory.equals(new File(indexingDir))){
				metaDataDirName =  latestMetaDataDirectory.getName();
			}
		}
	}

	/**
	 * For indexingDir itself, only the mapping file and the .meta files are deleted, so the
	 * indexing directory survives. Any other directory is handed whole to FileUtil.deleteFile.
	 * Failures are logged and not rethrown.
	 */
	protected void deleteMetaDataDirectory(File metaDataDirectory){
		File rootDirectory = new File(indexingDir);
		if(metaDataDirectory.equals(rootDirectory)){
			//Delete mapping file & meta data files 
			File mappingFile = new File(rootDirectory, "fileNamesMapping.xml");
			if(mappingFile.exists()){
				try{
					FileUtil.deleteFile(mappingFile);
				}catch(IOException ioe){
					log.error("Failed to delete file names version mapping file " + mappingFile, ioe); 
				}
			}
			File[] metaDataFiles = rootDirectory.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return name.endsWith(".meta");
				}
			});
			if(metaDataFiles != null){
				for(int i=0; i<metaDataFiles.length; i++){
					try{
						FileUtil.deleteFile(metaDataFiles[i]);
					}catch(IOException ioe){
						log.error("Failed to delete file meta data file " + metaDataFiles[i], ioe); 
					}
				}
			}
			
		}else{
			try{
				FileUtil.deleteFile(metaDataDirectory);
			}catch(IOException ioe){
				log.error("Failed to delete meta data directory " + metaDataDirectory, ioe); 
			}
		}
	}
	
	protected File getMetaDataDir(){
		File metaDataDir = new File(indexingDir);
		if(metaDataDirName != null && metaDataDirName.length() > 0){
			metaDataDir = new File(metaDataDir, metaDataDirName);
		}
		return metaDataDir;
	}
	
	/**
	 * Receieves a file name,
	 * returns name of file with same content in the last version,
	 * or the given name if no mapping is known.
	 * @param fileName
	 * @param fromVersion
	 * @return name of file with same content in the last version
	 */
    public String getFileNameInLastIndexingVersion(String fileName, int fromVersion){
    	// The cache is tried first. The key uses fromVersion directly because cache keys sit one
    	// below the recording version. On a miss, renames are chained starting at fromVersion+1.
    	// Example: with current version 3 and fromVersion 3, the fallback asks from 4, which is
    	// above the current version, so the name comes back unchanged.
    	String fn = (String)fileNamesMapping.get(String.valueOf(fromVersion)+"*;*"+fileName);
        if(fn != null){
        	return fn;
        }else{
			return getFileNameInLastVersion(fileName, fromVersion+1);
        }
	}

	/**
	 * A toVersion of -1 means no upper bound, that is, the last version.
	 */
	protected String getFileNameInLastVersion(String fileName, int fromVersion){
		return getFileNameInVersion(fileName, fromVersion, -1);
	}
	
	/**
	 * Returns null for a null or empty name. It returns the name unchanged when fromVersion lies
	 * outside firstVersionInMapper..currentFileNamesMappingVersion or when no versions exist.
	 * Otherwise it walks the versions in ascending order from fromVersion, feeding each result
	 * into the next map, so renames chain. Example: version 2 maps a to b and version 3 maps b to
	 * c; from 2 to -1 gives c, and from 2 to 2 gives b.
	 */
	protected String getFileNameInVersion(String fileName, int fromVersion, int toVersion){
		if(fileName == null || fileName.length() == 0){
			return null;
		}
		
		String result = fileName;
		if(fromVersion<firstVersionInMapper ||
		   fromVersion>currentFileNamesMappingVersion ||
		   toVersion>currentFileNamesMappingVersion   ||
		   indexingVersionFileMapping == null || 	
		   indexingVersionFileMapping.size() == 0)
		{
			return fileName;
		}
		// A backward request goes through the reverse walk instead.
		if(toVersion != -1 && fromVersion > toVersion){
			return getFileNameInSmallerVersion(fileName, fromVersion, toVersion);
		}
		Integer[] versions = getVersions();
		
		for(int i=0; i<versions.length; i++){
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(versions[i]);
			if(mappingVersion == null || mappingVersion.version < fromVersion){
				continue;
			}
			// Stops at the first version past toVersion; versions are sorted, so no later one can
			// apply.
			if(toVersion != -1 && mappingVersion.version > toVersion){
				return result;
			}
			String tmp = mappingVersion.getFileName(result);
			if(tmp != null){
				result = tmp;
			}
		}
		
		return result;
	}
	
    /**
     * Mirrors getFileNameInVersion backwards. toVersion must be non-negative and not above
     * fromVersion, otherwise the name is returned unchanged. Example: version 3 maps b to c and
     * version 2 maps a to b; from 3 to 2 turns c into b, then b into a.
     */
    private String getFileNameInSmallerVersion(String fileName,
    		                                   int    fromVersion,
    		                                   int    toVersion){
		if(fileName == null || fileName.length() == 0){
			return null;
		}
		
		String result = fileName;
		if(fromVersion > currentFileNamesMappingVersion ||
		   toVersion   < 0 ||	
		   fromVersion < toVersion ||
		   indexingVersionFileMapping == null || 	
		   indexingVersionFileMapping.size() == 0)
		{
			return fileName;
		}
		// Walks from fromVersion down to toVersion inclusive, looking each version's map up in
		// reverse (new name to old name) for the running result.
		for(int i=fromVersion; i>=toVersion; i--){
			// Every integer in the range is probed, so gaps in the version numbers are simply
			// skipped.
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(new Integer(i));
			if(mappingVersion == null || mappingVersion.fileNamesMapping == null){
				continue;
			}
			String tmp = null;
			Iterator it = mappingVersion.fileNamesMapping.entrySet().iterator();
			// If two old names map to the same new name, whichever one the HashMap iteration
			// reaches first is used.
			while(tmp == null && it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				if(result.equals(entry.getValue())){
					tmp = (String)entry.getKey();
				}
			}
			if(tmp != null){
				result = tmp;
			}
		}
		
		return result;
    }

	/**
	 * Takes a map from meta data to DataSourceWrapper for the sources found now. A meta datum
	 * whose recorded file name differs from its source's current file name is a rename, and all
	 * renames found form one new version. Returns true only when such a version was created.
	 * Entries with no wrapper or no data source are skipped.
	 */
	public boolean updateMapper(HashMap metaDataToDataSource)
	{
		if(metaDataToDataSource == null){
			return false;
		}
		
		Iterator it = metaDataToDataSource.keySet().iterator();
		boolean foundNewMapping = false;
		HashSet removedFiles = new HashSet();
		HashMap mapping = new HashMap();
		HashMap newFilesMetaDatas = new HashMap();
		HashSet newAddedFilesMetaDatas = new HashSet();
		while(it.hasNext()){
			FileDataSourceMetaData meta = (FileDataSourceMetaData)it.next();
			DataSourceWrapper dsw = (DataSourceWrapper)metaDataToDataSource.get(meta);
			FileDataSource ds = dsw != null ? (FileDataSource)dsw.getDataSource() : null;
			if(ds == null){
				continue;
			}
			
			String metaDataFileName = meta.getFileName();
			String dsFileName = ds.getFile().getName(); 
			if(!metaDataFileName.equals(dsFileName)){
				mapping.put(metaDataFileName, dsFileName);	
				newAddedFilesMetaDatas.add(metaDataFileName);
				// Keyed under the version number before the increment below, matching the
				// one-below key scheme used by updateFileNamesMapping.
				fileNamesMapping.put(String.valueOf(currentFileNamesMappingVersion)+"*;*"+metaDataFileName, dsFileName);
				foundNewMapping = true;
			}
			
			// Gathered for every source, but applied to filesMetaDatas only when a new version is
			// created.
			newFilesMetaDatas.put(dsFileName, dsw.getMetaData());
		}
		
		// A stored meta datum counts as gone when containsKey does not find it among the
		// argument's keys, whatever its file name.
		if(removeMetaDatasOfNonExistentSources){
			it = filesMetaDatas.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				String fileName = (String)entry.getKey();
				FileDataSourceMetaData meta = (FileDataSourceMetaData)entry.getValue();
				
				if(!metaDataToDataSource.containsKey(meta)){
					removedFiles.add(fileName);
				}
			}	
		}
		
		// Stale meta datas and their .meta files are removed only on a pass that found no rename.
		if(foundNewMapping){
			currentFileNamesMappingVersion++;
			FileNamesMappingVersion mappingVersion = new FileNamesMappingVersion(currentFileNamesMappingVersion,System.currentTimeMillis(),mapping);
			indexingVersionFileMapping.put(new Integer(currentFileNamesMappingVersion),mappingVersion);
			
			//Update files meta datas
			filesMetaDatas.putAll(newFilesMetaDatas);
			addedFilesMetaDatas.addAll(newAddedFilesMetaDatas);
			
		}else if(!removedFiles.isEmpty()){
			//Remove meta datas of non existent sources
			it = removedFiles.iterator();
			File directory = getMetaDataDir();
			while(it.hasNext()){
				String fileName = (String)it.next();
				FileDataSourceMetaData meta = (FileDataSourceMetaData)filesMetaDatas.remove(fileName); 
				if(meta != null){
					MetaDataWriter.deleteMetaData(meta, directory);
				}
				
			}
		}
		
		// The rebuild replaces the single entries put above with fully chained results.
		updateFileNamesMapping();

		return foundNewMapping;
	}

	/**
	 * Each stale name is taken as a final name. Its whole rename chain is removed, and then
	 * firstVersionInMapper is recomputed.
	 */
	public void removeStaleDocuments(HashSet staleVersionFileNamesSet)
	{
		if(staleVersionFileNamesSet == null){
			return;
		}
		
		Iterator it = staleVersionFileNamesSet.iterator();
		while(it.hasNext()){
			String fileName = (String)it.next();
			removeFileNameFromVersions(fileName);
		}
		updateFirstVersionInMapper();
	}
	
	private void removeFileNameFromVersions(String fileName){
		// Remove file mapped to fileName from all versions.
		Integer[] versions = getVersions();
		
		String fn = fileName;
		// Walks from newest to oldest, following the chain back. The entry that maps to the
		// current name is removed along with its cache key, and its source name becomes the name
		// sought in older versions. Example: with version 3 mapping b to c and version 2 mapping a
		// to b, removing c drops b to c, then a to b.
		for(int i=versions.length-1; i>=0; i--){
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(versions[i]);
			if(mappingVersion == null){
				continue;
			}
			HashMap map = mappingVersion.fileNamesMapping;
			if(map == null){
				continue;
			}
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String from = (String)it.next();
				String to = (String)map.get(from);
				if(to.equals(fn)){
					map.remove(from);
					fileNamesMapping.remove(String.valueOf(versions[i].intValue()-1)+"*;*"+from);
					fn=from;
					// Leaving at once after map.remove avoids calling next() on an iterator of a
					// map that was just changed, which would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * Sets firstVersionInMapper to the lowest version whose map still has entries; if every map is
	 * empty, the old value stays.
	 */
	private void updateFirstVersionInMapper(){
		int temp = -1;
		Integer[] versions = getVersions();
		for(int i=0; i<versions.length; i++){
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(versions[i]);
			if(mappingVersion == null){
				continue;
			}
			if(mappingVersion.fileNamesMapping.isEmpty() == false){
				if(temp == -1){
					firstVersionInMapper = versions[i]; // Found first non empty version
					break;
				}
			}
		}
	}
	
    /**
     * Rebuilds the cache from nothing. For each version and old name, the stored target is ignored
     * and the final name is resolved by chaining from that version onward. Example: version 2
     * mapping a to b and version 3 mapping b to c give "1*;*a" to c and "2*;*b" to c.
     */
    private void updateFileNamesMapping(){
		fileNamesMapping = new HashMap();
		Integer[] versions = getVersions();
		
		for(int i=0; i<versions.length; i++){
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(versions[i]);
            HashMap mapping = mappingVersion.fileNamesMapping;
            Iterator it = mapping.keySet().iterator();
            while(it.hasNext()){
            	String from = (String)it.next();
            	String to = (String)mapping.get(from);
            	to = getFileNameInLastVersion(from, (versions[i]).intValue());
            	fileNamesMapping.put((versions[i]).intValue()-1+"*;*"+from, to); 
            }
        } 
	}

	/**
	 * The keys are copied and sorted ascending, so callers may change the map while iterating the
	 * array.
	 */
	private Integer[] getVersions(){
		List verList = new LinkedList(indexingVersionFileMapping.keySet());
		Collections.sort(verList);
		return (Integer[])verList.toArray(new Integer[verList.size()]);
	}
	
	/**
	 * Reads fileNamesMapping.xml from the directory chosen by updateMetaDataDirectory; a missing
	 * file leaves the current state untouched. While the parser yields null, parsing is retried up
	 * to FileUtil.getFileReadAttempts() times, sleeping between tries but not before the first.
	 * Any exception, including a bad version number, is logged and not thrown.
	 */
	public void loadFileNamesMapping(){
		if(indexingDir == null || indexingDir.length() == 0){
			return;
		}
		
		File metaDataDir = getMetaDataDir();
		
		try{
			File mappingFile = new File(metaDataDir, "fileNamesMapping.xml");
			if(!mappingFile.exists()){
				return;
			}
			Document doc = null;
			int maxAttemps = FileUtil.getFileReadAttempts();
			long sleep = FileUtil.getFileReadAttemptsSleepInterval();
			
			int i=0;
			
			while(doc == null && i < maxAttemps){
				if(i>0){//Need to wait
					try{
						Thread.sleep(sleep);
					}catch(Exception e){}
				}
				doc = XMLUtil.parseXML(mappingFile.getAbsolutePath());
				i++;
			}
			if(doc == null){
				log.error("Failed to load file names mapping");
				return;
			}
			NodeList nl = doc.getElementsByTagName(FILE_NAMES_MAPPING_ELE);
			Element elem = (Element)nl.item(0);
			// Read first because versions with empty maps are not written to the file;
			// setFileVersionMapping can only raise this value further.
			currentFileNamesMappingVersion = XMLUtil.getAttribute(elem, LAST_VERSION_NUMBER, 0);
			setFileVersionMapping(elem);
		}catch(Exception e){
			log.error("failed to load file names mapping", e);
		}
	}	
	
    /**
     * Replaces all versions with those found under elem. Each version raises
     * currentFileNamesMappingVersion and lowers firstVersionInMapper as needed; neither is reset
     * first. A repeated version number replaces the earlier one, a repeated from name keeps the
     * last to name, and a missing creation time becomes -1. The cache is rebuilt at the end.
     */
    public void setFileVersionMapping(Element elem) {
		// Set indexing version mapping from a given DOM element:
		indexingVersionFileMapping = new HashMap();
		NodeList versions = elem.getElementsByTagName(INDEXING_VERSION_ELE);
		
		for(int i=0; i< versions.getLength(); i++){
			Element ve = (Element)versions.item(i);
			String vstr = ve.getAttribute(INDEXING_VERSION_NUMBER_ATT);
			// new Integer throws NumberFormatException for a missing or non-numeric attribute.
			Integer v = new Integer(vstr);
			
			if(v.intValue() > currentFileNamesMappingVersion){
				currentFileNamesMappingVersion = v.intValue();
			}
			
			if(firstVersionInMapper == -1 || v.intValue() < firstVersionInMapper){
				firstVersionInMapper = v.intValue();
			}

			long creationTime = XMLUtil.getAttribute(ve, INDEXING_VERSION_CREATION_TIME_ATT, -1L);
			NodeList fileNamesMappings = ve.getElementsByTagName(FILE_NAME_MAPPING_ELE);
			HashMap mapping = new HashMap();
			for(int j=0; j < fileNamesMappings.getLength(); j++){
				Element mapElem = (Element)fileNamesMappings.item(j);
				String from = mapElem.getAttribute(FROM_FILE_NAME_ATT);
				String to = mapElem.getAttribute(TO_FILE_NAME_ATT);
				mapping.put(from, to);
			}
			
			indexingVersionFileMapping.put(v, new FileNamesMappingVersion(v.intValue(), creationTime , mapping));
		}
		updateFileNamesMapping();
	}
    
	/**
	 * Reads every .meta file in the current meta data directory, keyed by its recorded file name.
	 * Unreadable files are skipped, and a later duplicate name wins. The field is replaced only if
	 * listing succeeded, so a missing directory keeps the old map.
	 */
	protected void loadFilesMetaDatas(){
		File[] metaDataFiles = getAllMetaDataFiles();
		if(metaDataFiles != null){
			HashMap filesMetaDatas = new HashMap();
			for(int i=0; i<metaDataFiles.length; i++){
				FileDataSourceMetaData meta = (FileDataSourceMetaData)MetaDataReader.readMetaData(metaDataFiles[i]);
				if(meta != null){
					filesMetaDatas.put(meta.getFileName(), meta);
				}
			}	

			this.filesMetaDatas = filesMetaDatas;
		}	
	}
	
	/**
	 * May return null, as File.listFiles does when the directory is missing or cannot be read.
	 */
	public File[] getAllMetaDataFiles(){
		File directory = getMetaDataDir();
	    return directory.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(".meta");
			}
		});
	}
	
	public boolean saveFileNamesMapping(){
		return saveFileNamesMapping(true);
	}
	
	
	/**
	 * The first call picks a new "mapping_<millis>" directory, and later calls reuse
	 * savedMetaDataDirName. The write order (meta datas, then the mapping file, then the optional
	 * commit marker) means a directory without the marker holds an unfinished save. After the
	 * first save, older directories are pruned, even if writing the mapping file failed. Returns
	 * false on any failure.
	 */
	public boolean saveFileNamesMapping(boolean commit){
		boolean success = false;
		try{
		
			boolean saved = savedMetaDataDirName != null;
			
			Thread.sleep(1); // Ensures a different mapping directory name
			
			String mdDirName = savedMetaDataDirName;
			if(mdDirName == null){
				mdDirName = FILE_NAMES_MAPPING_DIRECTORY_PREFIX+System.currentTimeMillis();
			}
			
			File directory = new File(indexingDir, mdDirName);
			if(!directory.exists()){
				if(!directory.mkdirs()){
					log.error("Failed to create file names mapper directory "+ directory, new Throwable());
					return false;
				}
			}

			success = saveMetaDatas(directory);
			
			if(success){
				success = saveFileNamesMappingFile(directory);
				if(!saved){
					savedMetaDataDirName = mdDirName;
					// Runs after saveFileNamesMappingFile has appended the new directory to
					// directoryWrappers, so that directory is counted as the newest.
					removeOlderDirectories();
				}
				if(success && commit){
					success = commit();
				}
			}
			
			return success;
		}catch(Exception e){
			log.error("Failed to save file names mapping", e);
			return false;
		}
	}
	
	/**
	 * Deletes the oldest entries of directoryWrappers until numberOfMetaDataDirectoriesToKeep
	 * remain. It skips the directory this instance writes to and, when
	 * minAgeOfMetaDataDirectoriesToDelete is set, any directory younger than that. Example: with 5
	 * entries and keep 2, i is 0, 1 and 2 while 5-i is above 2, so the three oldest go. The last
	 * entry is never examined, and deleted entries stay in the list.
	 */
	protected void removeOlderDirectories(){
		long current = System.currentTimeMillis();
		if(directoryWrappers.size() > 0 && numberOfMetaDataDirectoriesToKeep != -1){
			for(int i=0; i<directoryWrappers.size()-1; i++){
				if(numberOfMetaDataDirectoriesToKeep < directoryWrappers.size() &&
				   (directoryWrappers.size()-i) > numberOfMetaDataDirectoriesToKeep){
					MetaDataDirectoryWrapper directoryWrapper = directoryWrappers.get(i);
					File directoryWrapperRoot = directoryWrapper.directory;
					if(savedMetaDataDirName == null || !directoryWrapperRoot.getName().equals(savedMetaDataDirName)){
						long lastModified = directoryWrapper.fileNamesMappingLastModified; 
						if(minAgeOfMetaDataDirectoriesToDelete == -1 || 
								(current-lastModified) >= minAgeOfMetaDataDirectoriesToDelete){
							deleteMetaDataDirectory(directoryWrapperRoot);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false without writing when there is no version map. On success, the directory is
	 * appended to directoryWrappers with the file's new modified time.
	 */
	protected boolean saveFileNamesMappingFile(File directory) throws Exception
	{
		Document doc = XMLUtil.buildXml();
		Element elem = getFileVersionMapping(doc);
		if(elem != null){
			doc.appendChild(elem);
			File mappingFile = new File (directory, "fileNamesMapping.xml");
			XMLUtil.saveXml(doc, mappingFile);
			directoryWrappers.add(new MetaDataDirectoryWrapper(directory, mappingFile.lastModified()));
			return true;
		}
		
		return false;
	}

	/**
	 * Creates the "complete" marker in the saved directory, which makes updateMetaDataDirectory
	 * accept that directory in writer mode. Returns false if nothing has been saved yet; an
	 * already existing marker still counts as success.
	 */
	public boolean commit(){
		if(savedMetaDataDirName != null){
			File directory = new File(indexingDir, savedMetaDataDirName);
			File validationFile = new File(directory, FILE_NAMES_MAPPING_VALIDATION_FILE_NAME);
			try{
				validationFile.createNewFile();
				return true;
			}catch(IOException ioe){
				log.error("Failed to save file names mapper validation file " + validationFile, ioe);
				return false;
			}
		}
		
		return false;
	}

	/**
	 * lastVersionNumber is written on its own because versions with empty maps are left out; it
	 * carries the current version number across a reload.
	 */
	public Element getFileVersionMapping(Document doc){
		if(indexingVersionFileMapping == null){
			return null;
		}
		Element elem = doc.createElement(FILE_NAMES_MAPPING_ELE);
		elem.setAttribute(LAST_VERSION_NUMBER, String.valueOf(currentFileNamesMappingVersion));
		Integer[] versions = getVersions();
		for(int vi=0; vi<versions.length; vi++){
			Integer v = versions[vi];
			FileNamesMappingVersion mappingVersion = (FileNamesMappingVersion)indexingVersionFileMapping.get(v);
			if(mappingVersion == null){
				continue;
			}
			Map mapping= mappingVersion.fileNamesMapping;
			if(mapping == null || mapping.isEmpty()){
					continue; // Skip versions with no mappings
			}
			Element ve = doc.createElement(INDEXING_VERSION_ELE);
			ve.setAttribute(INDEXING_VERSION_NUMBER_ATT, v.toString());
			ve.setAttribute(INDEXING_VERSION_CREATION_TIME_ATT, String.valueOf(mappingVersion.creationTime));
			Iterator mi = mapping.keySet().iterator();
			while(mi.hasNext()){
				String from = (String)mi.next();
				String to = (String)mapping.get(from);
				Element mapElem = doc.createElement(FILE_NAME_MAPPING_ELE);
				mapElem.setAttribute(FROM_FILE_NAME_ATT, from);
				mapElem.setAttribute(TO_FILE_NAME_ATT, to);
				ve.appendChild(mapElem);
			}
			elem.appendChild(ve);
		}
		return elem;
	}
	
	
	/**
	 * Writes the meta datas into directory and returns false at the first failed write. With
	 * allowIgnoreOfMetaDatas, the names of .meta files in the current meta data directory are
	 * collected. Each written meta datum strikes its name, built from its data source name, and
	 * the names left over are deleted from directory. A meta datum skipped by ignoreMetaData
	 * therefore also has its file removed there.
	 */
	protected boolean saveMetaDatas(File directory){
		Iterator it = filesMetaDatas.entrySet().iterator();
		
		if(allowIgnoreOfMetaDatas){
			String dsName = null;
			File[] metaFiles = getAllMetaDataFiles();
			HashSet metaFilesSet = new HashSet();
			
			if(metaFiles != null){
				for(int i=0; i<metaFiles.length; i++){
					metaFilesSet.add(metaFiles[i].getName());
				}
			}
			
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				FileDataSourceMetaData meta = (FileDataSourceMetaData)entry.getValue();
				
				dsName = meta.getDsName();
				String fileName = ZalmerioUtil.replaceSpecialCharecters(dsName)+".meta";

				boolean exists = metaFilesSet.contains(fileName);  
				
				// The ignore check uses the data source name, not the file name used as the map
				// key.
				if(isStorageLbm() && ignoreMetaData(dsName)){
					continue;
				}
				
				boolean metaDataSaved = MetaDataWriter.writeMetaData(meta, directory);
				if(!metaDataSaved){
					return false;
				}
				if(exists){
				   metaFilesSet.remove(fileName);	
			    }
			}
		
			it = metaFilesSet.iterator();
			while(it.hasNext()){
				String fileName = (String)it.next();
				File file = new File(directory, fileName);
				try{
					FileUtil.deleteFile(file);
				}catch(IOException ioe){
					log.error("Failed to remove meta data file " + file, ioe);
				}
			}
		}else{
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				FileDataSourceMetaData meta = (FileDataSourceMetaData)entry.getValue();
				boolean metaDataSaved = MetaDataWriter.writeMetaData(meta, directory);
				if(!metaDataSaved){
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * If no directory has been saved yet, a full save without commit creates one first. This meta
	 * datum is then written there and, if commit is true, the marker is created.
	 */
	protected boolean saveMetaData(FileDataSourceMetaData meta, boolean commit){
		boolean success = false;
		try{
			boolean saved = savedMetaDataDirName != null;
			
			if(!saved){
				saveFileNamesMapping(false);
			}
			
			File directory = new File(indexingDir, savedMetaDataDirName);
			success = MetaDataWriter.writeMetaData(meta, directory);

			if(success && commit){
				success = commit();
			}
			return success;
		}catch(Exception e){
			log.error("Failed to save file names mapping", e);
			return false;
		}
	}
	
	
	/**
	 * Saves and commits right away.
	 */
	public boolean addMetaData(FileDataSourceMetaData metaData){
		return addMetaData(metaData, true);
	}
	
	/**
	 * Null meta data, a null file name or an ignored name is skipped and counts as success; false
	 * comes only from a failed save.
	 */
	public boolean addMetaData(FileDataSourceMetaData metaData, boolean save){
		if(metaData != null){
			String fileName = metaData.getFileName();
			if(fileName != null && !ignoreMetaData(fileName)){
				addMetaData(fileName, metaData);
				if(save){
					boolean success = saveMetaData(metaData, true);
					if(!success){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Null or empty names and null meta data are dropped silently; an existing entry for the name
	 * is replaced.
	 */
	public void addMetaData(String fileName, FileDataSourceMetaData metaData){
		if(fileName != null && fileName.length() > 0 && metaData != null){
			filesMetaDatas.put(fileName, metaData);
			addedFilesMetaDatas.add(fileName);
		}
	}
	
	public FileDataSourceMetaData getFileMetaData(String fileName){
		return (FileDataSourceMetaData)filesMetaDatas.get(fileName);
	}
	
	/**
	 * With ignoring enabled, a null name is ignored, and otherwise only names ending in ".gz"
	 * within a "_STORAGE" directory. Example: "app.log.gz" under "idx_STORAGE" is ignored, while
	 * under "idx" it is not.
	 */
	public boolean ignoreMetaData(String fileName){
		if(!allowIgnoreOfMetaDatas){
			return false;
		}
		if(fileName != null){
		   return isStorageLbm() &&  fileName.endsWith(".gz");
		}else{
		   return true;	
		}
	}
	
	protected static class VersionInfoComparator implements java.util.Comparator, Serializable {
		private static final long serialVersionUID = -7155776658181462941L;
        public int compare (Object arg0, Object arg1) {
		   FileNamesMappingVersion vi0 = (FileNamesMappingVersion)arg0;
		   FileNamesMappingVersion vi1 = (FileNamesMappingVersion)arg1;
	       int v0 = vi0.version;
	       int v1 = vi1.version;
		
		   if(v0 > v1){
			return 1;
		   }
		   if(v0 < v1){
		     return -1;
		   }
	       return 0;
	    }
	}
	
	/**
	 * Holds one version's renames, from old file name to new file name, with a creation time in
	 * milliseconds (-1 when loaded without one). getFileName returns null when the name was not
	 * renamed in this version.
	 */
	static class FileNamesMappingVersion implements Serializable{
		
		private static final long serialVersionUID = 869225558684363694L;
		int version;
		long creationTime;
		HashMap fileNamesMapping = new HashMap();
		
		public FileNamesMappingVersion(int version, long creationTime, HashMap fileNamesMapping){
			this.version = version;
			this.creationTime = creationTime;
			this.fileNamesMapping = fileNamesMapping;
		}
		
		protected String getFileName(String fileName){
			return (String)fileNamesMapping.get(fileName);
		}
	}

	public String getIndexingDir() {
		return indexingDir;
	}

	/**
	 * Recomputes only storageLbm; the mapping and meta datas are not reloaded until init() runs.
	 */
	public void setIndexingDir(String indexingDir) {
		this.indexingDir = indexingDir;
		updateStorageLbm(indexingDir);
	}

	public int getCurrentFileNamesMappingVersion() {
		return currentFileNamesMappingVersion;
	}

	public boolean isReaderOnly() {
		return readerOnly;
	}

	public void setReaderOnly(boolean readerOnly) {
		this.readerOnly = readerOnly;
	}

	public boolean isStorageLbm() {
		return storageLbm;
	}

	public void setStorageLbm(boolean storageLbm) {
		this.storageLbm = storageLbm;
	}
}
