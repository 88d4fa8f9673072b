/*
 * Copies log files from collection locations to a file target and deletes files whose age the
 * storage policy marks as due. run is the entry point: a system adapter walks every log collection
 * policy (cloning each and installing its storage policy), and any other adapter works only from
 * the request; either way copying runs before deleting. getSources turns either the request's
 * "read"/"delete" wrappers or per-collection-unit location infos into a map from a directory key
 * to a list of files. getTargetFile maps each source to a destination file. Deleting also drops
 * the deleted file's entry from the writer metadata of its collection unit and adapter and saves
 * that metadata again.
 */
package com.zalmerio.logcollection.storage.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.storage.StorageAdapter;
import com.zalmerio.logcollection.storage.StorageRequest;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FilesStorageAdapter extends StorageAdapter {

	/**
	 * Value returned by getType to identify this adapter kind.
	 */
	public static final String FILES_ADAPTER_TYPE = "files";
	/**
	 * Key getSources uses for files listed directly in the request; getTargetFile then adds no
	 * subdirectory to the target path.
	 */
	public static final String NO_ROOT = "NO_ROOT";
		
	/**
	 * No connection is set up here; files are reached directly through java.io.File.
	 */
	public void connect() throws Exception{
	}
	
	/**
	 * Synchronized, so one run's setPolicy call and the copy and delete that follow it cannot
	 * interleave with another run on the same adapter.
	 */
	public synchronized void run(StorageRequest request){
		if(isSystemAdapter()){
			List logCollectionPolicies = LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
			if(logCollectionPolicies != null){
				LogCollectionPolicy logCollectionPolicy = null;
				// For each policy, its copy step finishes before its delete step, so a file can be
				// copied before a later step removes it.
				for(int i = 0; i < logCollectionPolicies.size(); i++){
					logCollectionPolicy = ((LogCollectionPolicy)logCollectionPolicies.get(i));
					if(logCollectionPolicy != null){
						// setPolicy gets the storage policy of a clone, not of the instance the
						// system manager returned. A null entry skips setPolicy, and without a
						// request its copy and delete find no sources, because
						// getCollectorsLocationInfos returns null for a null policy.
						logCollectionPolicy = (LogCollectionPolicy)logCollectionPolicy.clone();
						setPolicy(logCollectionPolicy.getStoragePolicy());
					}
					//Copy files
					copyFiles(request, logCollectionPolicy);
					//Delete files
					deleteFiles(request, logCollectionPolicy);
				}
			}
		}else{
			//Copy files
			copyFiles(request);
			//Delete files
			deleteFiles(request);
		}
	}
	
	
	protected void copyFiles(StorageRequest request) {
		copyFiles(request, null);
	}
	
	protected void copyFiles(StorageRequest request, LogCollectionPolicy logCollectionPolicy) {
		if(log.isDebugEnabled()){
			log.debug("Start copying files");
		}
		// Without a file target nothing is copied; run still calls deleteFiles afterwards.
		if(getTarget() == null){
			return;
		}
		HashMap sourcesMap = getSources(request, "read", logCollectionPolicy);
		if(sourcesMap == null || sourcesMap.isEmpty()){
			return;
		}
		List sourcesList = null;
		File[] sources = null;
		String dir = null;
		Map.Entry entry = null;
		long lastModified;
		Iterator it = sourcesMap.entrySet().iterator();
		while(it.hasNext()){
			entry = (Map.Entry)it.next();
			dir = (String)entry.getKey();
			sourcesList = (List)entry.getValue();
			if(sourcesList == null){
				continue;				
			}
			sources = (File[])sourcesList.toArray(new File[sourcesList.size()]);
			if(sources == null){
				continue;
			}
			File targetFile = null;
			// usedTargets holds the absolute target paths already written for this directory.
			// overwrite goes false at the first repeat and is not set back until the next
			// directory. Example: a.log and b.log both map to /arch/x.log; a.log is copied with
			// overwrite true, b.log with false.
			HashSet usedTargets = new HashSet();
			boolean overwrite = true;
			for(int i = 0; i < sources.length; i++){
				lastModified = sources[i].lastModified();				
				targetFile = getTargetFile(request, dir, sources[i]);
				if(targetFile != null){
					if(usedTargets.contains(targetFile.getAbsolutePath())){
						overwrite = false;
					}else{
						usedTargets.add(targetFile.getAbsolutePath());
					}
				}				
				try{
					// A file that needToArchive accepts is only copied here; the else branch
					// deletes the source only when archiving does not apply and needToDelete
					// accepts its age.
					if(needToArchive(lastModified)){
						if(log.isDebugEnabled()){
							log.debug("Copying source " + sources[i]);
						}
						FileUtil.copy(sources[i], targetFile, overwrite);
					}else if(needToDelete(lastModified)){
						FileUtil.deleteFile(sources[i]);
					}
				}catch(IOException e){
					log.error("Failed to copy file " + sources[i].getAbsolutePath() + " to " + (targetFile == null ? "N/A" : targetFile.getAbsolutePath()), e);
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Finished copying files");
		}
	}
	
	protected void deleteFiles(StorageRequest request) {
		deleteFiles(request, null);
	}
	
	/**
	 * Deletion also keeps the writer metadata in step, so it first resolves which checksum
	 * location holds that metadata.
	 */
	protected void deleteFiles(StorageRequest request, LogCollectionPolicy logCollectionPolicy) {		
		HashMap sourcesMap = getSources(request, "delete", logCollectionPolicy);
		if(sourcesMap == null){
			return;
		}
		Map.Entry entry = null;
		List sourcesList = null;
		File[] sources = null;
		String dir = null;
		long lastModified;
		
		Properties prop = null;
		FileLocationInfo checksumLocationInfo = null;
		FileLocationInfo defaultChecksumLocationInfo = null;
		
		// The fallback checksum location comes from the given policy, or from the system default
		// policy when none is given.
		if(logCollectionPolicy == null){
			LogCollectionPolicy defaultPolicy = LogCollectionSystemManager.getInstance().getDefaultLogCollectionPolicy();
			if(defaultPolicy != null){
				defaultChecksumLocationInfo = defaultPolicy.getDefaultChecksumLocationInfo();
			}
		}else{
			defaultChecksumLocationInfo = logCollectionPolicy.getDefaultChecksumLocationInfo();
		}
		
		Iterator it = sourcesMap.entrySet().iterator();
		while(it.hasNext()){
			boolean removedFromProp = false;
			entry = (Map.Entry)it.next();
			dir = (String)entry.getKey();
			// Directory keys are expected to end in "<cuId><sep><caId>"; any other shape leaves
			// both ids null, and no metadata is touched.
			String[] cuAndCaIds = getCuAndCaIds(dir);
			checksumLocationInfo = null;
			String cuId = null;
			String caId = null;
			if(cuAndCaIds != null && cuAndCaIds.length == 2){
				cuId = cuAndCaIds[0];
				caId = cuAndCaIds[1];
				FilePacketWriter pw = LogCollectionHelper.getFilePacketWriterFromCollectionUnitId(cuId);
				if(pw != null){
					checksumLocationInfo = pw.getChecksumLocationInfo();
					// The writer's own checksum location wins. The default is used only when a
					// writer exists but has none; with no writer the location stays null.
					if(checksumLocationInfo == null){
						checksumLocationInfo = defaultChecksumLocationInfo;
					}				
				}
			}
			prop = null;
			// Metadata is read only when both ids are non-empty, so prop stays null for keys such
			// as NO_ROOT.
			if(cuId != null && cuId.length() > 0 && caId != null && caId.length() > 0){
				prop = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cuId, caId);
			}				
			sourcesList = (List)entry.getValue();
			if(sourcesList == null){
				continue;				
			}			
			sources = (File[])sourcesList.toArray(new File[sourcesList.size()]);
			if(sources == null){
				continue;
			}
			File targetFile = null;
			for(int i = 0; i < sources.length; i++){
				// Files already gone, for example ones removed by copyFiles in the same run, are
				// skipped.
				if(sources[i].exists()){
					lastModified = sources[i].lastModified();
					targetFile = getTargetFile(request, dir, sources[i]);
					try{
						if(needToDelete(lastModified)){
							if(log.isDebugEnabled()){
								log.debug("Deleting source " + sources[i]);
							}
							if(prop != null){
								//Meta keys may be stored with either a backslash or the platform separator
								String fileName = sources[i].getParentFile().getAbsolutePath() + "\\" + sources[i].getName();
								if(prop.containsKey(fileName)){
									prop.remove(fileName);
									removedFromProp = true;
								}else{
									fileName = new File(sources[i].getParentFile(), sources[i].getName()).getAbsolutePath();
									if(prop.containsKey(fileName)){
										prop.remove(fileName);
										removedFromProp = true;
									}
								}
							}
							// The file is deleted whether or not a metadata key matched.
							FileUtil.deleteFile(sources[i]);
						}
					}catch(IOException e){
						log.error("Failed to copy file " + sources[i].getAbsolutePath() + " to " + (targetFile == null ? "N/A" : targetFile.getAbsolutePath()), e);
					}
				}
			}
			// Metadata is written once per directory, and only if at least one key was removed.
			if(removedFromProp){
				LogCollectionHelper.saveWriterMetaDatasDigest(prop, checksumLocationInfo, cuId, caId);
			}				
		}
	}
	
	/**
	 * Resolves the destination for one source. A "write" wrapper in the request that lists exactly
	 * one file wins. Otherwise a path is built from the target location info plus the directory
	 * key. Returns null when neither yields a file name.
	 */
	protected File getTargetFile(StorageRequest request, String dir, File source) {
		File targetFile = null;
		if(request != null){
			LocationInfoWrapper targetWrapper = request.getWrapperByAction("write");
			if(targetWrapper != null){
				//In memory
				FileLocationInfoWrapper fileTarget = (FileLocationInfoWrapper)targetWrapper;
				FileLocations fileLocations = fileTarget.getFileLocations();
				if(fileLocations != null){
					File[] files = fileLocations.getFilesArr();
					// An empty list or one with several files is ignored, and the target location
					// info is used instead.
					if(files != null && files.length == 1){
						targetFile = files[0];
					}				
				}
			}		
		}
		if(targetFile == null){			
			FileLocationInfo targetInfo = getTargetFileLocationInfo();
			if(targetInfo != null){
				targetInfo.init();
				FileLocationInfoQuery q = new FileLocationInfoQuery();
				// The query passes the current time and the source's name to getFileName.
				q.setTime(System.currentTimeMillis());
				if(source != null){
					q.setFileName(source.getName());
				}				
				String fileName = targetInfo.getFileName(q);
				String dirName = targetInfo.getPath();
				if(fileName != null && fileName.length() > 0){
					// Separator choice: if dirName already ends in a separator, dir is appended
					// directly; otherwise a backslash is used if dirName holds one, else a slash.
					// Example: "/archive" and "h1/a1" give "/archive/h1/a1".
					if(dir != null && dir.length() > 0 && !dir.equals(NO_ROOT)){
						if(dirName.endsWith("/") || dirName.endsWith("\\")){
							dirName = dirName + dir;
						}else{
							if(dirName.indexOf("\\") != -1){
								dirName = dirName + "\\" + dir;
							}else{
								dirName = dirName + "/" + dir;
							}
						}
					}
					targetFile = new File(dirName, fileName);
				}
			}
		}
		return targetFile;
	}
	
	public void close() {
		
	}

	public void stop() {
		
	}
	
	/**
	 * A null action yields null, and getSources then returns an empty map.
	 */
	protected FileLocationInfo[] getFiles(String action, LogCollectionPolicy logCollectionPolicy){
		if(action != null){
			return getCollectorsLocationInfos(action, logCollectionPolicy);
		}
		return null;
	}
		
	/**
	 * Keeps only the file-based entries of the base adapter's read sources; null when the base has
	 * none.
	 */
	public FileLocationInfo[] getReadFiles(LogCollectionPolicy logCollectionPolicy){
		LocationInfo[] infos = super.getAllReadSources();
		if(infos == null){
			return null;
		}
		List list = new LinkedList();
		for(int i = 0; i < infos.length; i++){
			if(infos[i] instanceof FileLocationInfo){
				list.add(infos[i]);
			}
		}
		return (FileLocationInfo[])list.toArray(new FileLocationInfo[list.size()]);
	}
	
	/**
	 * Builds one file location for each collection unit of the policy that has a handler and an
	 * adapter. It starts from the policy's first storage location of the given action type and
	 * points its path at "<handlerId>/<adapterId>". Returns null for a null policy, and an empty
	 * array when no units or no file-type location exist.
	 */
	public FileLocationInfo[] getCollectorsLocationInfos(String action, LogCollectionPolicy logCollectionPolicy){
		if(logCollectionPolicy == null){
			return null;
		}
		List list = new LinkedList();		
		CollectionUnitsManager collectionUnitsMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		List cus = collectionUnitsMgr.getCollectionUnitsByLogCollectionPolicy(logCollectionPolicy.getId(), null);
		if(cus == null || cus.size() <= 0){
			return new FileLocationInfo[0];
		}
		LocationInfo[] locationInfos = logCollectionPolicy.getStoragePolicy().getInfosByType(action);
		if(locationInfos == null || locationInfos.length <= 0){
			return new FileLocationInfo[0];
		}
		LocationInfo locationInfo = locationInfos[0];
		if(!(locationInfo instanceof FileLocationInfo)){
			return new FileLocationInfo[0];
		}
		CollectionUnit cu = null;
		CollectionHandler ch = null;
		CollectionAdapter ca = null;
		String chId = null;
		String caId = null;
		for(int i = 0; i < cus.size(); i++){
			cu = (CollectionUnit)cus.get(i);
			ch = cu.getCollectionHandler();
			if(ch == null){
				continue;
			}
			chId = ch.getId();
			ca = LogCollectionHelper.getAdapterFromCollectionUnit(cu);
			if(ca == null){
				continue;
			}
			caId = ca.getId();			
			// Each unit gets a clone, so setting accept-all and a path never changes the policy's
			// own location info.
			FileLocationInfo fileLocationInfo = (FileLocationInfo)locationInfo.clone();
			fileLocationInfo.setAcceptAll(true);			
			String fileNamePattern = fileLocationInfo.getFileNamePattern();
			fileLocationInfo.setFileNamePattern(fileNamePattern);
			String path = fileLocationInfo.getPath(true, true, logCollectionPolicy);
			if(path == null){
				continue;
			}
			// The separator is a slash if the path holds any, else a backslash. Example:
			// "/data/store", h1, a1 give "/data/store/h1/a1"; "C:\store\" gives "C:\store\h1\a1".
			String sep = path.indexOf("/") != -1 ? "/" : "\\";
			if(!path.endsWith("/") && !path.endsWith("\\")){
				path = path + sep + chId + sep + caId;
			}else{
				path = path + chId + sep + caId;
			}
			fileLocationInfo.setPath(path);
			list.add(fileLocationInfo);			
		}
		return (FileLocationInfo[])list.toArray(new FileLocationInfo[list.size()]);
	}
	
	/**
	 * Same filtering as getReadFiles, applied to the base adapter's delete sources.
	 */
	public FileLocationInfo[] getDeleteFiles(LogCollectionPolicy logCollectionPolicy){
		LocationInfo[] infos = super.getAllDeleteSources();
		if(infos == null){
			return null;
		}
		List list = new LinkedList();
		for(int i = 0; i < infos.length; i++){
			if(infos[i] instanceof FileLocationInfo){
				list.add(infos[i]);
			}
		}
		return (FileLocationInfo[])list.toArray(new FileLocationInfo[list.size()]);
	}
	
	public FileLocationInfo getTargetFileLocationInfo(){
		LocationInfo target = super.getTarget();
		if(target != null && target instanceof FileLocationInfo){
			return (FileLocationInfo)target;
		}
		return null;
	}
	
	/**
	 * Overrides the base target so that any non-file target counts as no target, which makes
	 * copyFiles stop early.
	 */
	public LocationInfo getTarget(){
		return getTargetFileLocationInfo();
	}
	
	public String getType(){
		return FILES_ADAPTER_TYPE;
	}
	
	/**
	 * Three sources of files. Explicit files in the request go under NO_ROOT. Otherwise the
	 * request's location info supplies its own map, which may be null. With no request, the
	 * policy-derived locations are merged by key. A request without a wrapper for the action gives
	 * an empty map.
	 */
	protected HashMap getSources(StorageRequest request, String action, LogCollectionPolicy logCollectionPolicy){
		HashMap readSourcesMap = new HashMap();
		File[] readSources = null;
		if(request != null){
			LocationInfoWrapper sourcesWrapper = request.getWrapperByAction(action);
			if(sourcesWrapper != null){
				// The cast throws ClassCastException if the wrapper for this action is not a
				// FileLocationInfoWrapper.
				FileLocationInfoWrapper fileSource = (FileLocationInfoWrapper)sourcesWrapper;
				FileLocations fileLocations = fileSource.getFileLocations();
				if(fileLocations != null){
					readSources = fileLocations.getFilesArr();
					if(readSources != null){
						List list = new LinkedList();
						readSourcesMap.put(NO_ROOT, list);
						for(int i = 0; i < readSources.length; i++){
							list.add(readSources[i]);
						}
					}					
				}else{
					FileLocationInfo fileLocInfo = fileSource.getFileLocationInfo();
					if(fileLocInfo != null){
						readSourcesMap = fileLocInfo.getFilesList();
					}
				}
			}
		}else{
			FileLocationInfo[] locationInfos = getFiles(action, logCollectionPolicy);
			if(locationInfos != null){
				Map map = null;
				String path = null;
				String cuAndCaIds = null;
				List prevList = null;
				List list = null;
				String key = null;
				Map.Entry entry = null;
				Iterator it = null;
				for(int i = 0; i < locationInfos.length; i++){
					map = null;					
					// System adapters list files under a relative key derived from the location
					// path (for example "h1/a1"), which deleteFiles later splits into ids.
					if(isSystemAdapter()){
						locationInfos[i].init();
						path = locationInfos[i].getPath();
						cuAndCaIds = getRelativeDirPath(path, locationInfos);
						map = locationInfos[i].getFilesList(cuAndCaIds, false);
					}else{
						map = locationInfos[i].getFilesList(false);
					}
					if(map == null){
						continue;
					}
					it = map.entrySet().iterator();
					while(it.hasNext()){
						entry = (Map.Entry)it.next();
						key = (String)entry.getKey();
						prevList = (List)readSourcesMap.get(key);
						list = (List)entry.getValue();
						// Lists for a key already seen are appended into the list object taken
						// from the earlier map rather than into a new list.
						if(list != null){
							if(prevList == null){
								readSourcesMap.put(key, list);
							}else{
								prevList.addAll(list);
							}
						}
					}
				}
			}
		}
		return readSourcesMap;
	}
	
	/**
	 * Returns the last two path segments as {cuId, caId}. Example: "store/h1/a1" gives
	 * {"h1","a1"}. A backslash is used if present, else a slash. A key with no separator, such as
	 * NO_ROOT, gives null. A trailing separator gives an empty caId.
	 */
	protected String[] getCuAndCaIds(String dirPath){
		String sep = null;
		if(dirPath != null){
			if(dirPath.indexOf("\\") != -1){
				sep = "\\";
			}else if(dirPath.indexOf("/") != -1){
				sep = "/";
			}
			if(sep != null){
				int index = dirPath.lastIndexOf(sep);
				String cuId = dirPath.substring(0, index);
				String caId = dirPath.substring(index+1);
				index = cuId.lastIndexOf(sep);
				if(index != -1){
					cuId = cuId.substring(index+1);
				}
				if(cuId != null && caId != null){
					return new String[]{cuId, caId};
				}
			}
			
		}		
		return null;
	}
	
	/**
	 * All paths are first rewritten to the one separator detected in dirPath. The part after the
	 * first info path that prefixes dirPath is returned; otherwise the last two segments are.
	 * Example: info "/data/store" and dirPath "/data/store/h1/a1" give "h1/a1". A path with no
	 * separator gives null.
	 */
	protected String getRelativeDirPath(String dirPath, FileLocationInfo[] infos){
		String sep = null;
		if(dirPath != null){
			if(dirPath.indexOf("\\") != -1){
				sep = "\\";
			}else if(dirPath.indexOf("/") != -1){
				sep = "/";
			}
			String[] infosPaths = null;
			if(sep != null){
				if(sep.equals("\\")){
					dirPath = ZalmerioUtil.replaceAll(dirPath, "/", "\\");
					if(infos != null){
						ArrayList infosList = new ArrayList();
						for(int i = 0; i < infos.length; i++){
							String infoPath = infos[i].getPath();
							if(infoPath != null){
								infoPath = ZalmerioUtil.replaceAll(infoPath, "/", "\\");
								infosList.add(infoPath);
							}
						}
						infosPaths = (String[])infosList.toArray(new String[infosList.size()]);
					}
				}else if(sep.equals("/")){
					dirPath = ZalmerioUtil.replaceAll(dirPath, "\\", "/");
					if(infos != null){
						ArrayList infosList = new ArrayList();
						for(int i = 0; i < infos.length; i++){
							String infoPath = infos[i].getPath();
							if(infoPath != null){
								infoPath = ZalmerioUtil.replaceAll(infoPath, "\\", "/");
								infosList.add(infoPath);
							}
						}
						infosPaths = (String[])infosList.toArray(new String[infosList.size()]);
					}
				}
				
			}
			if(sep != null){
				if(infosPaths != null){
					for(int i = 0; i < infosPaths.length; i++){
						if(dirPath.startsWith(infosPaths[i] + sep) && dirPath.length() > infosPaths[i].length()){
							return dirPath.substring(infosPaths[i].length()+1);
						}
					}
				}
				// Fallback when no info path prefixes dirPath, for example when the only candidate
				// is dirPath itself; it keeps just "<parent><sep><last>".
				int index = dirPath.lastIndexOf(sep);
				String cuId = dirPath.substring(0, index);
				String caId = dirPath.substring(index+1);
				index = cuId.lastIndexOf(sep);
				if(index != -1){
					cuId = cuId.substring(index+1);
				}
				if(cuId != null && caId != null){
					return cuId + sep + caId;
				}
			}			
		}		
		return null;
	}
}
