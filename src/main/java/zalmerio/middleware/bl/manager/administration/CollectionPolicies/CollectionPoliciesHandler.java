/*
 * Converts log collection policies between the core log-collection system and the middleware form
 * models, and runs collection on demand. Listing and loading fetch core policies and turn each
 * into a detailed pojo. Saving goes the other way: it rebuilds a core policy from an edited form
 * model and submits it in an admin request. Validation problems are gathered with the inherited
 * appendError, and saveCollectionPolicy checks hasErrors only after every helper that can append
 * an error has run. The handler keeps per-instance state that shapes conversion: the user context,
 * the duplicate and initNew flags, the roles map filled during listing, and lazily cached log ids
 * used by isSelected.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.LogCollectionPolicyAdminRequest;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.ext.ExternalMediaLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.hdfs.HdfsLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.logcollection.system.admin.LogCollectionPolicyBuilder;
import com.zalmerio.logcollection.util.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.logcollection.adapters.LogSourcePolicy;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.DataEncryptionFactory;
import zalmerio.eye.util.crypto.DataEncryptionImplType;
import zalmerio.eye.util.crypto.DataEncryptionInfo;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.ArchiveFileLocationInfoDetails;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.ArchiveSectionFormDetails;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.ChecksumDetails;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicy;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.DataEncryptionAlgoType;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.FileLocationInfoDetails;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.SourceFileHandlingFields;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;

public class CollectionPoliciesHandler extends ModelHandler implements ILogsSelectedLogic{

	private static final Logger log = Logger.getLogger(CollectionPoliciesHandler.class);
	/**
	 * Read once at class load, defaulting to false. When on, save ignores the assigned instance
	 * sent by the form, and detailed conversion fills the list of selectable instances.
	 */
	private static final boolean JOB_ALLOCATION_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.manager.multiProcessors", false);
	private static final boolean SHOW_DATA_FORWARD_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.showForwardOnly", false);
	/**
	 * Gates both directions: save writes source-file handling settings, and conversion with
	 * includeData reads them, only while this is true.
	 */
	private static final boolean SHOW_SOURCE_FILE_HANDLING = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.handleSourceFiles", false);

	/**
	 * Appended to the policy name when convertModel runs in duplicate mode. It is read from
	 * configuration each time a handler is created.
	 */
	private String duplicatePostfix = Configuration.getInstance().getPropertiesManager().getProperty("duplicate.entity.postfix", "-duplicated");
	/**
	 * Stored as the core job priority: save writes the high value when the form marks the policy
	 * high priority and the normal value otherwise.
	 */
	private static final int HIGH_PRIORITY_VAL = 3;
	private static final int NORMAL_PRIORIY_VAL = 2;

	/**
	 * Null when the handler is built with null UserData. It drives the permission roles in
	 * convertModel, the metadata removal and admin request in save, and the log browser lookups.
	 */
	private UserContext userContext;
	/**
	 * Both flags change how convertModel fills id, name and default, and both skip loading apptags
	 * and log ids, so a form built from an existing policy is not tied to it.
	 */
	private boolean duplicate = false, initNew = false;
	
	/**
	 * Maps policy id to roles. getCollectionPolicies rebuilds it on every call, and it stays null
	 * when the caller has no user context.
	 */
	protected Map<String, PermissionRole[]> roles;

	public CollectionPoliciesHandler(UserData userData) {
		// A null context here turns off role filling in convertModel even when a listing call
		// passes a user with a context.
		userContext = userData == null ? null : userData.getUserContext();
	}

	public List<Object> getCollectionPolicies(UserData userData, boolean detailed) {
		// Roles are reset on every listing. The map is created only when the caller's UserData has
		// a context, and a null userData raises a NullPointerException on the next line.
		roles = null;
		
		if(userData.getUserContext() != null) {
			roles = new HashMap<>();
		}
		
		List<Object> collections = new ArrayList<Object>();
		LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
		// Policies come filtered by the caller's context. The returned list keeps the manager's
		// order and holds one pojo per policy.
		List<LogCollectionPolicy> policies = manager.getLogCollectionPolicies(userData.getUserContext());

		for (LogCollectionPolicy logPolicy : policies) {
			// includeData and selectMode are false, so each entry carries summary fields and
			// apptag names but none of the form-only data such as encryption, checksum or log ids.
			CollectionPolicy cl = convertModel(logPolicy, detailed, false, false);
			collections.add(cl);
		}
		return collections;
	}

	/**
	 * Load a collection policy entity by id, if collection policy entity could
	 * not be loaded raises an exception.
	 * @throws MiddlewareException 
	 **/
	public CollectionPolicyDetailed loadCollectionPolicyById(String id) throws MiddlewareException {
		LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
		CollectionPolicyDetailed result = null;

		LogCollectionPolicy corePolicy = manager.getLogCollectionPolicy(id);
		
		if (corePolicy != null) {
			// All three flags are on, so apptags come back as ids rather than names, for use in a
			// selection form. The cast holds because convertModel always creates a
			// CollectionPolicyDetailed.
			result = (CollectionPolicyDetailed) convertModel(corePolicy, true, true, true);
			return result;
		} else {
			throw new MiddlewareException("Could not load collection policy (id: " + id + "): collection policy not found");
		}
	}

	/**
	 * Run collection by logs and folders ids
	 **/
	public void runCollection(String[] ids,UserContext userContext) throws Exception{
		
		// A null or empty selection is rejected before any collection starts.
		if(ids==null || ids.length==0){
			throw new MiddlewareException("Can not run collection. Logs or Folders must be selected");			
		}
		
		new FoldersAndLogsHelper();
		
		for(String id:ids){
			// Middleware ids carry their entity type. An id typed "Module" is collected as a
			// folder, with all its logs under the given user context, and any other id is
			// collected as a single log by its core id. An exception from one id propagates and
			// stops the remaining ids.
			boolean isFolder = FoldersAndLogsHelper.getTypeByMiddlewareId(id).equals("Module");
			String coreId = FoldersAndLogsHelper.getCoreId(id);
			
			if(isFolder){
				LogDataStoreHelper.collectFolderLogs(coreId,userContext);
			}
			else{
				LogDataStoreHelper.collectLog(coreId);
			}	
		}
	}

	/**
	 * Save collection policy details (including logs selection and details
	 * of collected data forwarding and archiving)
	 * @throws MiddlewareException 
	 **/
	public String saveCollectionPolicy(CollectionPolicyCachedModel model) throws MiddlewareException {
		CollectionPolicyDetailed collectionPolicyDetailed=model.getCollectionPolicyDetailed();
		
		String id = collectionPolicyDetailed.getId();
		
		// A missing or empty id marks a new policy, and a fresh id is generated from the name.
		if (id == null || id.isEmpty()) {
			id = ZalmerioUtil.generateID(collectionPolicyDetailed.getName());
		}

		LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance()
				.getSystemMgr();
		LogCollectionPolicy result = sysMgr.getLogCollectionPolicy(id);

		LogCollectionPolicy origLogCollectionPolicy = null;
		
		if (result != null) {
			// The existing core policy is modified in place below, so a clone taken now keeps the
			// old state. The admin request uses it for comparison, and its storage policy decides
			// whether maintenance runs.
			origLogCollectionPolicy = (LogCollectionPolicy)result.clone();
		}else{
			result = new LogCollectionPolicy();
		}
		
		result.setId(id);
		result.setName(collectionPolicyDetailed.getName());
		result.setDescription(collectionPolicyDetailed.getDescription());
		
		List<String> apptagsIds = collectionPolicyDetailed.getApptagsIds();

		// refreshing apptags per collection policy
		SiteManagment.getInstance().getMetaDataMgr().removeXplgObjectMetaData("LogCollectionPolicy", id, userContext, true);

		// Removal above runs even when the list is empty, which clears every apptag. Re-adding
		// each selected id afterwards leaves the stored set equal to the form's list.
		if(apptagsIds!=null && apptagsIds.size()>0){
			for(String apptagId:apptagsIds){
				SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData("LogCollectionPolicy", id, apptagId, true, true);
			}
		}

		result.setDataForwardersWrappers(new ForwardersHandler().getForwardersAsMap(model.getForwards()));
		result.setForwardDataOnly(collectionPolicyDetailed.isDataForwarderOnly());

		// A null result means a rename handling was chosen without a prefix or suffix. An error
		// has then been appended, and the policy keeps whatever configuration it already had.
		if(SHOW_SOURCE_FILE_HANDLING) {
			SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = getSourceFilesHandlingConfiguration(collectionPolicyDetailed.getSourceFileHandlingFields());
			if(sourceFilesHandlingConfiguration!=null) {
				result.setSourceFilesHandlingConfiguration(sourceFilesHandlingConfiguration);
			}
		}

		// A new writer is built on every save. Its id and name are copied from the previous
		// default writer further down, so the core sees a replacement rather than an extra writer.
		FilePacketWriter filePacketWriter = new FilePacketWriter();

		ArchiveFileLocationInfoDetails archiveDetails = collectionPolicyDetailed.getArchiveDetails();

		if(archiveDetails!=null){
			// Precondition: archive details must carry checksum details. The value "None" or a
			// null algorithm leaves the writer without a checksum and sets no checksum location.
			ChecksumDetails checksumDetails = archiveDetails.getChecksumDetails();
			String checksumAlgo = checksumDetails.getSelectedChecksumAlgorithm();

			if(checksumAlgo!=null && !checksumAlgo.equals("None")){
				filePacketWriter.setCheckSumAlgorithm(checksumAlgo);

				FileLocationInfo checksumFileLocationInfo = getChecksumFileLocationInfo(checksumDetails);

				if(checksumFileLocationInfo!=null){
					result.setDefaultChecksumLocationInfo(checksumFileLocationInfo);
				}
			}
		}


		FileLocationInfoDetails storageDetails = collectionPolicyDetailed.getStorageDetails();

		// When the policy already has a default location, that same object is updated and reused;
		// otherwise a new one is created. The helper also records storage path errors.
		FileLocationInfo targetLocationInfo = getCoreStorageFileLocationInfo(result.getDefaultFileLocationInfo(), storageDetails);




		filePacketWriter.setLocationInfo(targetLocationInfo);

		if(targetLocationInfo instanceof FileLocationInfo){
			ZalmerioCollectionAdminHelper.updateFilePacketWriterFromLocationInfo(filePacketWriter, targetLocationInfo);
		}

		// setting the same packet writer id as before.
		FilePacketWriter orgFpw = (FilePacketWriter)result.getDefaultPacketWriter();

		// Set only when both the old and the new path are non-null and they differ. For example,
		// "/data/a" to "/data/b" sets it, while a brand-new policy always leaves it false.
		boolean storageLocationHasChanged = false;
		if(orgFpw!=null){
			filePacketWriter.setId(orgFpw.getId());
			filePacketWriter.setName(orgFpw.getName());
			FileLocationInfo orgFli = orgFpw.getFileLocationInfo();
			if(orgFli!=null){
				String orgPath = orgFli.getPath();
				String newPath = targetLocationInfo.getPath();
				if(orgPath!=null && newPath!=null){
					if(!orgPath.equals(newPath)){
						storageLocationHasChanged = true;
					}
				}
			}

		}else{
			// New policies get a fixed writer id and name, which later saves then carry forward
			// through the branch above.
			filePacketWriter.setId("systemPacketWriter");
			filePacketWriter.setName("Default file writer");
		}

		result.addWriter(filePacketWriter);

		// take the defaults
		result.setSourcePolicy(new LogSourcePolicy());

		boolean hasAssignedNode = false;
		// This applies only when job allocation is off. The current-master sentinel clears the
		// node. Any other name is set only if configuration allows it as master or processor; a
		// name that is not allowed is ignored without an error and leaves the previous node in
		// place.
		if (!JOB_ALLOCATION_ENABLED) {
			String assignedNode = collectionPolicyDetailed.getAssignedInstance();
			if (assignedNode != null) {
				if (assignedNode.equals("xplgCurrentMaster")) {
					result.setAssignedNode(null);
				} else {
					if (Configuration.getInstance().isAllowedMasterOrProcessor(assignedNode, true)) {		
						result.setAssignedNode(assignedNode);
						hasAssignedNode = true;
					}
				}
			}
		}
		
		result.setJobPriority(collectionPolicyDetailed.isHighPriority() ? HIGH_PRIORITY_VAL : NORMAL_PRIORIY_VAL);
		
		try {
			// A null scheduler component fails at the interval check and is reported through the
			// catch below as a MiddlewareException.
			SchedulerComponent schedulerComponent = collectionPolicyDetailed.getCollectionScheduler();

			// The NEVER interval removes the policy's schedule.
			if (schedulerComponent.getInterval().equals(SchedulerInterval.NEVER)) {
				// remove the job                 
				result.setSchedOp(null);
			} else {

				String outJobName = "";				
				// build xpologscheduler opration
				XpoScheduledOperation xpoScheduledOperation = new SchedulerHelper().getCoreScheduler(schedulerComponent, null, "defaultCollection_", outJobName);
			
				if (xpoScheduledOperation != null) {
					// adding the job to collection policy                    
					LogCollectionPolicyJob job = new LogCollectionPolicyJob();
					// Activation and the job details link the scheduled job back to this policy id
					// so that the scheduler can run its collection.
					xpoScheduledOperation.setActive();
	
					if (xpoScheduledOperation.getDetails() != null) {
						XpoJobDetails det = xpoScheduledOperation.getDetails();
						det.setXpoJob(job);
						det.setType("collection");
						job.setLogCollectionPolicyId(id);
					}
					
					// A policy pinned to a specific node marks its operation as multi-processor.
					if(hasAssignedNode) {
						xpoScheduledOperation.setMultiProcessor(true);
					}
					// For a multi operation, only the first child is kept and activated, and any
					// further children are dropped. An empty child list keeps the multi operation
					// itself.
					if(xpoScheduledOperation instanceof MultiScheduledOperation) {
						MultiScheduledOperation multiScheduledOperation = ((MultiScheduledOperation)xpoScheduledOperation);
						List childOps = multiScheduledOperation.getSchedOps();
						if(childOps != null && childOps.size() > 0) {
							xpoScheduledOperation = (XpoScheduledOperation)childOps.get(0);
							xpoScheduledOperation.setActive();
						}
					}
					result.setSchedOp(xpoScheduledOperation);
				} else {
					// remove jobs                    
					result.setSchedOp(null);
				}
			}
		} catch (Exception e) {
			// Any failure while building the schedule aborts the save before anything is submitted
			// to the core.
			log.error("failed to build zalmerio scheduler operation for collection policy (collection policy id: " + id + ")", e);
			throw new MiddlewareException("failed to build zalmerio scheduler operation for collection policy (collection policy id: " + id + ")", e);
		}

		// Create location infos 		
		FileLocationInfo archiveLocationInfo = getCoreFileLocationInfo(archiveDetails);
		if(archiveLocationInfo!=null){
			// Archive files get a zip name pattern in place of the helper's default log pattern.
			archiveLocationInfo.setFileNamePattern("[FILE_NAME].zip");
		}

		boolean needToRunMaintenance = false;

		StoragePolicy orgStoragePolicy = null;
		if(origLogCollectionPolicy!=null){
			orgStoragePolicy = origLogCollectionPolicy.getStoragePolicy();
		}


		// Null when the retention fails the core check. In that case no storage policy is set, and
		// the appended error stops the save at the hasErrors check.
		StoragePolicy storagePolicy    = getStoragePolicy(archiveDetails);


		if(storagePolicy!=null){

			// The delete age is overridden from the storage details, while the archive age stays
			// as the archive form gave it. For example, archive older-than 7 and storage
			// older-than 30 give archive age 7 and delete age 30.
			storagePolicy.setDeleteFilesAge(storageDetails.getOlderThenVal());
			storagePolicy.setDeleteFilesTimeUnitType(storageDetails.getOlderThenTypeValue(storageDetails.getOlderThenType()));

			result.setStoragePolicy(storagePolicy);

			// Location infos are rebuilt from scratch. The write location is always the archive
			// location. With an archive age above 0, a read location is cloned from storage, plus
			// a delete location cloned from the archive if the delete age is also above 0. With no
			// archive age, a positive delete age gets a delete location cloned from storage.
			if(targetLocationInfo!=null){
				storagePolicy.clearLocationInfos();
				// Create write location
				archiveLocationInfo.setAction("write");
				storagePolicy.addLocationInfo(archiveLocationInfo);

				if(storagePolicy.getArchiveFilesAge()>0){                	
					// create read location
					FileLocationInfo read = (FileLocationInfo)targetLocationInfo.clone();
					read.setAction("read");						
					storagePolicy.addLocationInfo(read);

					if(storagePolicy.getDeleteFilesAge()>0){
						// create delete-location
						FileLocationInfo delete = (FileLocationInfo)archiveLocationInfo.clone();
						delete.setAction("delete");
						storagePolicy.addLocationInfo(delete);

						if(orgStoragePolicy!=null){
							long orgDeleteFilesAgeMs = orgStoragePolicy.getDeleteFilesAgeInMs();
							// Maintenance runs only when retention gets shorter: an old 30-day
							// delete age against a new 7-day one gives a larger old value in ms
							// and sets the flag, while lengthening it leaves the flag false.
							if(orgDeleteFilesAgeMs > storagePolicy.getDeleteFilesAgeInMs()){ // determine to run maintenance only if change is required
								needToRunMaintenance = true;
							}
						}
					}
				}else if(storagePolicy.getDeleteFilesAge()>0){								
					// create delete-location
					FileLocationInfo delete = (FileLocationInfo)targetLocationInfo.clone();
					delete.setAction("delete");
					storagePolicy.addLocationInfo(delete);
					if(orgStoragePolicy!=null){
						long orgDeleteFilesAgeMs = orgStoragePolicy.getDeleteFilesAgeInMs();
						if(orgDeleteFilesAgeMs > storagePolicy.getDeleteFilesAgeInMs()){ // determine run maintenance only if change is required
							needToRunMaintenance = true;
						}
					}
				}
			}								
		}

		DataEncryptionInfo dataEncryptionInfo = null;
		// The form sends a yes/no choice, not an algorithm, so the key is taken from the algorithm
		// list rather than from the form.
		boolean encryptData = collectionPolicyDetailed.getSelectedDataEncryptionAlgoType();
		if(encryptData) {
			dataEncryptionInfo = new DataEncryptionInfo();
			List<DataEncryptionAlgoType> algoList = getDataEncryptionAlgoList();
			if(algoList != null && algoList.size() > 1 && algoList.get(1) != null) {
				// the first implementation after the default ("none") entry is used
				dataEncryptionInfo.setDataEncryptionKey(algoList.get(1).getValue());
			} else {
				log.error("could not load data encryption algorithms");
			}
		}
		// A null value when encryption is off removes any encryption the policy had before.
		result.setDataEncryptionInfo(dataEncryptionInfo);


		// Every helper that appends errors has run by this point. Nothing has been submitted to
		// the core yet, and the message includes all errors collected so far.
		if (this.hasErrors()) {
			throw new MiddlewareException("Failed to save collection policy (name: " + result.getName() + "): " + this.getErrorResults());
		}

		// The set drops duplicate apptag ids before they go into the request.
		HashSet<String> applicationsIds = new HashSet<String>();

		if(apptagsIds!=null){
			applicationsIds.addAll(apptagsIds);
		}


		// creating maintenance request
		LogCollectionPolicyAdminRequest adminRequest = new LogCollectionPolicyAdminRequest();
		adminRequest.setPolicy(result);
		adminRequest.setOrigPolicy(origLogCollectionPolicy);
		// The save flag, the original policy and the storage-change flag let the core work out
		// what has to change for the stored data.
		adminRequest.setSave(true);
		adminRequest.setUserContext(userContext);
		adminRequest.setStorageLocationHasChanged(storageLocationHasChanged);

		// The helper merges the current, removed and added selections into one list. Only String
		// entries are converted to core ids, and any other entry type is skipped.
		List logsList = new FoldersAndLogsHelper().getLogsList(collectionPolicyDetailed.getLogsIds(), collectionPolicyDetailed.getRemovedLogsIds(), collectionPolicyDetailed.getAddedLogsIds(), false);

		List coreIds = new ArrayList();
		for(Object logId : logsList){
			if(logId instanceof String){
				String logStr = (String)logId;
				logStr = FoldersAndLogsHelper.getCoreId(logStr);
				coreIds.add(logStr);
			}
		}

		adminRequest.setLogIds(coreIds);
		adminRequest.setApplicationsIds(applicationsIds);
		adminRequest.setRunMaintenance(needToRunMaintenance);
		// The policy is submitted only here. The returned id is the generated one for a new
		// policy.
		sysMgr.addLogCollectionPolicy(adminRequest);

		return result.getId();
	}

	/** Convert a log collection policy (core) to middleware pojo model **/
	private CollectionPolicy convertModel(LogCollectionPolicy xplgModel, boolean detailed, boolean includeData, boolean selectMode) {

		// A detailed pojo is always built, even when detailed is false, so callers can cast the
		// result. detailed adds storage, forwarders, schedule, retention and instances;
		// includeData, which only takes effect with detailed, adds the form-only data; and
		// selectMode returns apptag ids instead of names.
		CollectionPolicyDetailed collectionPolicy = new CollectionPolicyDetailed();

		// Roles are filled only when a listing created the map and the handler itself has a
		// context. Editable policies get EDIT_VIEW, and all others get VIEW.
		if(roles != null && userContext != null) {
			if(userContext.isLogCollectionPolicyEditable(xplgModel)) {
				roles.put(xplgModel.getId(), StaticRoles.EDIT_VIEW);
			}else {
				roles.put(xplgModel.getId(), StaticRoles.VIEW);
			}
		}
		
		// With duplicate true and initNew false, the id is null, "Web" becomes "Web" plus the
		// postfix (for example "Web-duplicated"), and default is false. With initNew true, the id
		// is null, the name is empty and default is false, whatever duplicate is.
		collectionPolicy.setId(!duplicate && !initNew ? xplgModel.getId() : null);
		collectionPolicy.setName(duplicate && !initNew ? xplgModel.getName() + duplicatePostfix : initNew ? "" : xplgModel.getName());
		collectionPolicy.setDescription(xplgModel.getDescription());
		collectionPolicy.setDefault(!duplicate && !initNew && xplgModel.isDefaultPolicy());
		
		String summary = xplgModel.toSummaryString(false);
		// The summary is set only when the core returns a non-empty string.
		if(summary != null && summary.length() > 0) {
			collectionPolicy.setSummary(summary);
		}
		
		boolean containForwarders = false;
		// SET APPTAGS IDS

		if (!duplicate && !initNew) {
			MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
			String[] apptags = mngr.getMetaDataIdsByXplgObjectAndType("LogCollectionPolicy", xplgModel.getId());

			if (apptags != null && apptags.length > 0) {
				List<String> apptagsNames = new ArrayList<String>();
				for (String apptag : apptags) {
					MetaData md = mngr.getMetaData(apptag);
					if (md != null) {
						apptagsNames.add(selectMode ? md.getId() : md.getName());
					}
				}
				collectionPolicy.setApptagsIds(apptagsNames);
			}
		}

		// SET STORAGE PATH
		String storagePath = "";
		// storagePath stays empty unless the default writer is a file writer with a file location.
		// The same value later fills the form's storage details.
		if (detailed) {
			PacketWriter pw = xplgModel.getDefaultFilePacketWriter();

			if (pw != null && pw instanceof FilePacketWriter) {
				FilePacketWriter fpw = (FilePacketWriter) pw;
				LocationInfo li = fpw.getLocationInfo();

				if (li instanceof FileLocationInfo) {
					FileLocationInfo fli = (FileLocationInfo) li;
					storagePath = fli.getPath(false, false); 

					if (storagePath != null) {
						collectionPolicy.setStoragePath(storagePath);
					}
				}
			}

			// SET FORWARDERS
			LogCollectionPolicyBuilder builder = new LogCollectionPolicyBuilder();
			builder.setLogCollectionPolicy(xplgModel);

			builder.updateFromLogCollectionPolicy();
			DataForwarderWrapper[] coreForwarders = builder
					.getDataForwarderWrappersArray();


			if (coreForwarders != null) {
				containForwarders = coreForwarders.length > 0;
				List<Object> forwarders = new ArrayList<Object>();
				ForwardersHandler forwardersHandler = new ForwardersHandler();
				for (DataForwarderWrapper dataForwarderWrapper : coreForwarders) {
					Object forwarder = forwardersHandler
							.getMiddlewareModel(dataForwarderWrapper);
					forwarders.add(forwarder);

				}

				collectionPolicy.setForwarders(forwarders);
				collectionPolicy.setContainForwarders(containForwarders);

			}
			// SET SCHEDULING

			XpoScheduledOperation schedOp = xplgModel.getSchedOp();
			// The schedule is shown as display text, and only when that text is non-empty.
			if (schedOp != null) {
				String schedOpSummary = ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);

				if (schedOpSummary != null && schedOpSummary.length() > 0) {
					collectionPolicy.setScheduling(schedOpSummary);
				}

			}

			// SET RETENTION POLICY

			StoragePolicy storagePolicy = xplgModel
					.getStoragePolicy();
			// -1 for the archive values means "not archiving", which the form-details section
			// below checks to leave those fields unset. A delete age of 0 produces no retention
			// text.
			long deleteFilesAge = 0;
			long archiveFilesAge = -1;
			int deleteFilesTimeUnitType = 0;
			int archiveFilesTimeUnitType = -1;
			boolean enableArchive = false;
			boolean archiveAllData = false;

			if (storagePolicy != null) {
				deleteFilesAge = storagePolicy.getDeleteFilesAge();
				deleteFilesTimeUnitType = storagePolicy
						.getDeleteFilesTimeUnitType();

				// For example, a delete age of 30 becomes "30 " followed by the unit description
				// for the stored time unit.
				if (deleteFilesAge > 0) {
					collectionPolicy.setRetention(deleteFilesAge
							+ " "
							+ Constants.TimeUnits.getUnitDescription(deleteFilesTimeUnitType));
				}

				if (storagePolicy.isEnableArchiving()) {
					archiveFilesAge = storagePolicy.getArchiveFilesAge();
					archiveFilesTimeUnitType = storagePolicy
							.getArchiveFilesTimeUnitType();
					enableArchive = true;
					archiveAllData = storagePolicy.isArchiveAllData();

					if (archiveFilesAge > 0) {
						collectionPolicy.setArchive(archiveFilesAge
								+ " "
								+ Constants.TimeUnits.getUnitDescription(archiveFilesTimeUnitType));
					}
				}
			}

			// GET INSTANCES LIST (ONLY IF FEATURE TOGGLE IS ON)
			List<String> instancesDisplayName = new ArrayList<>();
			if (JOB_ALLOCATION_ENABLED) {
				String assignedNode = xplgModel.getAssignedNode();
				String selectedNode = null;
				// add selected node, even if it is not allowed
				if (assignedNode != null && assignedNode.trim().length() > 0) {
					selectedNode = assignedNode.trim();
					collectionPolicy.setAssignedInstance(selectedNode);
				}

				// set the allowed options
				List<String> allowedMatersAndProcessors = Configuration.getInstance().getAllowedMatersAndProcessors();
				// The options list is filled only when more than one node is allowed. The entry
				// equal to the master name is replaced by the " (Master)" label, and if the master
				// name lookup fails an error is appended and no entry is relabelled.
				if (allowedMatersAndProcessors != null && allowedMatersAndProcessors.size() > 1) {
					// i.e. here we fill the options
					String masterName = "";
					try {
						masterName = Configuration.getMasterName();
					} catch (Exception e) {
						appendError("failed to get master name");
					}
					for (int i = 0; i < allowedMatersAndProcessors.size(); i++) {
						String nodeId = allowedMatersAndProcessors.get(i);
						nodeId = masterName != null && masterName.equals(nodeId) ? " (Master)" : nodeId;
						instancesDisplayName.add(nodeId);
					}
					collectionPolicy.setInstancesList(instancesDisplayName);
				}
			}

			// Instance selection is allowed only while the toggle is on and more than one display
			// entry was produced.
			collectionPolicy.setAllowInstanceSelection(JOB_ALLOCATION_ENABLED
					&& instancesDisplayName.size() > 1);

			if(includeData){
				List<DataEncryptionAlgoType> algoList = getDataEncryptionAlgoList();
				collectionPolicy.setDataEncryptionAlgoList(algoList);
				DataEncryptionInfo dataEncryptionInfo = xplgModel.getDataEncryptionInfo();
				// Only whether encryption is on is sent back, not which algorithm, which matches
				// save picking the algorithm from the list by itself.
				boolean encrypt = dataEncryptionInfo != null;
				collectionPolicy.setSelectedDataEncryptionAlgoType(encrypt);
				collectionPolicy.setShowSourceFileHandling(SHOW_SOURCE_FILE_HANDLING);
				if(SHOW_SOURCE_FILE_HANDLING) {
					SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = xplgModel.getSourceFilesHandlingConfiguration();
					if(sourceFilesHandlingConfiguration != null) {
						SourceFileHandlingFields sourceFileHandlingFields = getSourceFileHandlingFields(sourceFilesHandlingConfiguration);
						collectionPolicy.setSourceFileHandlingFields(sourceFileHandlingFields);
					}
				}
				FileLocationInfoDetails storageDetails = new FileLocationInfoDetails();

				// SET ARCHIVING
				pw = xplgModel.getDefaultFilePacketWriter();

				storageDetails.setPath(storagePath);
				storageDetails.setOlderThenType(storageDetails.getOlderThenTypeValue(deleteFilesTimeUnitType));
				// The retention age is a long in the core and is narrowed to int for the form.
				storageDetails.setOlderThenVal((int) deleteFilesAge);

				collectionPolicy.setStorageDetails(storageDetails);

				//SET LOGS IDS (ONLY FOR DETAILS)

				if(!duplicate && !initNew) {

					Set lbmIds = null;

					try {
						lbmIds = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
					} catch (Exception e) {
						log.error("Failed to get all log browser ids", e);
					}

					List<String> logsIds = new ArrayList<String>();
					if(lbmIds != null && lbmIds.size() > 0){
						String lbmId = null;
						LogInfo logInfo = null;
						String logCollectionPolicyId = null;

						LogsManager logsMgr = LogsManager.getInstance();

						for(Iterator it = lbmIds.iterator(); it.hasNext();){
							lbmId = (String)it.next();

							if(lbmId == null || lbmId.length() == 0)
								continue;

							logInfo = logsMgr.getLogInfo(lbmId);
							logCollectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;

							if(logCollectionPolicyId != null && logCollectionPolicyId.equals(xplgModel.getId())){

								logsIds.add("Log-" + lbmId);
							}
						}
						collectionPolicy.setLogsIds(logsIds);
					}
				}
				if (xplgModel.getSchedOp() != null) {
					try {
						// A scheduler that fails to load is logged and left out, so the rest of
						// the form still loads.
						SchedulerComponent schedComp = new SchedulerHelper().getSchedulerComponent(xplgModel.getSchedOp(), xplgModel.getId(), null);
						collectionPolicy.setCollectionScheduler(schedComp);
					} catch (Exception e) {
						log.error("Failed to load collection policy scheduler (id: " + xplgModel.getId() + ")", e);
					}
				}

				collectionPolicy.setDataForwarderOnly(xplgModel.isForwardDataOnly());
				ChecksumDetails checksumDetails = new ChecksumDetails();
				FilePacketWriter fpr = null;
				String checkSumAlgo = "";
				if(xplgModel != null) {
					// This assumes the default packet writer is a file writer. A missing writer or
					// an empty algorithm shows "None", the same value save treats as having no
					// checksum.
					fpr = (FilePacketWriter)xplgModel.getDefaultPacketWriter();

					if(fpr != null) {
						checkSumAlgo = fpr.getCheckSumAlgorithm();	
					}
				}

				if(checkSumAlgo != null && !checkSumAlgo.isEmpty()) {
					checksumDetails.setSelectedChecksumAlgorithm(checkSumAlgo);
				}else {
					checksumDetails.setSelectedChecksumAlgorithm("None");
				}

				// The mapping runs in this order: a location with an account shows the account's
				// type and id, the default placeholder path shows "default", and any other path
				// shows "local" with that path. A policy with no checksum location also shows
				// "default", matching how getChecksumFileLocationInfo writes the placeholder.
				FileLocationInfo checksumFileLocationInfo = xplgModel.getDefaultChecksumLocationInfo();
				if(checksumFileLocationInfo != null) {
					String path = checksumFileLocationInfo.getPath(false, false);
					Account acc = checksumFileLocationInfo.getAccount();

					if(acc != null){						
						checksumDetails.setFileSourceType(acc.getType());
						checksumDetails.setAccountId(acc.getId());

					}else if(path.equals("[DEFAULT_COLLECTION_PATH]")){
						checksumDetails.setFileSourceType("default");

					}else{
						checksumDetails.setFileSourceType("local");
						checksumDetails.setFilePath(path);
					}


				}else{
					checksumDetails.setFileSourceType("default");
				}

				ArchiveFileLocationInfoDetails archiveDetails = new ArchiveFileLocationInfoDetails();

				LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance()
						.getSystemMgr();

				LogCollectionSecurityManager securityMgr = null;

				securityMgr = sysMgr.getSecurityManager(); //core getSecurityManager


				MailTask mailTask = null;

				String mailTo = "";

				// Recipients are read only from the first task of the security manager, and only
				// when that task is a MailTask. Its address string is split into a list by
				// AlertsHandler.
				List<XpoTask> tasks = securityMgr != null ? securityMgr.getTasks() : null;
				if(tasks != null && tasks.size() > 0) {
					XpoTask task = tasks.get(0);

					if(task instanceof MailTask) {
						mailTask = (MailTask)task;

						if(mailTask != null){
							mailTo = mailTask.getToId();

							List<String> emailsList = new AlertsHandler().convertToAddress(mailTo);

							checksumDetails.setEmail(emailsList.toArray(new String[emailsList.size()]));
						}

					}
				}

				FileLocationInfo archiveLocationInfo = null;
				 String archivePath = "";

				// Archive details are sent only when the storage policy's first "write" location
				// is a file location. The placeholder path is shown as empty, and the type is the
				// account type, "local" for a non-empty path, or empty.
				if(storagePolicy != null) {
					LocationInfo[] writeInfos = storagePolicy.getInfosByType("write");

					if(writeInfos != null && writeInfos.length > 0 && writeInfos[0] instanceof FileLocationInfo) {
						archiveLocationInfo = (FileLocationInfo)writeInfos[0];

						String locationType = "";
						String accId = "";
						if (archiveLocationInfo != null) {

							archivePath = archiveLocationInfo.getPath(false, false);

							if(archivePath == null || archivePath.equals("[DEFAULT_COLLECTION_PATH]")) {
								archivePath = "";
							}
							if(archiveLocationInfo != null) {
								Account acc = archiveLocationInfo.getAccount();
								if(acc != null) {
									locationType = acc.getType();
									accId = acc.getId();
								}else if(archivePath != null && archivePath.length() > 0) {
									locationType = "local";
								}
							}

							archiveDetails.setFileLocationType(locationType);
							archiveDetails.setAccountId(accId);
							archiveDetails.setChecksumDetails(checksumDetails);
							// The -1 values set above skip these fields when archiving is off.
							if(archiveFilesTimeUnitType != -1)
								archiveDetails.setOlderThenType(archiveDetails.getOlderThenTypeValue(archiveFilesTimeUnitType));
							if(archiveFilesAge != -1)
								archiveDetails.setOlderThenVal((int)archiveFilesAge);
							archiveDetails.setArchiveAllData(archiveAllData);
							archiveDetails.setEnableArchive(enableArchive);
							archiveDetails.setEnableArchiveMoving(storagePolicy.isEnableArchiveMoving());

							archiveDetails.setPath(archivePath);

							collectionPolicy.setArchiveDetails(archiveDetails);
						}		

					}
				}


				// Archive sections are always included with form data, independent of the policy
				// itself.
				collectionPolicy.setArchiveSections(getArchiveSections());
			}

			// This is set again for every detailed conversion, so it is false when the builder
			// returned no forwarder array.
			collectionPolicy.setContainForwarders(containForwarders);
		}

		return collectionPolicy;

	}

	private List<DataEncryptionAlgoType> getDataEncryptionAlgoList() {
		// Index 0 is always the default "none" entry, followed by one entry per factory type in
		// factory order. A null factory result leaves a list of size 1, which save reports as a
		// load failure.
		List<DataEncryptionAlgoType> algoList = new ArrayList<DataEncryptionAlgoType>();
		algoList.add(getDefaultDataEncryptionAlgoType());
		DataEncryptionImplType[] dataEncryptionImplTypes = DataEncryptionFactory.getInstance().getDataEncryptionTypes();
		if(dataEncryptionImplTypes != null) {
			for(DataEncryptionImplType type : dataEncryptionImplTypes) {
				DataEncryptionAlgoType resultType = new DataEncryptionAlgoType();
				resultType.setDisplayName(type.getDescription());
				resultType.setValue(type.getKey());
				algoList.add(resultType);
			}
		}
		return algoList;
	}

	public String getContextObjectId() {
		return contextObjectId;
	}

	@Override
	public void setContextObjectId(String contextId) {
		// The context id is the policy whose logs isSelected matches. It must be set before the
		// first isSelected call, because the cached log ids are not rebuilt when it changes.
		this.contextObjectId = contextId;
	}

	/**
	 * Null until isSelected first fills it. Unlike convertModel, it holds raw log browser ids
	 * without the "Log-" prefix.
	 */
	private Set<String> logsIds = null;
	private String contextObjectId;
	private Set lbmIds = null;


	/**
	 * Builds the cached set on first use by looking up each visible log browser's collection
	 * policy and keeping those equal to the context id, then tests the member id against it. When
	 * the id lookup fails or returns nothing, the set stays null, the call returns false, and the
	 * next call tries again, reusing any already fetched id set.
	 */
	@Override
	public boolean isSelected(ModuleMember mod) {
		if(logsIds == null){
			try {
				if(lbmIds == null) {
					lbmIds = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);	
				}
			} catch (Exception e) {
				log.error("Failed to get all log browser ids", e);
			}

			if(CollectionUtils.isNotEmpty(lbmIds) && logsIds == null){
				logsIds = new HashSet<String>();
				String lbmId = null;
				LogInfo logInfo = null;
				String logCollectionPolicyId = null;

				LogsManager logsMgr = LogsManager.getInstance();

				for(Iterator it = lbmIds.iterator(); it.hasNext();){
					lbmId = (String)it.next();

					if(lbmId == null || lbmId.length() == 0)
						continue;

					logInfo = logsMgr.getLogInfo(lbmId);
					logCollectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;

					if(logCollectionPolicyId != null && logCollectionPolicyId.equals(getContextObjectId())){

						logsIds.add(lbmId);
					}
				}
			}
		}

		if(logsIds != null){

			return logsIds.contains(mod.getId());
		}
		return false;
	}

	private FileLocationInfo getCoreStorageFileLocationInfo(FileLocationInfo defaultLocationInfo, FileLocationInfoDetails storageDetails){
		// Precondition: storageDetails must be non-null. A non-null default location is updated in
		// place rather than copied.
		FileLocationInfo result = defaultLocationInfo == null ? new FileLocationInfo() : defaultLocationInfo ;
		String path = storageDetails.getPath();
		if (path != null && !path.isEmpty()) {
			// Environment variables are expanded only for the existence check, and a relative
			// result resolves against the process working directory. The path is stored exactly as
			// entered.
			String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
			File tmpFile = new File(tmpPath).getAbsoluteFile();
			if (!tmpFile.exists()) {
				appendError("Storage path doesn't exist. Please specify an existing path");
			}
		} else {
			appendError("No storage path specified");
		}
		String fileNamePattern = "[FILE_NAME]";
		String fileNameSuffix = ".log";
		fileNamePattern+=fileNameSuffix;

		// Storage files are written uncompressed with a "[FILE_NAME].log" name pattern.
		result.setCompress(false);
		result.setPath(path);
		result.setFileNamePattern(fileNamePattern);
		return result;
	}

	public FileLocationInfo getCoreFileLocationInfo(ArchiveFileLocationInfoDetails details) {
		FileLocationInfo fileLocInfo = null;
		boolean isHdfs = false, isExternalMedia = false;

		String accountId = details.getAccountId();
		// An account id that is missing or unknown gives a null account, which produces a plain
		// file location.
		Account acc = accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null;

		// The account type picks the location class: "hdfs" gives an HDFS location, "external" an
		// external-media location, and anything else a plain file location.
		if (acc != null) {
			String type = acc.getType();
			if (type != null && type.equals("hdfs")) {
				fileLocInfo = new HdfsLocationInfo();
				isHdfs = true;
				isExternalMedia = false;
			} else if (type != null && type.equals("external")) {
				fileLocInfo = new ExternalMediaLocationInfo();
				isHdfs = false;
				isExternalMedia = true;
			}
		}

		if (fileLocInfo == null) {
			fileLocInfo = new FileLocationInfo();
		}

		fileLocInfo.setAccount(acc);

		if (isHdfs && acc == null) {
			appendError("No HDFS account selected");
		} else if (isExternalMedia && acc == null) {
			appendError("No external media account selected");
		}

		String path = details.getPath();
		// An empty path is always an error, even with archiving disabled, so a save must always
		// supply an archive path.
		if (path == null || path.length() == 0) {
			appendError("No path specified");
		} else {
			String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
			File tmpFile = new File(tmpPath).getAbsoluteFile();
			// For external accounts the existence check uses the media's own file, after
			// connecting and adding a trailing slash. A missing entry is created, and an
			// IOException is only logged, so the check below then decides.
			if(isExternalMedia && acc instanceof ExternalAccount) {
				ExternalAccount externalAcc =  ((ExternalAccount)acc);
				AbstractExternalMedia externalMedia = ExternalMediasManager.getInstance().createExternalMedia(externalAcc.getExternalAccountType());
				if(externalMedia != null) {
					externalMedia.connect(externalAcc);
					if(!tmpPath.endsWith("/")) {
						tmpPath+="/";
					}
					tmpFile = externalMedia.createFile(tmpPath);
					if(!tmpFile.exists()) {
						try {
							tmpFile.createNewFile();
						} catch (IOException e) {
							log.error("Failed to create external media directory " + tmpFile, e);
						}
					}
				}
			}
			// A path that does not exist counts as an error only when archiving is enabled.
			if (!tmpFile.exists()) {
				boolean enableArchiving = details.isEnableArchive(); 
				if (enableArchiving) {
					appendError("path doesn't exist. Please specify an existing path");	
				}
			}
		}

		String fileNamePattern = "[FILE_NAME]";
		String fileNameSuffix = ".log";
		fileNamePattern += fileNameSuffix;

		// The log name pattern set here is replaced by the zip pattern when save builds the
		// archive location.
		fileLocInfo.setCompress(false);
		fileLocInfo.setPath(path);
		fileLocInfo.setFileNamePattern(fileNamePattern);

		return fileLocInfo;
	}


	public StoragePolicy getStoragePolicy(ArchiveFileLocationInfoDetails details){

		boolean enableArchiving = details.isEnableArchive();
		boolean archiveAllData = details.isArchiveAllData();
		// Archive and delete ages both start from the same older-than value and unit. Save then
		// overrides the delete age from the storage details.
		Integer archiveFilesAge = details.getOlderThenVal();
		Integer archiveAgeTimeUnitType = details.getOlderThenTypeValue(details.getOlderThenType());
		Integer deleteFilesAge = details.getOlderThenVal();
		Integer deleteAgeTimeUnitType = details.getOlderThenTypeValue(details.getOlderThenType());

		StoragePolicy policy = new StoragePolicy();
		policy.setEnableArchiving(enableArchiving);
		policy.setEnableArchiveMoving(details.isEnableArchiveMoving());
		policy.setArchiveAllData(archiveAllData);

		policy.setArchiveFilesAge(archiveFilesAge);
		policy.setArchiveFilesTimeUnitType(archiveAgeTimeUnitType);
		policy.setDeleteFilesAge(deleteFilesAge);
		policy.setDeleteFilesTimeUnitType(deleteAgeTimeUnitType);


		// When the core retention check rejects the values, the license-limitation error is
		// appended and null is returned, so no storage policy is applied.
		if(!policy.updateValidRetantion()){
			appendError("Invalid time period to delete files according to license limitation");
			return null;
		}

		return policy;

	}

	public FileLocationInfo getChecksumFileLocationInfo(ChecksumDetails checksumDetails) {

		String checksumAlgorithm = checksumDetails.getSelectedChecksumAlgorithm();

		// Null is returned for "None" or a null algorithm, and save then sets no checksum
		// location.
		if (checksumAlgorithm != null && !checksumAlgorithm.equals("None")) {
			FileLocationInfo fileLocInfo = null;
			boolean isSsh = false;

			String accountId = checksumDetails.getAccountId();
			Account acc = accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null;

			// Only an account of type "ssh" gives an SSH location; any other account or none gives
			// a plain file location.
			if (acc != null) {
				String type = acc.getType();
				if (type != null && type.equals("ssh")) {
					isSsh = true;
				}
			}

			if (isSsh) {
				fileLocInfo = new SSHLocationInfo();
			} else {
				fileLocInfo = new FileLocationInfo();
			}

			fileLocInfo.setAccount(acc);

			if (isSsh && acc == null) {
				appendError("No SSH account selected");
			}

			String type = checksumDetails.getFileSourceType();
			String path = checksumDetails.getFilePath();

			// The "default" source type ignores any typed path and stores the placeholder, which
			// convertModel maps back to "default".
			if (type != null && type.equals("default")) {
				path = "[DEFAULT_COLLECTION_PATH]";
			}

			// The error is appended but the location is still returned, and save stops at its
			// hasErrors check.
			if (path == null || path.isEmpty()) {
				appendError("Checksum path must be specified");
			}

			fileLocInfo.setPath(path);

			return fileLocInfo;
		}

		return null;
	}

	private SourceFileHandlingFields getSourceFileHandlingFields(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration){
		SourceFileHandlingFields result = new SourceFileHandlingFields();

		if(sourceFilesHandlingConfiguration != null){
			// The core age is a long and is narrowed to int. A -1 time unit falls back to 5, so
			// the check further down always passes and the description comes from the stored or
			// fallback unit.
			int sourceFileHandlingAge = (int)sourceFilesHandlingConfiguration.getHandleSourceFilesAge();
			int sourceFileHandlingTimeUnit = sourceFilesHandlingConfiguration.getHandleSourceFilesTimeUnitType() == -1 ? 5 : sourceFilesHandlingConfiguration.getHandleSourceFilesTimeUnitType();
			String sourceFileHandlingTimeUnitStr = Constants.TimeUnits.getUnitDescription(5);
			String moveDirectory = sourceFilesHandlingConfiguration.getMoveDirectory();
			String renamePrefix = sourceFilesHandlingConfiguration.getRenamedFilesPrefix();

			// A -1 age shows as 30. For example, age -1 with unit -1 gives age 30 and the
			// description of unit 5.
			if(sourceFileHandlingAge==-1){
				sourceFileHandlingAge = 30;
			}

			if(sourceFileHandlingTimeUnit != -1){
				sourceFileHandlingTimeUnitStr = Constants.TimeUnits.getUnitDescription(sourceFileHandlingTimeUnit);
			}
			result.setSourceFileHandlingType(SourceFilesHandlingConfiguration.getSourceFilesHandlingTypeDescription(sourceFilesHandlingConfiguration.getSourceFilesHandlingType()));
			result.setSourceFileHandlingAge(sourceFileHandlingAge);
			result.setSourceFileHandlingTimeUnit(sourceFileHandlingTimeUnitStr);
			// The suffix is always copied, while the prefix and move directory are set only when
			// non-empty.
			result.setRenameFileSuffix(sourceFilesHandlingConfiguration.getRenamedFilesSuffix());
			if(renamePrefix != null && renamePrefix.length() > 0){
				result.setRenameFilePrefix(renamePrefix);
			}
			if(moveDirectory != null && moveDirectory.length() > 0){
				result.setMoveDirectory(moveDirectory);
			}
		}

		return result;
	}

	private SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration(SourceFileHandlingFields sourceFileHandlingFields){
		String sourceFilesHandlingTypeStr = sourceFileHandlingFields.getSourceFileHandlingType();
		String sourceFileHandlingAgeTimeUnitTypeStr = sourceFileHandlingFields.getSourceFileHandlingTimeUnit();
		String renamedFilePrefix = sourceFileHandlingFields.getRenameFilePrefix();
		String renamedFileSuffix = sourceFileHandlingFields.getRenameFileSuffix();
		String moveDirectory = sourceFileHandlingFields.getMoveDirectory();
		// Precondition: the age must be non-null, since intValue is called on it. The type
		// description is converted back to its core value.
		int sourceFilesHandlingType = SourceFilesHandlingConfiguration.getSourceFileHandlingTypeValue(sourceFilesHandlingTypeStr);

		boolean invalid = false;
		long sourceFilesHandlingAge = sourceFileHandlingFields.getSourceFileHandlingAge().intValue();

		// type 2: rename handling, needs a prefix or a suffix
		if(sourceFilesHandlingType == 2){
			if((renamedFilePrefix == null || renamedFilePrefix.length() == 0) && (renamedFileSuffix == null || renamedFileSuffix.length() == 0)){
				appendError("No renamed files prefix of suffix supplied");
				invalid = true;
			}
		}

		// An invalid rename setup returns null, so save keeps the policy's previous configuration
		// and fails at its hasErrors check.
		if(invalid)
			return null;

		SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = new SourceFilesHandlingConfiguration();
		sourceFilesHandlingConfiguration.setSourceFilesHandlingType(sourceFilesHandlingType);
		sourceFilesHandlingConfiguration.setHandleSourceFilesAge(sourceFilesHandlingAge);
		// The time unit description is converted back to the core unit value, the reverse of
		// getSourceFileHandlingFields.
		sourceFilesHandlingConfiguration.setHandleSourceFilesTimeUnitType(BEUtil.convertTimeUnitToCoreValue(sourceFileHandlingAgeTimeUnitTypeStr));
		sourceFilesHandlingConfiguration.setRenamedFilesPrefix(renamedFilePrefix);
		sourceFilesHandlingConfiguration.setRenamedFilesSuffix(renamedFileSuffix);
		sourceFilesHandlingConfiguration.setMoveDirectory(moveDirectory);

		return sourceFilesHandlingConfiguration;
	}

	private DataEncryptionAlgoType getDefaultDataEncryptionAlgoType() {
		DataEncryptionAlgoType result = new DataEncryptionAlgoType();
		result.setDisplayName("None (Default)");
		// The value "none" marks the entry that save skips by reading index 1.
		result.setValue("none");
		return result;
	}

	public List<ArchiveSectionFormDetails> getArchiveSections() {
		List<ArchiveSectionFormDetails> result = new ArrayList<>();

		// A single entry keyed "external" is returned, matching the account type that
		// getCoreFileLocationInfo maps to an external-media location. Its url opens the account
		// form for that source.
		ArchiveSectionFormDetails s3Section = new ArchiveSectionFormDetails();
		s3Section.setKey("external");
		s3Section.setDisplayName("AWS S3 Bucket");
		s3Section.setUrl("rest/accounts/form?sourceType=s3_select");
		result.add(s3Section);

		return result;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	/**
	 * Takes effect only for conversions done after it is set, such as loadCollectionPolicyById.
	 */
	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
	
	public boolean isInitNew() {
		return initNew;
	}

	/**
	 * When set, conversion yields an empty form with no id or name, which takes priority over
	 * duplicate.
	 */
	public void setInitNew(boolean initNew) {
		this.initNew = initNew;
	}

	/**
	 * Null until a listing runs with a user context. After that it holds only the policies
	 * converted in that last listing.
	 */
	public Map<String, PermissionRole[]> getRoles() {
		return roles;
	}
}
