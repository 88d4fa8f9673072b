/*
 * Archives one log's committed data into zip files under the storage policy's archiving location,
 * then prunes expired archives and can relocate archives written under earlier path prefixes.
 * execute resolves the log and its collection policy and calls archive, which builds a collection
 * adapter with a single ArchiveZipFilePacketWriter, runs it, and reads back the previous path
 * prefixes that writer reports. Those prefixes drive cleanOldArchiveFiles and
 * moveOldArchiveToCurrentPath, both of which end by removing emptied folders up to the archiving
 * root. The adapter is kept in a field while collecting so stop and dispose can reach it from
 * outside the running job.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.data.writers.ArchiveZipFilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmeRioDataStoreArchivingJobExecuter extends ZalmeRioQueueJobExecuter 
{
	/**
	 * Key under which the job details carry the id of the log to archive; execute reads it with
	 * getDetailsData.
	 */
	public static final String LOG_ID_ATT = "logId";
	
	/**
	 * Adapter of the collection in progress; set in archive and reset to null in its finally
	 * block, so stop and dispose only act while a collection is running.
	 */
	protected ZalmerioCollectionAdapter ca = null;
	
	
	public ZalmeRioDataStoreArchivingJobExecuter(){
		
	}
	
	@Override
	public ZalmeRioJobTaskResponse execute()throws Exception{
		
		String lbmId = (String)this.getDetailsData(LOG_ID_ATT);
		
		// A missing or empty id ends the job at once with status 2 and a message, before any
		// process info is registered.
		if(StringUtil.isEmpty(lbmId)){
			return new ZalmeRioJobTaskResponse(2, "No log id was supplied");
		}
		
		JobExecuterProcess executerProcess  = new JobExecuterProcess("ARCHIVING JOB","Execute archiving job" , "Execute archiving job for log: " + lbmId);
		try{
			
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			
			// Logs that are unknown or have no data commit get the same status 1 response as a
			// completed archive, so nothing is archived and no audit entry is written.
			if(logInfo == null || ! logInfo.hasDataCommit()){
				return new ZalmeRioJobTaskResponse(1);
			}
			
			if (executerProcess != null){
				executerProcess.addProcessInfo();
			}

			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			
			// Without a collection policy there is no storage policy to follow, so archiving is
			// skipped but the job still reports status 1.
			if(logCollectionPolicy != null){
				archive(lbmId, logCollectionPolicy, logInfo);
			}
			return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e){
			// Any failure, errors included, is logged and turned into a status 2 response; the
			// finally block still removes the process info added above.
			log.error("Failed to execute data store archiving job", e);
			return new ZalmeRioJobTaskResponse(2,"Failed to execute data store archiving job");
		}finally{
			if(executerProcess != null){
				executerProcess.removeProcessInfo();
			}
		}
	
	}
	
	/**
	 * Do the archiving according to the archiving policies
	 * @param lbmId 
	 * @param logCollectionPolicy
	 * @param logInfo
	 */
	protected void archive(String lbmId, LogCollectionPolicy logCollectionPolicy, LogInfo logInfo) {

		StoragePolicy storagePolicy = logCollectionPolicy.getStoragePolicy();
		// Archiving runs only when the storage policy exists and enables it; otherwise nothing is
		// audited, written or cleaned.
		if (storagePolicy == null || !storagePolicy.isEnableArchiving())
		{
			return;
		}
		
		/*To support move the old archive if it already exists*/
		boolean archiveAllData = storagePolicy == null || storagePolicy.isArchiveAllData();
		boolean oldArchiveNeedToBeMoved = storagePolicy != null && storagePolicy.isEnableArchiveMoving();
		List writers = null;
		
		// When the policy archives only part of the data and the collection info directory does
		// not exist yet, onlySaveMetaData writes a metadata snapshot instead and archiving stops
		// here.
		if(!archiveAllData && onlySaveMetaData(lbmId)){
			return;
		}

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
											"Data store archiving", 
											"DATA_STORE_COLLECTION",
											"Archiving data of " + logInfo.getLbmNameAndId());

		// The path from this location info serves as both the archiving root and the current
		// target folder, so empty-folder cleanup never removes the current folder itself.
		FileLocationInfo writerLocationInfo = LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId, logCollectionPolicy);
		
		String rootArchivingPathStr = writerLocationInfo.getPath();
		
		Path rootArchivingPath = Paths.get(rootArchivingPathStr);
		
		try
		{
			ca = createZalmerioCollectionAdapter(lbmId, logCollectionPolicy, writerLocationInfo);
			
			AdapterCollectionRequest request = new AdapterCollectionRequest();

			// Defaults to true: the request then carries the log's path to the module root, built
			// with the platform separator, so archives are laid out by that structure.
			boolean archiveUsingFnlStructure = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("archive.archiveUsingFnlStructure" , true);

			
			if(archiveUsingFnlStructure){
				
				String dirPath = ModuleMembersUtil.getPathToRoot(lbmId, File.separator);
				
				
				request.setFnlPath(dirPath);
			}
			
			request.setChId(lbmId);
			
			// The string "0" is also the id passed to the writer metadata and collection info
			// lookups in this class, tying the adapter's output to those entries.
			ca.setId("0");
			ca.init(request);
			
			// The zip writer is flagged before collect so it knows the root against which earlier
			// archive paths are resolved.
			if(oldArchiveNeedToBeMoved){
				// Index 0 is the ArchiveZipFilePacketWriter added in
				// createZalmerioCollectionAdapter, which is the only writer it adds.
				Object writer = ca.getWriters().get(0);
				if(writer instanceof ArchiveZipFilePacketWriter){
					ArchiveZipFilePacketWriter zipWriter = (ArchiveZipFilePacketWriter) writer;
					zipWriter.setOldArchiveNeedToBeMoved(true);
					zipWriter.setRootArchivingPath(rootArchivingPath);
				}
			}
			
			ca.collect();
			
			// Read only after collect succeeds; if init or collect throws, writers stays null, no
			// old paths are found, cleanup covers the current folder only and no move happens.
			writers = ca.getWriters();
		}
		catch(Throwable t){
			log.error("Failed to execute data store archiving job " + logInfo.getLbmName() + "(" + lbmId + ")", t);
		}
		finally
		{
			if (ca != null)
			{
				// The adapter is closed even when collection failed, and the field is cleared so a
				// later stop or dispose call does nothing.
				ca.close();
			}

			ca = null;
		}

		List<Path> oldPaths = getOldPaths(writers, lbmId, rootArchivingPathStr);

		Path currentPath = Paths.get(writerLocationInfo.getPath());
		
		// Cleanup runs before moving, so expired zips in old folders are deleted in place rather
		// than carried into the current folder.
		cleanOldArchiveFiles(logCollectionPolicy, storagePolicy, lbmId, logInfo, rootArchivingPath, currentPath, oldPaths);
		
		if(oldArchiveNeedToBeMoved){
			moveOldArchiveToCurrentPath(rootArchivingPath, oldPaths, currentPath,FileUtil.MoveParams.IF_EXISTS_MOVE_CONTENT);
		}
	}

	/**
	 * return previous written archive path relative to the root archiving path
	 * @param writers 
	 * @param lbmId
	 * @param rootArchivingPathStr
	 * @return
	 */
	public static List<Path> getOldPaths(List writers, String lbmId, String rootArchivingPathStr)
	{
		// Each previous prefix reported by an ArchiveZipFilePacketWriter becomes
		// root/prefix/lbmId; for example root "/arch", prefix "p1" and id "L7" give /arch/p1/L7. A
		// null or empty writer list returns an empty list.
		List<Path> oldPaths = new ArrayList<Path>();
		
		if (CollectionUtils.isNotEmpty(writers))
		{
			List<String> oldPathsStr = null;
			
			for (Object writer : writers)
			{
				if (writer instanceof ArchiveZipFilePacketWriter)
				{
					oldPathsStr = ((ArchiveZipFilePacketWriter)writer).getPreviousPathPrefix();
					
					// A writer reporting no prefixes stops the scan, so later writers in the list
					// are not examined.
					if (CollectionUtils.isEmpty(oldPathsStr))
					{
						break;
					}
					
					for (String s : oldPathsStr)
					{
						oldPaths.add(constructArchivingPath(rootArchivingPathStr, s, lbmId));
					}
				}
			}
		}
		
		return oldPaths;
	}
	
	
	private static Path constructArchivingPath(String rootArchivingPathStr, String s, String lbmId)
	{
		return Paths.get(rootArchivingPathStr, s, lbmId);
	}
	
    protected static final Logger log = Logger.getLogger(PacketWriter.class);

	/**
	 * Moves each old archive folder's content into the current folder, then deletes the emptied
	 * source folder and any empty parents below the root; a move failure is logged and the folder
	 * cleanup is still attempted.
	 */
	public static void moveOldArchiveToCurrentPath(Path rootArchivingPath, List<Path> oldPaths, Path currentPath, FileUtil.MoveParams ...moveParams)
	{
		if (rootArchivingPath == null || CollectionUtils.isEmpty(oldPaths) || currentPath == null)
		{
			log.debug("no old paths , or bad params to move.");
			
			return;
		}	

		for (Path previousPath : oldPaths)
		{
			File sourceLocation = previousPath.toFile();
			
			File targetLocation = currentPath.toFile();
	    	
			try
	        {
		    	// moveParams are passed through unchanged; archive uses IF_EXISTS_MOVE_CONTENT for
		    	// a target that already exists.
		    	FileUtil.nativeMoveDir(sourceLocation, targetLocation, moveParams);
	        }
	        catch (IOException e)
	        {
	            log.error("failed to move old archive folder", e);
	        }

	        deleteEmptyFolderUntilRoot(sourceLocation.toPath(), rootArchivingPath);			
		}
	}

	/**
	 * delete empty folder
	 * delete empty until reaching the root directory
	 */
	public static void deleteEmptyFolderUntilRoot(Path deleteFolderIfEmpty, Path root)
	{
		if (deleteFolderIfEmpty == null || root == null)
		{
			return;
		}

		Path temp;

		try	{
			// Walks upward one parent at a time, deleting each empty directory, and stops at the
			// root, at a path that is not a directory, or at the first non-empty one. With root /a
			// and empty /a/b/c, c and then b are deleted and the loop ends at /a. Files.isSameFile
			// throws when a path that differs from root does not exist, which ends the walk
			// through the catch below.
			while(!Files.isSameFile(deleteFolderIfEmpty, root)  && Files.isDirectory(deleteFolderIfEmpty))
			{
				File[] files = deleteFolderIfEmpty.toFile().listFiles();

				// A null listing, as for an unreadable directory, counts as empty, so Files.delete
				// is attempted and any failure ends the walk.
				if(null==files || files.length==0)
				{
					temp = deleteFolderIfEmpty;
					// The parent is taken before deleting, since the path itself is gone
					// afterwards.
					deleteFolderIfEmpty = deleteFolderIfEmpty.getParent();
					Files.delete(temp);
				}
				else
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			// folder could not be deleted, leave it in place
			return;
		}
	}
	
	/**
	 * Deletes zips whose last-modified time the storage policy marks as expired, from the current
	 * folder and every old prefix folder, and drops their entries from the writer metadata
	 * properties loaded for id "0"; the properties are written back only if at least one entry was
	 * removed.
	 */
	private void cleanOldArchiveFiles(LogCollectionPolicy logCollectionPolicy,
			StoragePolicy storagePolicy, String lbmId, LogInfo logInfo, Path rootPath,
			Path currentPath, List<Path> oldPaths) 
	{
		boolean removedFromProp = false;

		FileLocationInfo checksumLocationInfo = logCollectionPolicy.getChecksumLocationInfo(true);
		Properties prop  = LogCollectionHelper.getWritersMeta(checksumLocationInfo, lbmId , "0");
		
		// A non-positive age disables deletion entirely; only the metadata save check below runs.
		if(storagePolicy != null && storagePolicy.getDeleteArchivedFilesAgeInMs() > 0){
			
			List<Path> foldersToDeleteFrom = new ArrayList<>();
			
			foldersToDeleteFrom.add(currentPath);
			foldersToDeleteFrom.addAll(oldPaths);
			
			for(Path pathToDeleteFrom : foldersToDeleteFrom){
		        File dir = pathToDeleteFrom.toFile();
			    
		        // Only names ending in ".zip" are considered; a folder that is missing yields null
		        // and is treated like one with no zips.
		        File []  archiveFiles = dir.listFiles((file, name) -> name.endsWith(".zip"));
		        
		        if(archiveFiles == null || archiveFiles.length <= 0){
		        	deleteEmptyFolderUntilRoot(pathToDeleteFrom , rootPath);//attempt to clean folder
		        	continue;
		        }
		        
		        for(int i=0; i<archiveFiles.length ; i++){
		        	
		        	if(storagePolicy.needToDeleteArchive(archiveFiles[i].lastModified())){
		        		try {
							//check that the properties exist
							if(prop != null){
								//if the entry exists, remove it
								String fileName = archiveFiles[i].getParentFile().getAbsolutePath() + "\\" + archiveFiles[i].getName();
								
								// Entries may be keyed by the parent path joined with a backslash
								// or by the platform's absolute path, so the backslash form is
								// tried first and the platform form only when it is absent.
								if(prop.containsKey(fileName)){
									prop.remove(fileName);
									removedFromProp = true;
								}
								else{
									fileName = new File(archiveFiles[i].getParentFile(), archiveFiles[i].getName()).getAbsolutePath();
									if(prop.containsKey(fileName)){
										prop.remove(fileName);
										removedFromProp = true;
									}
								}
							}
							
		        			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
		        											"Data store archiving",
		        											"DATA_STORE_COLLECTION" , 
		        											"Deleting archiving file " +  archiveFiles[i] + " of " + logInfo.getLbmNameAndId());

		        			// The metadata entry is removed before the file is deleted, so a
		        			// failed delete is only logged while the entry stays removed.
		        			FileUtil.deleteFile(archiveFiles[i]);
						} catch (IOException e) {
							log.error("Failed to delete archive file " + archiveFiles[i], e);
						}
		        	}
		        }

	        	// Runs after every sweep, removing the folder if all its zips were deleted.
	        	deleteEmptyFolderUntilRoot(pathToDeleteFrom , rootPath);//always check if needed to delete folder
		        
			}
		}
		
		//if needed to save writer datas
		if(removedFromProp){
			LogCollectionHelper.saveWriterMetaDatasDigest(prop, checksumLocationInfo, lbmId, "0");
		}
	}
	
	/**
	 * write log meta data into collection info dir
	 */
	protected boolean onlySaveMetaData(String lbmId){
		
		// Returns true, meaning the caller should skip archiving, whenever the collection info
		// directory for this log and id "0" is missing, whether or not the metadata write
		// succeeds; an existing directory returns false.
		String collectionInfoDir = LogCollectionHelper.getCollectionInfosDirectory(lbmId , "0");
		File directory = new File(collectionInfoDir);
		
		if(!directory.exists()){
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			
			lbmRequest.setLbmId(lbmId);

			
			SiteManagment siteMgmt = SiteManagment.getInstance();
			LogBrowsingManager lbm = null;
			try
			{
				lbm = siteMgmt.getLogBrowserManager(lbmId, lbmRequest);
				if(lbm != null){
					// The store part of a multi-log source is used, and metadata is written only
					// when the resulting source is linear.
					DataSource ds = lbm.getLinearDataBuilder().getDataSource();
					
					if(ds instanceof MultiLogDataSource){
						ds = ((MultiLogDataSource)ds).getStoreDataSource();
					}
					
					if(ds instanceof LinearDataSource){
						LinearDataSource linearDataSource = (LinearDataSource)ds;
						// Moving to the end first makes the reference point at the last position,
						// so the metadata is taken from that reference over the source's full
						// size.
						linearDataSource.goEnd();
						DataReference ref = linearDataSource.getRef();
						DataSourceMetaData dsMetaData = linearDataSource.getMetaData(null , ref , linearDataSource.getSize());
						
						File metaDataDir = new File(directory , "meta");
						
						MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, metaDataDir);
						
						String metaDataMs = String.valueOf(System.currentTimeMillis());
						
						// The file name is the sanitized data source name plus the current time in
						// milliseconds, so repeated runs write separate files in the meta
						// subfolder.
						String fileName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + "_" + metaDataMs + ".meta";
						
						mdWriter.writeMetaData(new File(metaDataDir, fileName));
					}
				}
			}catch(Exception e){
				log.error("Failed to get lbm from id " + lbmId, e);
			}
			finally
			{
				if (lbm != null)
				{
					// The manager is disposed even when reading the data source failed.
					lbm.dispose();
				}
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Builds an adapter that reads the log's stored data rather than an online source, collects
	 * all of it, and writes through one non-appending zip writer that writes a checksum on
	 * completion.
	 */
	protected ZalmerioCollectionAdapter createZalmerioCollectionAdapter(String lbmId, LogCollectionPolicy logCollectionPolicy, FileLocationInfo writerLocationInfo){
		ZalmerioCollectionAdapter ca = new ZalmerioCollectionAdapter();
		
		ZalmerioLogLocationInfo zalmerioLogLocationInfo = new ZalmerioLogLocationInfo();
		
		zalmerioLogLocationInfo.setLbmId(lbmId);
		
		ca.setLocationInfo(zalmerioLogLocationInfo);
		
		ArchiveZipFilePacketWriter zipFilePacketWriter = new ArchiveZipFilePacketWriter();

		zipFilePacketWriter.setLocationInfo(writerLocationInfo);
		zipFilePacketWriter.setAppend(false);
		zipFilePacketWriter.setAddLineFeed(true);
		zipFilePacketWriter.setWriteToInitialTarget(false);
		zipFilePacketWriter.setWriteChecksumUponCompletion(true);
		
		String checksumAlgorithm = logCollectionPolicy.getCheckSumAlgorithm();
		
		// A checksum algorithm is set only when the policy names one and provides a checksum
		// location; otherwise the writer gets neither.
		if(checksumAlgorithm != null){
			FileLocationInfo checksumLocationInfo = logCollectionPolicy.getChecksumLocationInfo(true);
			
			if(checksumLocationInfo != null){
				zipFilePacketWriter.setCheckSumAlgorithm(checksumAlgorithm);
				zipFilePacketWriter.setChecksumLocationInfo(checksumLocationInfo);
			}
		}

		ca.addWriter(zipFilePacketWriter);
		
		CollectionPolicy collectionPolicy = new CollectionPolicy();
		
		collectionPolicy.setCollectAllData(true);
		ca.setPolicy(collectionPolicy);
		
		ca.setUseOnlineDataSource(false);
		
		return ca;
	}
	
	@Override
	public void stop() throws Exception{
		// Stops the collection in progress when called during archive; afterwards the field is
		// null and the call does nothing.
		if(ca != null){
			ca.stop();
		}
	}
	
	@Override
	public void dispose() throws Exception
	{
		if (ca != null)
		{
			ca.close();
		}

		ca = null;
	}

}
