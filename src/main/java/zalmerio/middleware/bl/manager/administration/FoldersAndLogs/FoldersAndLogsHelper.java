/*
 * Builds UI tree models of the site's folders (core modules) and logs, and carries out folder and
 * log administration: saving and deleting folders, importing and exporting logs, permissions, and
 * per-log column, indexing and priority-color settings. Identifiers reach the UI with a "Module-"
 * or "Log-" prefix. getCoreId strips the prefix before any core lookup, and
 * convertFromModuleMemeberToPojo adds it back when appendType is set. A tree build runs from
 * getModuleTree into the recursive loadModuleTree, which turns each member into a FoldersAndLogs
 * pojo inside a TreeNodeDataModel and records every node in modelNodesMap. The flags, filters and
 * caches set on an instance shape every later build on that instance, so set them before calling
 * buildModel or getModuleTree.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import jakarta.ws.rs.NotSupportedException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelperQuery;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.masks.PriorityMask;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.ModelPermissions;
import zalmerio.middleware.bl.commons.NewEntityResponse;
import zalmerio.middleware.bl.commons.PermissionsHelper;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogColumnInfo;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogCustomization;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogExportOption;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;

/**
 * convertFromModuleMemeberToDataModel calls methods on userContext, so setUserData must run before
 * any tree build. deleteFolder and saveFolder take their own UserContext parameter, which hides
 * this field inside those methods.
 */
public class FoldersAndLogsHelper extends ModelHandler {

	/**
	 * Dictionary key for the size label of a log whose stored data is being re-verified;
	 * setDetailed uses it only when a localizationService is present.
	 */
	private static final String UPDATING_TRANSLATION_KEY = "manager.folders.and.logs.size.status";
	
	protected Logger log = Logger
	.getLogger(FoldersAndLogsHelper.class);

	/**
	 * Set by setUserData. It decides member visibility and edit rights, filters the members listed
	 * for each module, and is passed on to import, dashboard and reindex calls.
	 */
	protected UserContext userContext = null;

	/**
	 * When non-null, getModuleById reads modules from the remote map for this node, and
	 * getModuleMemberById throws NotSupportedException instead of doing a lookup.
	 */
	protected String xplgNodeId;
	private boolean excludeLog;
	/**
	 * Filled on the first remote getModuleById call and reused afterwards. setXplgNodeId does not
	 * clear it, so changing the node id later still returns the earlier node's modules.
	 */
	private HashMap remoteModules;
	/**
	 * When true, loadModuleTree returns null for every Log member, so the tree keeps only folders.
	 */
	boolean getOnlyFolders = false;

	/**
	 * When true, each pojo id becomes type + "-" + core id; for example, module "abc" becomes
	 * "Module-abc". getCoreId reverses this.
	 */
	protected boolean appendType = true;

	/**
	 * Makes convertFromModuleMemeberToPojo call setDetailed, which adds size, last-collected time,
	 * collection policy, log type and tags.
	 */
	private boolean detailed;

	/**
	 * Makes each pojo carry the core permissions plus the parent-default permissions.
	 */
	private boolean getPermissions;

	/**
	 * A log passes when its log type occurs anywhere in this string, because the check uses
	 * indexOf. A filter "LISTENER_LOG_TYPE" therefore accepts that type and any type that is a
	 * substring of it. Folders are not tested, but they are dropped when no child passes.
	 */
	protected String logTypeFilter;
	/**
	 * Applied only after the type filter. It is matched against the listener account type of
	 * listener logs; while it is set, logs of any other type are rejected.
	 */
	protected String logSubTypeFilter;
	/**
	 * Caches accept/reject results by listener account id, so each account is looked up once per
	 * instance. It is created lazily.
	 */
	protected Map<String, Boolean> logAccountsFilteredMap = null;

	protected MetaDataManager metaMgr = null;
	/**
	 * Checked before metaMgr for a tag name; a hit skips the metaMgr lookup.
	 */
	protected HashMap<String,String> metaIdsToNames = new HashMap<String,String>();

	/**
	 * Maps core ids to the nodes built for them. Entries from every getModuleTree call on this
	 * instance accumulate, and the requested module id is stored even when its node is null.
	 */
	protected HashMap<String, TreeNodeDataModel> modelNodesMap;
	/**
	 * When false and the loaded node is "Module-rootModule", getModuleTree returns the root's
	 * children as top-level nodes instead of the root itself.
	 */
	protected boolean showRoot = false;
	
	/**
	 * Pattern comes from the htmlInputDateFormat property, read once in the constructor, with a
	 * fallback of "MM/dd/yyyy HH:mm:ss". It formats last-collected times.
	 */
	private DateFormat dateFormat;
	
	/**
	 * Optional. Without it, the re-verifying size label is the literal "Updating".
	 */
	protected LocalizationService localizationService;
	
	/**
	 * When set, it decides the initial selected flag of every pojo; loadModuleTree then propagates
	 * the selection up to folders.
	 */
	private ILogsSelectedLogic selectionLogic;
	/**
	 * Color given to any priority that has no entry in the log's priority color map; the
	 * configured value falls back to "000000".
	 */
	private String defaultPriorityColor = Configuration.getInstance().getPropertiesManager().getProperty("ui.admin.folderAndLogs.log.priority.colors.default","000000"); 
	
	public FoldersAndLogsHelper(){
		this.modelNodesMap = new HashMap<String, TreeNodeDataModel>();
		// The format is read once here, so a property change takes effect only for helpers created
		// after it.
		String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		dateFormat = new SimpleDateFormat(format);
	}
	
	/**
	 * Expects a core id: no prefix is stripped. The module is removed together with its parent,
	 * because removeModule takes both.
	 */
	public void deleteFolder(String folderId,
                             UserContext userContext) throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
				
		zalmerio.eye.Module curmod = null;

		// A null id and an id that matches no module fail with the same message.
		if (folderId == null) {
			throw new Exception(
					"No log id was given, please refresh and try again");
		}

		// An empty id skips the lookup, so curmod stays null and the "no id" exception below is
		// thrown.
		if (folderId.length() != 0 ) {
			curmod = mgmt.getModuleFromId(folderId);
		}
		String name = "";
		if (curmod != null) {
			name = curmod.getName();

			// The two top folders can never be removed.
			if (!folderId.equals("rootModule") &&
					!folderId.equals("rootModule_STORAGE")) {
				try {
					zalmerio.eye.Module parent = mgmt
							.getParentModule(curmod.getId());
					admin.removeModule(curmod, parent, userContext);
				} catch (Exception e) {
					// The failure is logged here and rethrown wrapped, so callers get the folder
					// name and id in the message.
					log.error("Failed to remove folder " + name + " with id "
							+ folderId, e);
					throw new Exception(
					"Failed to remove folder " + name + " with id "
					+ folderId, e);
				}

			} else {
				throw new Exception("It is not allowed to remove a top folder");
			}
		} else {
			throw new Exception(
					"No log id was given, please refresh and try again");
		}

	}

	/**
	 * Creates a folder when folderId is null or empty, and otherwise renames and re-permissions
	 * the existing folder. The parent is parentId when given; otherwise it is the current parent
	 * of folder's own id, or rootModule for a brand-new folder. Returns the saved id with the
	 * "Module-" prefix.
	 */
	public NewEntityResponse saveFolder(String parentId, String folderId , FoldersAndLogs folder,
			UserContext userContext) throws Exception {

		SiteManagment siteMgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		zalmerio.eye.Module parentMod = null;
		
		if(parentId == null){
			if(folder.getId() != null && !folder.getId().isEmpty()){
				parentMod = siteMgmt.getParentModule(getCoreId(folder.getId()));
			}else{
				parentMod = siteMgmt.getModuleFromId("rootModule");
			}
		}else{
			parentMod = siteMgmt.getModuleFromId(getCoreId(parentId));
		}

		String newId = null;
		if (parentMod != null) {
			if(folder != null && folder.getName() != null && folder.getName().length() > 0){

				// The duplicate-name check runs only when creating. It matches a member with this
				// name whose type is "Module" or null, so a log with the same name does not block
				// the new folder.
				ModuleMember mm = parentMod.getMemberByName(folder.getName());

				if (mm != null
						&& (mm.getType() == null || mm.getType()
								.equals("Module")) 
								&& folderId == null) {
					log.error("The specified folder name ["
							+ folder.getName()
							+ "] already exists. Please specify a different name");
					throw new MiddlewareException("The specified folder name ["
							+ folder.getName()
							+ "] already exists. Please specify a different name");

				}
				zalmerio.eye.Module newModule = new zalmerio.eye.Module();
				// The stored module is looked up by core id and cloned, the clone is edited, and
				// it is then handed to addModule under parentMod.
				if(folderId != null && folderId.length() > 0){ //update existing folder
					newModule = siteMgmt.getModuleFromId(getCoreId(folderId));
					if(newModule != null){
						newModule = (zalmerio.eye.Module) newModule.clone();
						if(newModule != null){
							newModule.setName(folder.getName());
							newModule.setDescription(folder.getDescription());
							PermissionsHelper.updateCorePermissions(folder.getPermissions(), newModule);
							admin.addModule(newModule, parentMod, userContext);
							newId = newModule.getId();
						}
					}
				}else{
					// New module: its id is available through getId after addModule.
					newModule.setName(folder.getName());
					newModule.setDescription(folder.getDescription());
					PermissionsHelper.updateCorePermissions(folder.getPermissions(), newModule);
					admin.addModule(newModule, parentMod, userContext);
					newId = newModule.getId();
				}
			// newId stays null when the folder to update was not found, or when its clone came
			// back null.
			if(newId == null){
				throw new MiddlewareException("Faild to save new folder [name: "+(folder != null? folder.getName():"")+"]");
			}
			return new NewEntityResponse("Module-"+newId);
		}
	}
	// A missing or empty folder name also falls through to this exception, because both name
	// checks sit inside the parentMod branch.
	throw new MiddlewareException("Parent module could not be found for id: "+parentId);
}

	public void setUserData(UserContext userContext) {
		this.userContext = userContext;
	}


	public TreeDataModel buildModel() throws Exception {
		
		return getModuleTree("rootModule");
		
	}

	/**
	 * Accepts a prefixed or core id. A MiddlewareException propagates; any other failure is logged
	 * and yields an empty TreeDataModel. The "Module-rootModule" test matches only when appendType
	 * is true; otherwise the root stays a single node even with showRoot false.
	 */
	public TreeDataModel getModuleTree(String moduleId) throws Exception {
		
		zalmerio.eye.Module module = null;
		try {
			moduleId = getCoreId(moduleId);
			module = getModuleById(moduleId);

		} catch (MiddlewareException me){
			throw me;
		} catch (Exception e) {
			log.error("Could not load root module from file", e);
		}
		TreeNodeDataModel foldersAndLogs = null;
		List<TreeNodeDataModel> rootsChilds = null;
		try {
			// A new checkedMembers map per build is shared through the whole recursion and passed
			// to each getModuleMembers call.
			foldersAndLogs = loadModuleTree(module, null,new HashMap());
			if(!showRoot && foldersAndLogs != null && ((FoldersAndLogs)foldersAndLogs.getData()).getId().equals("Module-rootModule")){		//if showRoot equals false, then proceed to its children
				rootsChilds = foldersAndLogs.getNodes();
				
			}
			modelNodesMap.put(moduleId,foldersAndLogs);
		} catch (MiddlewareException me){
			throw me;
		} catch (Exception e) {
			log.error("Failed to load folder tree of Module [id: "+moduleId+"] RemoteId [id: "+xplgNodeId+"]", e);
		}
				
		TreeDataModel result = new TreeDataModel();
		if(rootsChilds  != null){
			result.setNodes(rootsChilds);
		}else if(foldersAndLogs != null){
			result.addNode(foldersAndLogs);
		}
		
		return result;
	}

	/**
	 * Returns null for a null member, a log dropped by getOnlyFolders, or a log rejected by the
	 * type filters. Folders recurse into their visible members. allChildNodesCount counts a log as
	 * 1 and a folder as 1 plus its children's counts: a folder holding two logs and a subfolder
	 * with one log gets 1+1+2+1 = 5.
	 */
	private TreeNodeDataModel loadModuleTree(ModuleMember node, FoldersAndLogs parent, HashMap checkedMembers) throws Exception {
		TreeNodeDataModel folder = null;
		if (node == null) {
			return null;
		}
		if(getOnlyFolders && node.getType().equals("Log")){
			return null;
		}
		
		if(!isAcceptedByFilter(node)){
			return null;
		}

		if (node.getType().equals("Module")) {
			
			zalmerio.eye.Module mod = getModule(node);
			if(mod == null){
				log.error("inconsistency between view and data - module doesn't exsist (id: "+node.getId()+")");
				return null;
			}
			// Members are listed for userContext, so members the user cannot see never enter the
			// tree.
			List children = mod.getModuleMembers(userContext, checkedMembers);

			folder = convertFromModuleMemeberToDataModel(mod, parent);			
			
			if (children != null && children.size() > 0) {

				// This placeholder is replaced by the recursive result on each iteration.
				TreeNodeDataModel folderOrLogChild = new TreeNodeDataModel();
				int count = 0;
				for (int i = 0; i < children.size(); i++) {
					ModuleMember childObj = (ModuleMember) children.get(i);
					folderOrLogChild = loadModuleTree(childObj, (FoldersAndLogs) folder.getData(), checkedMembers);
					// A child whose id equals this folder's id is skipped, so a module listed
					// among its own members is not nested inside itself.
					if(folderOrLogChild != null && folderOrLogChild.getData() != null
							&& !((FoldersAndLogs)folderOrLogChild.getData()).getId().equals(((FoldersAndLogs)folder.getData()).getId())){
						count += folderOrLogChild.getAllChildNodesCount();
						modelNodesMap.put(childObj.getId(),folderOrLogChild);
						folder.addNode(folderOrLogChild);
					}
				}
				// All children were filtered out, so the folder is shown as a leaf.
				if(folder.getNodes() == null || folder.getNodes().size() == 0){
					folder.updateNodeAsLeaf();
					folder.setNodesCount(0);
				}else{
					/*
					 * Select parent node if all children selected.
					 * Half select if at least one is selected or half selected.
					 */
				
					FoldersAndLogs data = null;
					// Runs only when selectionLogic has not already selected the folder. Children
					// [selected, selected] select the folder; [selected, unselected] or any
					// semi-selected child make it semi-selected; otherwise it stays unselected.
					if(!((FoldersAndLogs)folder.getData()).isSelected()){
						boolean selected = true;
						boolean semiSelected = false;
						for(TreeNodeDataModel child: folder.getNodes()){
							data = (FoldersAndLogs) child.getData();
							selected &= data.isSelected();
							semiSelected |= (data.isSemiSelected() || data.isSelected());
						}
						if(selected){
							((FoldersAndLogs)folder.getData()).setSelected(true);
						}else if(semiSelected){
							((FoldersAndLogs)folder.getData()).setSemiSelected(true);
						}
					}
				}
				// Adds the folder itself to its children's total.
				count+=1;
				folder.setAllChildNodesCount(count);

			} else {// empty folder case
				folder.updateNodeAsLeaf();
				folder.setNodesCount(0);

			}
			if(hasLogFilter() 
					&& folder.getNodesCount() <= 0){	//with a log filter, folders stay in the tree only if a child passed the filter
				return null;
			}
			// Keyed by core module id; child nodes are also stored by the caller under the child
			// id.
			modelNodesMap.put(mod.getId(),folder);
		} else {
			folder = convertFromModuleMemeberToDataModel(node, parent);
			// A log always counts as one node.
			folder.setAllChildNodesCount(1);
			modelNodesMap.put(node.getId(),folder);
		}

		return folder;
	}


	/**
	 * Falls back to rootModule when parentId is null or matches no module. After the log is
	 * registered, its data generation starts under the field userContext, so setUserData should
	 * run first. Returns true whenever no exception is thrown.
	 */
	public boolean processImportedLog(LogBrowsingManager lbm,
                                      String parentId) throws Exception {
		SiteManagment mngmt = SiteManagment.getInstance();

		zalmerio.eye.Module parentModule = null;
		parentId = getCoreId(parentId);
		if (parentId == null || (parentModule = mngmt
				.getModuleFromId(parentId)) == null) {
			parentModule = mngmt.getModuleFromId("rootModule");
		}

		SiteAdministrator admin = SiteManagment.getAdminInstance();

		admin.addLogBrowser(lbm, parentModule);
		// The manager is re-read by id after registration; if that lookup finds nothing, getId on
		// the next line throws.
		lbm = mngmt.getLogBrowserManager(lbm.getId());
		String lbmId = lbm.getId();

		if (lbmId != null && lbmId.length() > 0) {
			String[] lbmIds = new String[1];
			lbmIds[0] = lbmId;
			admin.generateLogData(lbmIds, userContext);

		}
		return true;
	}
	
	/**
	 * Collects the selected logs and folders, and for each folder all its descendants, into maps
	 * keyed by core id. The maps and the nearest common parent of the selection go to
	 * ExportModuleFlow. Returns "temp/" plus the archive file name.
	 */
	public String exportZalmeRio(ModelMultiSelection modelMultiSelection, UserContext userContext) throws MiddlewareException, IOException {
		
		ExportModuleFlow exportModuleFlow = new ExportModuleFlow();
	    
		SiteManagment.getInstance();
		HashMap<String, String> logMap = new HashMap<String, String>();
		HashMap<String, String> folMap = new HashMap<String, String>();
		
		if (modelMultiSelection != null && modelMultiSelection.getIds() != null) {
			
			SiteManagment mgmt = SiteManagment.getInstance();
			String[] modelsIds = modelMultiSelection.getIds();
			
			for(String modelId:modelsIds){
				// An id with neither prefix yields type "" and is skipped.
				String type = getTypeByMiddlewareId(modelId);
				String id = getCoreId(modelId);

				if(type.equals("Log")){
					logMap.put(id, id);
				}else if(type.equals("Module")){
					 zalmerio.eye.Module m = mgmt.getModuleFromId(id);
					 if(m != null){
						 folMap.put(id, id);
						 // getAllChildren entries carry a type prefix; only the prefix length is
						 // stripped.
						 HashSet<String> set = m.getAllChildren(userContext, false, true, new HashMap());
						 Iterator iterator = set.iterator();
						
						 while(iterator.hasNext()){
							String id2 = (String)iterator.next();
							String tmpId;
							if(id2.startsWith("Module")){
								// ("Module"+1) is "Module1", seven characters, the length of
								// "Module-". "Module-abc" becomes "abc". Likewise ("Log"+1) strips
								// the four characters of "Log-".
								tmpId = id2.substring(("Module"+1).length());
								folMap.put(tmpId, tmpId);
							}else{
								tmpId = id2.substring(("Log"+1).length());
								logMap.put(tmpId, tmpId);
							}
						
						 }
					 }
						 
				}
			}
							
			// Becomes the export root and is itself added to the folder map, so the archive
			// includes the folder that holds the whole selection.
			zalmerio.eye.Module rootModule = getCommonParentModule(modelsIds);
			if(rootModule != null){
				folMap.put(rootModule.getId(),rootModule.getId());	
			}
			exportModuleFlow.setLogModulesMap(logMap, folMap);			
			exportModuleFlow.setModule(rootModule);		
		
			exportModuleFlow.setAddTempPrefix(true);
			try {
				
				File f = exportModuleFlow.execute();				
				if (f != null) {
					return "temp/" + f.getName();
				}
				else {
					// Thrown inside the try, so the catch below logs it and rewraps it together
					// with every other failure.
					throw new MiddlewareException("Could not create export file");
				}

			} catch (Exception e) {
				String err = ZalmerioUtil.getErrorMessage(e);
				log.error("The following error occurred while archiving: "
						+ err, e);
				throw new MiddlewareException(err,e);
			}
			
		}
		else
			throw new MiddlewareException("Can not export: no folders or logs were chosen");
	}

	/**
	 * A null or unknown option, or an unknown log id, fails before any file is written. RAW also
	 * makes the manager add the original record data to the output.
	 */
	public String exportDownload(LogExportOption logExportOption, String logId) throws Exception {
	
		ExportFlow flow = new ExportFlow();
		
		logId = getCoreId(logId);
		Transformer transformer = getTransformer(logExportOption);
		if(transformer == null){
			throw new MiddlewareException("Unsupported log export option: "+logExportOption);
		}
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		if(lbm == null){
			throw new MiddlewareException("log id does not exist: "+logId);
		}
		lbm.setAddOrigDataToResult(logExportOption.equals(LogExportOption.RAW));
		flow.setLogBrowsingManager(lbm);
		flow.setTransformer(transformer);
		
		try {
			
			File f = flow.execute();
			if (f != null) {
				return "temp/" + f.getName();
			}
			else {
				throw new MiddlewareException("Could not create export file");
			}

		} catch (Exception e) {
			String err = ZalmerioUtil.getErrorMessage(e);
			log.error("The following error occurred while archiving: "
					+ err, e);
			throw new MiddlewareException(err,e);
		}
		
	}
	/**
	 * Any type other than "log" (case-insensitive) is treated as a folder. Folders are found
	 * through getModuleById, which supports remote nodes; logs go through getModuleMemberById,
	 * which throws on a remote node. An empty id returns only the parent name that a new folder
	 * would get.
	 */
	public ModelPermissions getLogPermissionsById(String logId, String type) throws Exception {
		logId = getCoreId(logId);
		ModelPermissions result = new ModelPermissions();
		if(logId != null && !logId.isEmpty()){
			boolean isFolder = !type.toLowerCase().equals("Log".toLowerCase());
			ModuleMember mod = isFolder?getModuleById(logId):getModuleMemberById(logId);
			if(mod == null){
				log.error("Log not found for (id: "+logId+")");
				throw new MiddlewareException("Log not found for (id: "+logId+")");
			}
			PermissionsHelper.convertCorePermissions(result, mod);
			// The parent is always looked up in the local site, even when xplgNodeId is set.
			zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule(logId);
			if(parentModule != null) result.setParentName(parentModule.getName());
		}else{ //in case of adding new folder
			zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule("rootModule");
			result.setParentName(parentModule.getName());
		}
		return result;
	}

	/**
	 * Returns the editable form of an existing folder, or a default one for a new folder. Top
	 * folders, missing ids and ids of non-folders are rejected with a MiddlewareException.
	 * parentId is passed on as given, with a prefix if it has one; null means rootModule.
	 */
	public FoldersAndLogs getFolderById(String folderId, String parentId) throws Exception {
		folderId = getCoreId(folderId);
		
		if(folderId != null && !folderId.isEmpty()){
			if (folderId.equals("rootModule") ||
					folderId.equals("rootModule_STORAGE")) {
				throw new MiddlewareException("It is not allowed to edit a top folder");
			}
			zalmerio.eye.Module mod = getModuleById(folderId);
			if(mod == null){
				log.error("folder not found for (id: "+folderId+")");
				throw new MiddlewareException("folder not found for (id: "+folderId+")");
			}
			if(!mod.getType().equals("Module")){
				log.error("[GET: form/folderId= "+folderId+"]: given folder_id is id of a log and not a folder");
				throw new MiddlewareException("[GET: form/folderId= "+folderId+"]: given folder_id is id of a log and not a folder");
			}
			FoldersAndLogs folder = this.convertFromModuleMemeberToPojo(mod, null);
			if(folder == null){
				log.error("[GET: form/folderId= "+folderId+"]: could not convert model");
				throw new MiddlewareException("[GET: form/folderId= "+folderId+"]: could not convert model");
			}
			return folder;
		}else{ //return default configuration in case of adding new folder
			FoldersAndLogs newFolder = new FoldersAndLogs();
			PermissionsHelper.updatePermissionsParentDefault(newFolder.getPermissions(),"Module", parentId==null?"rootModule":parentId);
			return newFolder;
		}
		
	}

	/**
	 * A null list gives an empty list. Null or empty entries become null, because getCoreId maps
	 * them that way.
	 */
	public static List<String> getCoreIds(List<String> logsIds) {
		ArrayList<String> result = new ArrayList<String>();
		if(logsIds != null){
			for(String logId : logsIds){
				result.add(getCoreId(logId));
			}
		}
		return result;
	}

	/**
	 * Strips at most one leading prefix: "Log-12" becomes "12", "Module-rootModule" becomes
	 * "rootModule", "abc" is returned unchanged, and null or "" becomes null.
	 */
	public static String getCoreId(String id) {
		String folderPrefix = "Module-";
		String logPrefix = "Log-";
		if(id == null || id.isEmpty()){
			return null;
		}
		if(id.startsWith(folderPrefix)){
			id = id.substring(folderPrefix.length());
		}else if(id.startsWith(logPrefix)){ 
			id = id.substring(logPrefix.length());
		}
		return id;
	}
	/**
	 * Returns "Module" or "Log" from the prefix, "" for an unprefixed id such as "abc", and null
	 * for null or "". The stripped id is not returned.
	 */
	public static String getTypeByMiddlewareId(String id) {
		String folderPrefix = "Module-";
		String logPrefix = "Log-";
		String type = "";
		if(id == null || id.isEmpty()){
			return null;
		}
		if(id.startsWith(folderPrefix)){
			id = id.substring(folderPrefix.length());
			type = "Module";
		}else if(id.startsWith(logPrefix)){
			id = id.substring(logPrefix.length());
			type = "Log";
		}
		return type;
	}
	public ModuleMember getModuleMemberById(String id) throws IOException {
		if(xplgNodeId == null){
			return SiteManagment.getInstance().getModuleMember(id);
		}else{
			throw new NotSupportedException("Can't get log by id in remote");
		}
	}
	/**
	 * Local lookups go straight to SiteManagment. A remote lookup reads the cached remoteModules
	 * map by core id and returns null for an unknown id.
	 */
	public zalmerio.eye.Module getModuleById(String id) throws Exception {
		if(xplgNodeId == null){
			return SiteManagment.getInstance().getModuleFromId(id);
		}else{
			if(remoteModules == null){
				remoteModules = SiteManagment.getInstance().getRemoteModulesFromNodeId(xplgNodeId);
			}
			return (zalmerio.eye.Module) remoteModules.get(id);
		}
		
	}
	/**
	 * Applies the given permissions to a copy of the folder or log and hands that copy to
	 * updateZalmerioNode. The type test is the same as in getLogPermissionsById. Returns the core
	 * id.
	 */
	public Object updateLogPermissions(String logId,
			ModelPermissions logModel,String type) throws Exception {
		if(logModel == null){
			throw new MiddlewareException("could not update log model's permissions (model is null)");
		}
		
		SiteManagment mngmt = SiteManagment.getInstance();
		boolean isFolder = !type.toLowerCase().equals("Log".toLowerCase());
		logId = getCoreId(logId);
		// The node is cloned, changed and then passed to updateZalmerioNode. A log or folder that is
		// not found makes clone throw.
		ZalmerioNode node = isFolder?mngmt.getModuleFromId(logId):mngmt.getModuleMember(logId);
		ZalmerioNode cloned = (ZalmerioNode) node.clone();
		
		PermissionsHelper.updateCorePermissions(logModel, cloned);
		
		SiteManagment.getAdminInstance().updateZalmerioNode(cloned);

		return logId;
	}

	/**
	 * Maps the four supported options to TransformationFactory type codes. Any other option, or
	 * null, gives null, which exportDownload turns into an error.
	 */
	private Transformer getTransformer(LogExportOption logExportOption) {
		if(logExportOption == null){
			return null;
		}
		if(logExportOption.equals(LogExportOption.XML)){
			return TransformationFactory.getTransformaerByType(1);
		}else if(logExportOption.equals(LogExportOption.CSV)){
			return TransformationFactory.getTransformaerByType(2);	
		}else if(logExportOption.equals(LogExportOption.TAB)){
			return TransformationFactory.getTransformaerByType(4);			
		}else if(logExportOption.equals(LogExportOption.RAW)){
			return TransformationFactory.getTransformaerByType(7);
		}
		return null;
	}

	/**
	 * Expects a core id. colorPriority takes one of three values (true, false or null) from
	 * checkLogSupportPriority. priorityToColor is null when the log has no color map. indexingCols
	 * lists the mask columns flagged for indexing. virtualCols lists, in physical column order,
	 * each value from getIndexFromCustomizedCol that is not -1.
	 */
	public LogCustomization loadLogCustomization(String logId) throws Exception {
		if(logId == null || logId.isEmpty()){
			throw new MiddlewareException("Can not load log customization info: log id can not be empty");
		}
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		if(lbm == null){
			throw new MiddlewareException("log id can not be found: "+logId);
		}
		LogCustomization result = new LogCustomization();
		CustomizationManager cuman = lbm.getCustomizationManager();
		RecordMask mask = lbm.getRecordMask();
		result.setColorPriority(checkLogSupportPriority(mask,cuman.isUsePriorityBgColor()));
		result.setPriorityToColor(cuman.getPriorityColorMap() == null || cuman.getPriorityColorMap().size() <= 0 ? null : loadPriorities(cuman.getPriorityColorMap(), mask));

		result.setRunAnalytics(lbm.isUseInDashboard());
		// Only a log that already uses indexing gets its indexing availability evaluated.
		// Otherwise both indexing flags keep the values they had when LogCustomization was
		// created.
		if(lbm.isUseIndexing()){
			setUseIndexingCols(lbm,result);
		}

		List<String> indexingCols = new ArrayList<String>();
		List<String> orderingCols = new ArrayList<String>();
		for (int i = 0; i < mask.getCulomnsNumber(); i++){
			int ci =  cuman.getIndexFromCustomizedCol(i);
			boolean selected = ci != -1;
			boolean isIndexing = mask.getMaskColumn(i).isUseIndex(); 			
			if(isIndexing){
				indexingCols.add(String.valueOf(i));
			}
			if(selected){
				orderingCols.add(String.valueOf(ci));
			}
		}

		result.setIndexingCols(indexingCols);
		result.setVirtualCols(orderingCols);
		return result;
	}

	/**
	 * Returns true when priority background color is on, false when the mask has a PriorityMask
	 * column but the color is off, and null when the mask has no priority column.
	 */
	private Boolean checkLogSupportPriority(RecordMask mask, boolean usePriorityBgColor) {
		if(usePriorityBgColor){
			return true;
		}
		int cnum = mask.getCulomnsNumber();
		boolean hasPriorityColumn = false; 
		for(int i = 0; i < cnum; i++)
		{
			if( mask.getMaskColumn(i) instanceof PriorityMask) // find priority mask
			{
				hasPriorityColumn = true;
			}
		}
		if(hasPriorityColumn && !usePriorityBgColor){
			return false;
		}else if(!hasPriorityColumn){
			return null;
		}
		return null;
	}

	/**
	 * Builds one entry per priority of the log's PriorityMask; if the mask has more than one, the
	 * last one wins. A priority with no mapped color gets defaultPriorityColor. The same
	 * suggestedColorsList instance is shared by every entry and grows as new colors appear: with
	 * suggested "A^B" and priorities colored "C" and unmapped, every entry ends up with [A, B, C,
	 * 000000].
	 */
	private List<LogColumnInfo> loadPriorities(HashMap<String,String> priorityColorMap, RecordMask mask) {

		String suggestedColors = Configuration.getInstance().getPropertiesManager().getProperty("ui.admin.folderAndLogs.log.priority.colors");		
		String suggestedColorsSplitter = Configuration.getInstance().getPropertiesManager().getProperty("ui.admin.folderAndLogs.log.priority.colors.separator","^");
		List<String> suggestedColorsList = new ArrayList<String>();
		// The separator is escaped with a backslash so that a regex character such as the default
		// "^" is split on literally.
		suggestedColorsList.addAll(Arrays.asList(suggestedColors.split("\\"+suggestedColorsSplitter)));
		List<LogColumnInfo> result = new ArrayList<LogColumnInfo>();
		
		String[] priorities = null;
		int cnum = mask.getCulomnsNumber();
		int pindex = -1;
		for(int i = 0; i < cnum; i++)
		{
			if( mask.getMaskColumn(i) instanceof PriorityMask) // find priority mask
			{
				pindex = i;
				priorities = ((PriorityMask)mask.getMaskColumn(i)).getPriorities();
			}
		}
		if(priorities != null ){

			for(String priority : priorities){
				LogColumnInfo info = new LogColumnInfo();
				String name = priority;
				String color = priorityColorMap.get(priority);	
				
				if(color == null){
					color = defaultPriorityColor;
				}
				info.setId(color);
				info.setName(name);
				info.setColor(color);
				
				if(!suggestedColorsList.contains(color)){
					suggestedColorsList.add(color);	
				}
				info.setSuggestedColors(suggestedColorsList);
				result.add(info);
			}
		}
		
		return result;
	}

	/**
	 * Writes the UI settings back in this order: indexing switch, column order, priority colors,
	 * dashboard flag, index flags on the mask. It then re-registers the log under its current
	 * folder and reindexes when LogAdminHelper says so. Expects a core id.
	 */
	public void saveLogCustomization(LogCustomization logCustomization,
			String logId) throws Exception {
		if(logId == null || logId.isEmpty()){
			throw new MiddlewareException("Can not load log customization info: log id can not be empty");
		}
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		if(lbm == null){
			throw new MiddlewareException("log id can not be found: "+logId);
		}
		CustomizationManager cuman = lbm.getCustomizationManager();
		RecordMask mask = lbm.getRecordMask();
		
		lbm.setUseIndexing(logCustomization.isUseIndexingCols());
		// By this point setUseIndexing has already been applied to lbm, even when this exception
		// is thrown.
		if(logCustomization.getVirtualCols() == null || logCustomization.getVirtualCols().size() == 0){
			throw new MiddlewareException("At least one column must be seleted");
		}
		
		List<Integer> physical = new ArrayList<Integer>();
		for (int i = 0; i < mask.getCulomnsNumber(); i++){
			physical.add(i);
		}
		
		// virtualCols holds physical column numbers in display order. indexs[i] becomes the
		// position of column i in that list, or -1 when it is hidden: with 4 columns and virtual
		// ["2","0"], cols is [0,1,2,3] and indexs is [1,-1,0,-1]. A non-numeric entry makes
		// parseInt throw.
		List<String> virtual = logCustomization.getVirtualCols();
		int[] cols = new int[physical.size()];
		int[] indexs = new int[physical.size()];
		boolean atLeatOne = false;
		if(virtual != null && virtual.size() > 0){
			for(int i = 0; i < indexs.length; i++){
				cols[i] = i;
				indexs[i] = -1;
				for(int j = 0; j < virtual.size(); j++){ 
					if(Integer.parseInt(virtual.get(j)) == i ){
						indexs[i] = j;
						break;
					}	
				}	
				atLeatOne = true;
			}
		}
			cuman.setCustomizationColumns(cols, indexs);
			// Runs after setCustomizationColumns, so the mapping is rebuilt from the new column
			// order.
			lbm.updateMappingFromCustomization();

			String[] priorities = null;
			int cnum = mask.getCulomnsNumber();
			int pindex = -1;
			for(int i = 0; i < cnum; i++)
			{
				if( mask.getMaskColumn(i) instanceof PriorityMask) // find priority mask
				{
					pindex = i;
					priorities = ((PriorityMask)mask.getMaskColumn(i)).getPriorities();
				}
			}
			if(priorities != null ){
				
				// A null color choice counts as off, and a priority without a chosen color is
				// stored as "".
				boolean usePriorityColors = logCustomization.isColorPriority() == null ? false : logCustomization.isColorPriority();
				HashMap pToColor = new HashMap();
				String color = "";
				for(int i = 0; i < priorities.length; i++){
					color = logCustomization.getColorByPriority(priorities[i]);
					if(color == null){
						color = "";
					}
					pToColor.put(priorities[i], color);
				}
				cuman.setUsePriorityBgColor(usePriorityColors);
				cuman.setPriorityColorMap(pToColor);
				cuman.setPriorityIndex(pindex);
			}

			boolean useInDashboard = logCustomization.isRunAnalytics();
			// Compared before the new value is set. Only a real change triggers the dashboard
			// cache update and the updateLogUseInDashboard call.
			boolean useInDashboardChanged = useInDashboard != lbm.isUseInDashboard();
			lbm.setUseInDashboard(useInDashboard);
			//update dashboard cache if changed
			if(useInDashboardChanged) {
				HashSet<String> logIds = new HashSet<String>();
				logIds.add(lbm.getId());
				
				DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
				query.setLogsIds(logIds);
				DashboardDataManager.getInstance().updateCache(query);

				DashboardAdminHelper.updateLogUseInDashboard(null, null, lbm.getId(), useInDashboard, userContext,true);
			}	
			
			// This call also writes the new index flags into the mask, so it has to run before the
			// manager is passed to addLogBrowser below.
			boolean indexedColumnsChanged = checkIndexColumnsChanged(mask,logCustomization);
			
			LogAdminHelperQuery reindexQuery = new LogAdminHelperQuery();
			reindexQuery.setLbm(lbm);
			reindexQuery.setHandleIgnoreUnparsedRecords(true);
			reindexQuery.setHandleHeader(true);
			reindexQuery.setHandleIndexedColumnsChanged(true);
			reindexQuery.setIndexedColumnsChanged(indexedColumnsChanged);
			
			// The manager is re-added under its current parent folder, so saving the settings does
			// not move the log.
			zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());
			
			SiteManagment.getAdminInstance().addLogBrowser(lbm, parent, userContext);
					
			if (LogAdminHelper.shouldReindex(reindexQuery)) {
				LogAdminHelper.reindexLog(userContext, lbm.getId());
			}
			
	}

	/**
	 * Returns whether any column's index flag differs from the selection, and sets every flag to
	 * the selection. The loop keeps going after the first difference so all flags are written. Old
	 * flags [true, false] with selection ["1"] give true, and the flags become [false, true].
	 */
	private boolean checkIndexColumnsChanged(RecordMask recordMask,
			LogCustomization logCustomization) {
		boolean result = false;
		List<String> selectedIndexCols = logCustomization.getIndexingCols();
		// The old flag is compared before the new value is written.
		for (int i = 0; i < recordMask.getCulomnsNumber(); i++){
			boolean useIndex = selectedIndexCols.contains(String.valueOf(i));
			if(!result){
				result = recordMask.getMaskColumn(i).isUseIndex() != useIndex;
			}
			recordMask.getMaskColumn(i).setUseIndex(useIndex);
		}
		return result;
	}

	/**
	 * Decides whether indexing can be offered for the log's data source. For a multi-source log it
	 * looks at the online source when that one is in use and at the store source otherwise. A
	 * merged-logs source turns indexing off, each indexable kind turns it on together with
	 * useIndexingCols, and any other source leaves both flags as they were.
	 */
	private void setUseIndexingCols(LogBrowsingManager lbm,
			LogCustomization logCustomization) {
		LinearDataSource linearDS = lbm.getLinearDataBuilder().getLinearDataSource();
		if (linearDS instanceof MultiLogDataSource) {
			MultiLogDataSource multiLDS = (MultiLogDataSource)linearDS;
				LinearDataSource lds = (multiLDS.isUseOnlineDataSource() ? multiLDS
					.getOnlineDataSource() : multiLDS.getStoreDataSource());
				if (lds != null) {
					linearDS = lds;
				}
		}

		boolean mergeDs = false;
		boolean indexable = false;
		
		if (linearDS instanceof MultiFilesDataSource) {
			indexable = true;
		}
			else if (linearDS instanceof XMLElementDataSource) {
			indexable = true;
		}
			else if (linearDS instanceof WinEventDataSource) {
			indexable = true;
		}
			else if (lbm.getType().equals("ONLINE_DB_LOG_TYPE")) {
			indexable = true;
		}
			else if (linearDS instanceof RemoteLogDataSource) {
			indexable = true;
		}
			else if (linearDS instanceof StoreDataSource) {
			indexable = true;
		}
			else if (linearDS instanceof ListenerDataSource) {				
			indexable = true;
		}
			else if (linearDS instanceof MultiLogBrowsingDataSource) {
			mergeDs = true;
		}
			
		if (mergeDs) {
			logCustomization.setIndexingAvailable(false);
		}
		else if (indexable) {						
			logCustomization.setIndexingAvailable(true);
			logCustomization.setUseIndexingCols(true);
		}
		
	}

	/**
	 * Returns the member itself when it is a folder, its parent folder when it is a log, and null
	 * when no member has that id. Callers pass core ids, because only the first lookup strips a
	 * prefix.
	 */
	private zalmerio.eye.Module getModuleOrParent(SiteManagment mgmt, String memberId)
	throws IOException {
		zalmerio.eye.Module mod;
		ModuleMember member = mgmt.getModuleMember(getCoreId(memberId));
		if(member != null){
			if(member.getType().equals("Module")){
				mod = mgmt.getModuleFromId(memberId);
				return mod;
			}else{
				mod = mgmt.getParentModule(memberId);
				return mod;
			}
		}
		return null;
	}

	/**
	 * This method receives a list of ids of selected modules (folders and logs).
	 * And it tries to find a common parent
	 * @param moduleIds list of selected modules including folders
	 */
	private zalmerio.eye.Module getCommonParentModule(String[] moduleIds) throws IOException {
		if(moduleIds == null){
			return null;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		List<String> pathToRoot = new ArrayList<String>();
		zalmerio.eye.Module result = null;
		zalmerio.eye.Module mod;
		int commonIndex = 0;
		int steps = -1;

		if(moduleIds.length == 1){
			return getModuleOrParent(mgmt, getCoreId(moduleIds[0]));
		}

		// pathToRoot runs from the first item's folder up to rootModule, so index 0 is the deepest
		// folder and the last index is the root.
		mod = getModuleOrParent(mgmt, getCoreId(moduleIds[0]));

		while(mod != null && !mod.getId().equals("rootModule")){
			if(mod != null){
				pathToRoot .add(mod.getId()); 
				mod = SiteManagment.getInstance().getParentModule(mod.getId());
			}

		}

		if(mod == null){
			mod = mgmt.getModuleFromId("rootModule");
		}

		pathToRoot .add(mod.getId());

		// Each further item walks upward until it hits a folder on pathToRoot (steps is its index
		// there) or reaches the root. The largest index found wins, and a larger index is nearer
		// the root. Example: the first item is in A, under B, under root, so the path is [A, B,
		// rootModule]. An item in C under B matches B at index 1, and an item in A matches at 0,
		// so the result is B. An id that cannot be resolved leaves commonIndex unchanged.
		for(int i = 1; i < moduleIds.length; i++){

			String parentId = moduleIds[i];
			zalmerio.eye.Module parentMod = getModuleOrParent(mgmt, getCoreId(parentId));

			while((steps == -1) && !parentId.equals("rootModule")){

				String currId = getCoreId(parentId);

				if(parentMod == null){
					break;
				}
				parentId = parentMod.getId();
				steps = pathToRoot.indexOf(parentId);

				parentMod = SiteManagment.getInstance().getParentModule(currId);
			}

			if(parentId.equals("rootModule")){	//the only option matching all of selected items is root, so return it when reached for moduleIds[i]
				result = mgmt.getModuleFromId("rootModule");
				break;
			}else{
				if(commonIndex < steps){	//otherwise, try to find an parent having max distance to root for all moduleIds[i]
					commonIndex = steps;
				}	
			}
			steps = -1;			

		}
		if(result == null && pathToRoot.size() > 0){
			String modId = pathToRoot.get(commonIndex);
			result = mgmt.getModuleFromId(modId);
		}
		return result;
	}


	/**
	 * Returns null unless the member's type is "Module". A member that is not already a Module
	 * object is re-read by id, which honours xplgNodeId.
	 */
	public zalmerio.eye.Module getModule(ModuleMember member) throws Exception {
		if (member != null && member.getType() != null
				&& member.getType().equals("Module")) {

			zalmerio.eye.Module mod  = null;
			if(member instanceof zalmerio.eye.Module){
				mod = (zalmerio.eye.Module)member;
			}else{
				mod = getModuleById(member.getId());
			}
			return mod;
		}
		return null;
	}
	
	/**
	 * Makes the UI pojo for a core member: an id prefixed when appendType is set, the name, the
	 * description, the type ("Folder" or "Log"), the source type for logs, and the prefixed parent
	 * id. Permissions, details and selection are added only when their flag or selectionLogic is
	 * set. A missing parent leaves parentFolder unset and uses the unprefixed "rootModule" as the
	 * permission parent.
	 */
	private FoldersAndLogs convertFromModuleMemeberToPojo(ModuleMember mod, FoldersAndLogs parent) throws Exception{
		FoldersAndLogs foldersAndLogs = null;
		if (mod != null) {

			String id = mod.getId();
			String type = mod.getType();
			String sourceType = null;
			if(type.equals("Log")){
                sourceType = mod.getLogType();
            }
			id = (appendType && type != null && type.length() != 0
					&& id != null && id.length() != 0 ? type + "-" + id : id);
			
			// The parent is always looked up in the local site by core id, whatever xplgNodeId
			// holds.
			zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule(getCoreId(id));
			foldersAndLogs = new FoldersAndLogs(id, mod
					.getName(), mod.getDescription(), convertFromCoreType(type));
			foldersAndLogs.setSourceType(sourceType);
			String parentId = "rootModule";
			if(parentModule != null){
				parentId = "Module-"+parentModule.getId();
				foldersAndLogs.setParentFolder(parentId);
				
			}
			if(getPermissions){
				PermissionsHelper.convertCorePermissions(foldersAndLogs.getPermissions(), mod);
				PermissionsHelper.updatePermissionsParentDefault(foldersAndLogs.getPermissions(),"Module", parentId);
			}
			if(this.detailed){
				setDetailed(mod, foldersAndLogs, parent);
			}
			if(selectionLogic != null ){
				foldersAndLogs.setSelected(selectionLogic.isSelected(mod));
			}
		}
		return foldersAndLogs;
	}
	/**
	 * "Module" maps to "Folder"; every other type maps to "Log".
	 */
	private String convertFromCoreType(String type) {
		if(type.equals("Module")){
			return "Folder";
		}else{
			return "Log";
		}
	}

	private TreeNodeDataModel convertFromModuleMemeberToDataModel(ModuleMember mod,
			FoldersAndLogs parent) throws Exception {
		TreeNodeDataModel node = new TreeNodeDataModel();
		
		FoldersAndLogs foldersAndLogs = convertFromModuleMemeberToPojo(mod, parent);
		
		// Editable members get EDIT_VIEW, members that are only visible get VIEW, and others get
		// no role. The role is keyed by the pojo id, which is prefixed when appendType is set.
		boolean visible = userContext.isModuleMemberVisible(mod);
		boolean editable = userContext.isModuleMemberEditable(mod);
		if(editable){
			node.setRoleById(foldersAndLogs.getId(), StaticRoles.EDIT_VIEW);
		}else if(visible){
			node.setRoleById(foldersAndLogs.getId(), StaticRoles.VIEW);
		}
		node.setData(foldersAndLogs);

		return node;
	}
	/**
	 * Only logs get size, last-collected time, collection policy and log type, from LogInfo;
	 * folders keep empty strings. Tags are resolved to names, with metaIdsToNames checked before
	 * metaMgr. When a parent pojo is given, its already-resolved tag names are appended, so a
	 * child also shows the tags of its folders. The contains checks keep each name once.
	 */
	private void setDetailed(ModuleMember mod, FoldersAndLogs folderOrLog, FoldersAndLogs parent) {
		
		String size = "";
		String lastCollected = "";
		List<String> apptagsDisplay = new ArrayList<String>();
		LogsManager logsMgr = LogsManager.getInstance();
		
		LogCollectionSystemManager logCollectionSystemMgr = LogCollectionManager.getInstance().getSystemMgr();
		
		boolean isModule = mod.getType().equals("Module");
		String logType = "";
		String policyName = ""; 
		long dataSize = 0L;
		long lastModified = 0;
		boolean recollecting = false;
		if(!isModule){
			LogInfo logInfo = logsMgr.getLogInfo(mod.getId());
			if(logInfo != null){
				
				logType = getLogSourceType(mod, logInfo);
				
				recollecting = logInfo.isNeedToVerifyData();
				String policyId = logInfo.getLogCollectionPolicyId();
				if(policyId != null && policyId.length() > 0){
					LogCollectionPolicy policy = logCollectionSystemMgr.getLogCollectionPolicy(policyId);
					if(policy != null){
						policyName = policy.getName();
					}
				}
				dataSize = logInfo.getSizeInStore();
				size = ZalmerioUtil.formatSize(dataSize);
				lastModified = logInfo.getStoreLastModified();
				if(lastModified > 0){
					// Set only for a positive timestamp, so a log never stored shows an empty
					// date.
					lastCollected = dateFormat.format(new Date(lastModified));
				}
			}
		}
				
		
		if(metaMgr == null){
			metaMgr = SiteManagment.getInstance().getMetaDataMgr();
		}
		
		// The last argument is true only for a member converted without a parent pojo.
		String[] apptagsIds = metaMgr.getMetaDataIdsByXplgObjectAndType(isModule?"Module":"Log", mod.getId(),parent == null);
		if(apptagsIds != null && apptagsIds.length > 0){
			
			for(int i = 0; i < apptagsIds.length; i++){
				String name = metaIdsToNames.get(apptagsIds[i]);
				if(name == null){
					MetaData meta = metaMgr.getMetaData(apptagsIds[i]);
					if(meta != null){
						name = meta.getName();
					}
				}
				if(name != null && !apptagsDisplay.contains(name)){
					apptagsDisplay.add(name);
				}
			}
		}
				
				
		if(parent != null){	//apply parent tags while rendering tree
			apptagsIds = parent.getApptags();
		}
		if(apptagsIds != null && apptagsIds.length > 0){	//remove duplications
			for(int i = 0; i < apptagsIds.length; i++){
				if(!apptagsDisplay.contains(apptagsIds[i])){
					apptagsDisplay.add(apptagsIds[i]);
				}
			}	
		}
		
		// While the log's data is being re-verified, the size column shows the localized phrase
		// when a localization service is present and the dictionary has it, and "Updating"
		// otherwise, instead of the stored size.
		if(recollecting){
			String translation = null;
			if(localizationService == null){
				size = "Updating";
			}else{
				translation = localizationService.getZalmeRioDictionary().getDictionaryPhrase(UPDATING_TRANSLATION_KEY);
			}
			folderOrLog.setSize(translation == null?"Updating":translation);
		}else{
			folderOrLog.setSize(size);
		}
		if(apptagsDisplay != null && apptagsDisplay.size() > 0){
			String[] apptagsArr = new String[apptagsDisplay.size()];
			apptagsArr = apptagsDisplay.toArray(apptagsArr);
			folderOrLog.setApptags(apptagsArr);
		}
		folderOrLog.setLastCollected(lastCollected);
		folderOrLog.setCollectionPolicy(policyName);
		folderOrLog.setLogType(logType);
	}
	
	/**
	 * Returns "ImportLog" for an imported log and "OnlineDBLog" for either online DB type.
	 * Otherwise it returns the builder type that LogBrowserBuilderFactory gives for the log type,
	 * or null when there is none.
	 */
	private String getLogSourceType(ModuleMember mod, LogInfo logInfo ){
		
		String type = mod.getLogType();
		String result = null;
		if (logInfo.isImported()) {
			result = "ImportLog";
		}
			else if (type != null
				&& (type
						.equalsIgnoreCase("ONLINE_DB_LOG_TYPE") || type
						.equalsIgnoreCase("ONLINE_DB_CACHE_LOG_TYPE"))) {
			result = "OnlineDBLog";
		}else{
			String sType = LogBrowserBuilderFactory.getBuilderTypeByLogType(type);
			if(sType != null){
				result = sType;
			}
		}
		return result;
	}
	
	protected boolean hasLogFilter(){
		return logTypeFilter != null && logTypeFilter.length() > 0;
	}
	
	/**
	 * Null members, folders, and every member when no type filter is set are accepted. A log needs
	 * its type to occur in logTypeFilter and then to pass the sub-type check.
	 */
	protected boolean isAcceptedByFilter(ModuleMember mod) {
		if(mod == null || !hasLogFilter() || !mod.getType().equals("Log")){
			return true;
		}
		String type = mod.getLogType();
		if (type != null && logTypeFilter.indexOf(type) >= 0){
			return isAcceptedBySubFilter(mod,type);
		}
		return false;
		
	}

	/**
	 * With no sub-type filter every log passes. With one, only a listener log whose account type
	 * occurs in the filter passes, and the answer is cached per account id. A listener log with no
	 * account id fails.
	 */
	protected  boolean isAcceptedBySubFilter(ModuleMember mod, String logType ){
		if(logSubTypeFilter == null || logSubTypeFilter.length() <= 0){
			return true;
		}
		if(logType.equals("LISTENER_LOG_TYPE")){
			String accountInfoId = ListenersManager.getInstance().getListenerAccountInfoId(mod.getId());
			if(accountInfoId == null || accountInfoId.length() <= 0){
				return false;
			}
			if(logAccountsFilteredMap == null){
				logAccountsFilteredMap = new HashMap<String,Boolean>();
			}
			Boolean status = logAccountsFilteredMap.get(accountInfoId);
			if(status != null){
				return status;
			}
			boolean listenerStatus = false;
			ListenerAccountInfo accountInfo = ListenersManager.getInstance().getListenerAccountInfo(accountInfoId);
			if((accountInfo != null && accountInfo.getType() != null) 
					&& logSubTypeFilter.indexOf(accountInfo.getType()) >=0 ){
				listenerStatus = true;
			}
			logAccountsFilteredMap.put(accountInfoId,new Boolean(listenerStatus));
			return listenerStatus;
		}
		return false;
	}
	
	/**
	 * The result is logs minus (removed minus added), with every list first expanded through its
	 * folders. Example: logs {L1, L2, L3}, removed {L2, L3}, added {L3} leaves removed as {L2} and
	 * the result {L1, L3}. Added ids only cancel removals: they are never put into the result
	 * themselves. The order of the result is not defined.
	 */
	public List getLogsList(List<String> logsIds, List<String> removedLogs, List<String> addedLogs, boolean includeFolders) {
		Set<String> logs 		  = getAllLogsFromList(logsIds,  includeFolders);
		Set<String> removed       = getAllLogsFromList(removedLogs, includeFolders);
		Set<String> added         = new HashSet<String>(addedLogs!=null ? getAllLogsFromList(addedLogs, includeFolders) : new ArrayList<String>());
		
		Iterator<String> it = added.iterator();
		while(it.hasNext()){
			String addedId = it.next();
			if(removed.contains(addedId)){
				removed.remove(addedId);
			}
		}
		for(String removedId : removed) {
			if(logs.contains(removedId)){
				logs.remove(removedId);
			}
		}
		return new ArrayList<String>(logs);
	}
	
	/**
	 * Ids must be prefixed: "Log-" ids are kept as given, and every other id is treated as a
	 * folder and expanded into the prefixed ids of all its descendants. Subfolder ids found during
	 * expansion are included even when includeFolders is false; that flag only adds the selected
	 * folder ids themselves. A folder that fails to load is logged and skipped.
	 */
	public Set<String> getAllLogsFromList(List<String> ids, boolean includeFolders){
		Set<String> logs = new HashSet<String>();
		Set<String> folders = new HashSet<String>();
		if(ids != null && ids.size() > 0 ) {
			for(String logId : ids){
				String type = getTypeByMiddlewareId(logId);
				if(type.equals("Log")){
					logs.add(logId);
				}else{
					folders.add(logId);
				}
			}
			for(String folderId : folders){
				try {
					zalmerio.eye.Module mod = getModuleById(getCoreId(folderId));
					loadFoldersLogs(logs, mod );
				} catch (Exception e) {
					log.error("Could not load module (id: "+folderId+")",e);
				}
			}
		}
		if(includeFolders){
			logs.addAll(folders);
		}
		return logs;
	}


	/**
	 * Walks the module depth-first, listing members for userContext, and adds the prefixed id of
	 * every subfolder and log. The Set keeps each prefixed id once. When the member list is null,
	 * the folder's own prefixed id is added instead.
	 */
	private void loadFoldersLogs(Set<String> logs, ModuleMember module) throws Exception {
		if(module == null){
			return;
		}
		
		zalmerio.eye.Module mod = getModule(module);
		if(mod == null){
			log.error("inconsistency between view and data - module doesn't exsist (id: "+module.getId()+")");
			return;
		}
		List foldersChilds = mod.getModuleMembers(userContext);
		if(foldersChilds != null){
			for (int i = 0; i < foldersChilds.size(); i++) {
				ModuleMember childObj = (ModuleMember) foldersChilds.get(i);
				if (childObj != null && childObj.getType().equals("Module") ) {
	
					if(!logs.contains(childObj.getId())){
						logs.add(getMiddlewareId(childObj));
					}
					loadFoldersLogs(logs, childObj);
					
				} else {
					if(!logs.contains(childObj.getId())){
						logs.add(getMiddlewareId(childObj));
					}
				}
			}
		}else{
			if(!logs.contains(mod.getId())){
				logs.add(getMiddlewareId(mod));
			}
		}
	}

	/**
	 * Builds the prefixed form from the core type and id; for example, a log with id 42 becomes
	 * "Log-42".
	 */
	private String getMiddlewareId(ModuleMember moduleMember) {
		return moduleMember == null ? null : moduleMember.getType()+"-"+moduleMember.getId();
	}

	/**
	 * Returns -1 for a null array. Otherwise it returns the sum of the stored sizes of the "Log-"
	 * ids, with folders not expanded and logs without LogInfo counting 0: ["Log-a" of 100 bytes,
	 * "Module-b"] gives -1 + 1 + 100 = 100.
	 */
	public long calculateModulesSize(String[] ids) {
		long result = -1;
		if(ids != null){
			result += 1;
			for(String id : ids){
				String type = getTypeByMiddlewareId(id);
				if(type.equals("Log")){
					id = getCoreId(id);
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);
					// A log with no log info yet adds nothing, as in setDetailed.
					long dataSize = logInfo == null ? 0L : logInfo.getSizeInStore();
					result+=dataSize;
				}
			}
		}
		return result;
	}

	/**
	 * Takes a core id and returns the unprefixed id of its parent folder.
	 */
	public String getParentFolderId(String id) throws IOException {
		SiteManagment mngmt = SiteManagment.getInstance();
		zalmerio.eye.Module mod = mngmt.getParentModule(id);
		return mod.getId();
	}

	public boolean getGetOnlyFolders() {
		return getOnlyFolders;
	}

	public void setGetOnlyFolders(boolean getOnlyFolders) {
		this.getOnlyFolders = getOnlyFolders;
	}

	public boolean isAppendType() {
		return appendType;
	}

	public void setAppendType(boolean appendType) {
		this.appendType = appendType;
	}

	public String getXplgNodeId() {
		return xplgNodeId;
	}

	/**
	 * Does not clear remoteModules, which was loaded for the earlier node.
	 */
	public void setXplgNodeId(String xplgNodeId) {
		this.xplgNodeId = xplgNodeId;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public boolean isGetPermissions() {
		return getPermissions;
	}

	public void setGetPermissions(boolean getPermissions) {
		this.getPermissions = getPermissions;
	}

	public String getLogTypeFilter() {
		return logTypeFilter;
	}

	public void setLogTypeFilter(String logTypeFilter) {
		this.logTypeFilter = logTypeFilter;
	}

	public String getLogSubTypeFilter() {
		return logSubTypeFilter;
	}

	public void setLogSubTypeFilter(String logSubTypeFilter) {
		this.logSubTypeFilter = logSubTypeFilter;
	}

	public Map<String, Boolean> getLogAccountsFilteredMap() {
		return logAccountsFilteredMap;
	}

	public void setLogAccountsFilteredMap(
			Map<String, Boolean> logAccountsFilteredMap) {
		this.logAccountsFilteredMap = logAccountsFilteredMap;
	}

	public HashMap<String, TreeNodeDataModel> getModelNodesMap() {
		return modelNodesMap;
	}

	/**
	 * Replaces the map that later tree builds add their nodes to.
	 */
	public void setModelNodesMap(HashMap<String, TreeNodeDataModel> modelNodesMap) {
		this.modelNodesMap = modelNodesMap;
	}

	public void setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
	}

	public boolean isShowRoot() {
		return showRoot;
	}

	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	public ILogsSelectedLogic getSelectionLogic() {
		return selectionLogic;
	}

	public void setSelectionLogic(ILogsSelectedLogic selectionLogic) {
		this.selectionLogic = selectionLogic;
	}

}
