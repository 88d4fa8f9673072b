/*
 * Builds the XML that a client-side tree widget loads, and parses that XML back into TreeNode
 * objects. The nodes are folders (modules), logs, filters, cloud nodes, applications (metadata
 * groupings) and hosts. The entry points getTreeXML, getApplicationTreeXML, getHostsTreeXML and
 * getHostTreeXML create a DOM document and mostly hand each member to the recursive
 * renderModuleMember. That method composes a widget id, marks checked, selected and disabled state
 * from the configured maps, and descends only into modules that count as open, with checkMember
 * deciding which children are shown. The instance is stateful: counter, currentHost,
 * currentApplication and extIdToAppend change while rendering and are read by later calls, so
 * configure the setters before rendering and call resetCounter or reset between trees. The static
 * helpers fill the modules and logs maps that decide which folders open and which items are
 * checked.
 */
package zalmerio.eye.site.ui.tree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostModuleMemberChecker;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Subclasses can override getExtraText, addModuleMember, getType and the element-decorating
 * renderModuleMember hook. Renderers registered with addRenderer are looked up by member type
 * after each item element has been built.
 */
public class ModuleMemberRenderer {
	public static final String XTREE_TAG = "tree";
	public static final String XTREE_ITEM_TAG = "item";
	public static final String USER_DATA_TAG = "userdata";

	public static final String ID_ATT = "id";
	public static final String TEXT_ATT = "text";
	public static final String TOOLTIP_ATT = "tooltip";
	public static final String IMAGE0_ATT = "im0";
	public static final String IMAGE1_ATT = "im1";
	public static final String IMAGE2_ATT = "im2";
	public static final String STYLE_ATT = "style";

	public static final String OPEN_ATT = "open"; //is this tree node open
	public static final String CALL_ATT = "call";//does this nodes children need to be added by the server
	public static final String CHILD_ATT = "child";//does this tree node have children

	public static final String NAME_ATT = "name";

	public static final String CHECKED_ATT = "checked";
	public static final String SELECTED_ATT = "select";
	public static final String RADIO_ATT = "radio";//will allow only one radio child per parent
	public static final String NO_CHECKBOX_ATT = "nocheckbox";
	public static final String DISABLED_ATT = "disabled";

	public static final String IMAGE_WIDTH_ATT = "imwidth";
	public static final String IMAGE_HEIGHT_ATT = "imheight";
	public static final String ACOL_ATT = "acol";//style of tree node
	public static final String SCOL_ATT = "scol";//style of tree node

	public static final String START_POSITION = "start";
	public static final String END_POSITION = "end";

	public static final String MODULE_MEMBER_RENDERER_TYPE = "ModuleMemberRenderer";
	
	protected static final String UNIQUE_ID_EXT_PREFIX = "[";
	protected static final String UNIQUE_ID_EXT_SUFFIX = "]";
	/**
	 * Regex for one bracketed decimal suffix such as "[12]". getIdFromUniqueId strips every such
	 * suffix, so "Log-abc[3]" becomes "Log-abc".
	 */
	protected static final String UNIQUE_ID_EXT_PATTERN = "\\"+UNIQUE_ID_EXT_PREFIX+"\\d+\\"+UNIQUE_ID_EXT_SUFFIX;

	/**
	 * Root member rendered by getTreeXML. renderModuleMember compares ids with it to decide
	 * whether a member takes rootIdCounter instead of the shared counter.
	 */
	protected Module mod;
	protected UserContext userContext;
	/**
	 * Ids of modules to render expanded; renderModuleMember fetches and renders the children only
	 * of open modules. Keys are matched against the raw module id.
	 */
	protected HashMap modules;
	/**
	 * Log ids or full widget ids drawn checked. With showFilters, the same map decides whether a
	 * log's filters are rendered inline. When it is empty or null, a checked module is also marked
	 * selected.
	 */
	protected HashMap logs;
	/**
	 * Filter collection ids or filter widget ids drawn checked and selected. When it is empty or
	 * null, a checked log is also marked selected.
	 */
	protected HashMap filters;

	protected boolean addTypeToId = true;

	protected boolean disable;
	/**
	 * When true, the output root is a tree element carrying an existing node's id, holding only
	 * that node's children; this is used to load one branch into a tree the client already shows.
	 */
	protected boolean treeNodeExists;

	protected HashMap disabledModules;
	protected HashMap disabledLogs;
	/**
	 * When non-null, any module whose id is missing from this map is dropped from the output.
	 * logsToDisplay does the same for non-module members.
	 */
	protected HashMap modulesToDisplay;
	protected HashMap logsToDisplay;
	protected HashMap selectedModules;
	protected HashMap selectedLogs;
	protected HashMap selectedHosts;
	/**
	 * Log type names to hide. When it is non-empty, checkMember shows a module only if some
	 * descendant log survives the filter, which can walk the whole subtree.
	 */
	protected HashSet logTypesToIgnore;
	protected HashSet modulesToIgnore;
	protected HashSet logsToIgnore;
	
	protected boolean modsRadio;
	protected boolean logsRadio;
	protected boolean filtersRadio;
	protected boolean showRootFilter = true;
	protected boolean showFilters = false; 
	protected boolean showFiltersRisk = false;
	protected boolean showEnterpriseNodes = false;
	protected boolean showEnterpriseNodeOnly = false;
	protected boolean showModulesOnly = false;
	/**
	 * xplgNodeId and xplgNode select a remote node. When either is set, getModule resolves
	 * non-Module members through remoteModules or a message to that node instead of the local
	 * site.
	 */
	protected String xplgNodeId = null;
	protected XplgNode xplgNode = null;
	/**
	 * When true, a child's widget id is prefixed with "parentId$".
	 */
	protected boolean addParentIdToNodeId = false;
	protected String treeRootId = "0";
	/**
	 * Extension id put in front of widget ids as "ext@id". When checkApplicationMembers is set, it
	 * is also the metadata id that checkMember requires. renderApplication and renderHostChildren
	 * overwrite it.
	 */
	protected String extIdToAppend = null;
	/**
	 * Only the value "MetaData" turns on the metadata membership test in checkMember; other
	 * values, such as "Host", skip it.
	 */
	protected String extType = "MetaData";
	protected boolean createWholeTree = false;
	protected boolean removeEmptyFolders = false;
	protected boolean showRootModule = true;
	protected boolean hideRootModuleIfNoStorageModule = false;
	/**
	 * When true, entries in logs no longer mark logs checked or selected, though the map still
	 * controls inline filters.
	 */
	protected boolean logsMapOnlyOpen = false;
	protected ModuleMemberRendererMemberChecker moduleMemberChecker;
	/**
	 * When on, each rendered non-root member gets a "[counter]" suffix on its widget id so the
	 * same member can appear several times in one tree.
	 */
	protected boolean useUniqueIds = false;
	/**
	 * Incremented after each suffixed id and by renderApplication and getHostTreeXML. It keeps
	 * counting across calls until resetCounter or reset.
	 */
	protected int counter = 0;
	/**
	 * Suffix used for the root module's id when unique ids are on; -1 leaves the root id without a
	 * suffix.
	 */
	protected int rootIdCounter = -1;
	/**
	 * Host name to HostInfo. renderHosts loads it on first use, and getHostTreeXML reads it
	 * without loading it.
	 */
	protected HashMap hosts;
	/**
	 * currentHost, currentApplication and applicationIdCounter are set while host trees are
	 * rendered. They make renderModuleMember prefix ids with "Host-<host>^" and
	 * "Application-<app>@".
	 */
	protected String currentHost = null;
	protected String currentApplication = null;
	protected int applicationIdCounter = -1;
	/**
	 * Member type to a renderer that decorates elements of that type; filled by addRenderer.
	 */
	protected HashMap renderers = new HashMap();
	protected boolean checkApplicationMembers = false;
	protected boolean renderEmptyContainerNodes = true;
	protected boolean openRootModule = true;
	protected boolean openRootStorageModule = false;
	/**
	 * Remote module id to Module. getModule replaces the whole map with the latest answer from the
	 * remote node, and addXplgNodeRootModuleElement reads it to decide whether a Storage node is
	 * shown.
	 */
	protected HashMap remoteModules;
	/**
	 * Member type to a list of ModuleMemberUserData; each entry becomes a userdata child of every
	 * item of that type.
	 */
	protected HashMap userDatas = null;
	protected List emptyModulesToAdd = null;//modules added under the root module even without members
	/**
	 * START_POSITION puts emptyModulesToAdd before the root's regular children; any other value
	 * puts them after.
	 */
	protected String addEmptyModulesAt = END_POSITION;
	protected boolean addStorageIndication = false;
	protected boolean checkEditPermissions = false;
	protected boolean showSyslogsRootFolder = false;
	protected boolean showHttpListenersRootFolder = false;
	protected boolean onlyUseInDashboard = false;//show only members marked for dashboard use
	protected HashSet modulesToInclude = new HashSet();//is used to filter modules and not show any id that isn't inside this set 
	protected boolean allowPhantomModules = false;//is used to allow modules that have no logs at first
	/**
	 * Module id to Module, consulted by getModuleFromId and getModuleMembers only when
	 * allowPhantomModules is true. updatePhantomModules fills it with clones and new folders.
	 */
	protected HashMap<String, Module> phantomModules = new HashMap<String, Module>();

	static Logger log = Logger.getLogger(ModuleMemberRenderer.class);
	
	public ModuleMemberRenderer(){
		
	}
	
	
	public ModuleMemberRenderer(Module mod, UserContext userContext, HashMap modules, HashMap logs, boolean addTypeToId, boolean disable, boolean treeNodeExists){
		// Uses "0" as the id of the generated tree element.
		this(mod, userContext, modules, logs, addTypeToId, disable, treeNodeExists, "0");
	}
	
	public ModuleMemberRenderer(Module mod, UserContext userContext, HashMap modules, HashMap logs, boolean addTypeToId, boolean disable, boolean treeNodeExists, String treeRootId){
		this.mod = mod;
		this.userContext = userContext;
		this.modules = modules;
		this.logs = logs;
		this.addTypeToId = addTypeToId;
		this.disable = disable;
		this.treeNodeExists = treeNodeExists;
		this.treeRootId = treeRootId;
	}
	
	public String getTreeXML(){
		// Renders both the default folder tree and the storage tree.
		return getTreeXML(true, true);
	}
	
	/**
	 * Returns null when there is nothing to root the tree on, or when any step throws (the error
	 * is logged). Otherwise one of four layouts is chosen: a full tree under mod, a single
	 * existing node's children, enterprise nodes only, or a remote node's root folders.
	 */
	public String getTreeXML(boolean showDefaultTree, boolean showStorageTree) {
		if (mod == null && xplgNodeId == null && xplgNode == null){
			return null;
		}
		Document doc = null;
		Element elem = null;
		try{
			doc = XMLUtil.buildXml();
			if (mod != null){
				// The root is rendered from this clone; the variable may later be swapped for the
				// storage module.
				Module module = (Module)mod.clone();	
				Module storageModule = null;
				boolean storageMembersAvailable = false;
				// Only the site root has a storage sibling. Storage is considered available when
				// that module exists and has at least one member.
				if (module != null && module.getId().equals("rootModule")){
					storageModule = getModuleFromId("rootModule_STORAGE");
					storageMembersAvailable = storageModule != null && storageModule.getModuleMembers() != null && storageModule.getModuleMembers().size() > 0;
				}
				if (!treeNodeExists){
					elem = doc.createElement(XTREE_TAG);
					elem.setAttribute(ID_ATT, treeRootId);

					if (!showEnterpriseNodeOnly){
						// The root item is shown unless showRootModule is false, or unless the
						// storage tree is requested with no storage members while
						// hideRootModuleIfNoStorageModule is on. For example, with showStorageTree
						// true, no storage members and the hide flag on, the condition is false
						// and the flattened layout below is used instead.
						if (showRootModule && (!showStorageTree || storageMembersAvailable || !hideRootModuleIfNoStorageModule )){
							// Storage without the default tree: the storage module takes the
							// root's place.
							if (showStorageTree && storageMembersAvailable && !showDefaultTree){
								module = storageModule;
							}
							Element e = renderModuleMember(module, doc, treeNodeExists, null);
							if (e != null){
								elem.appendChild(e);
							}
							// Both trees requested: the storage root is appended as a second
							// top-level item after the default root.
							if (showStorageTree && storageMembersAvailable && showDefaultTree){
								module = storageModule;
								Element eStorage = renderModuleMember(module, doc, treeNodeExists, null);
								if (eStorage != null){
									elem.appendChild(eStorage);
								}
							}
						}else{
							// Flattened layout: the children of the root and of the storage module
							// are rendered directly under the tree element, and ids ending in
							// "_STORAGE" get " (Storage)" added to their text.
							setAddStorageIndication(true);
							
							List members = getModuleMembers(mod, userContext);
							List storageMembers = storageModule != null ? getModuleMembers(storageModule, userContext) : null;
							if (members == null){
								members = storageMembers;
							}else{
								if (storageMembers != null){
									// Storage children are appended to the list obtained for the
									// root, so storage members follow regular members.
									members.addAll(storageMembers);
								}
							}

							if (members != null){
								ModuleMember child = null;
								for (int i = 0; i < members.size(); i++){
									child = (ModuleMember)members.get(i);
									
									// Each top-level child goes through checkMember with the
									// current extension id, so hidden members never reach
									// renderModuleMember.
									if (checkMember(child, extIdToAppend, extType)){
										Element childElem = renderModuleMember(child, doc, false, null, extIdToAppend);
										if (childElem != null){
											elem.appendChild(childElem);
										}
									}
								}
							}
						}
					}
					// Enterprise nodes follow the module items. A configured xplgNode yields just
					// that node; otherwise every known cloud node is listed under an "Enterprise"
					// item.
					if (showEnterpriseNodes){
						Element e = null;
						if (xplgNode != null){
							e = renderXplgNode(doc);
						}else{
							e = renderEnterpriseNodes(doc, treeNodeExists);
						}
						if (e != null){
							elem.appendChild(e);
						}
					}
				}else{ //treeNodeExists
					//if module already exists
					Module parent = SiteManagment.getInstance().getParentModule(mod.getId());
					// The parent is passed so that, with addParentIdToNodeId, ids match the ones
					// given when the node was first drawn.
					elem = renderModuleMember(mod, doc, treeNodeExists, parent, extIdToAppend);
				}
			}else if (!treeNodeExists && showEnterpriseNodeOnly && showEnterpriseNodes){
				elem = doc.createElement(XTREE_TAG);
				elem.setAttribute(ID_ATT, treeRootId);
				if (showEnterpriseNodes){
					Element e = null;
					if (xplgNode != null){
						e = renderXplgNode(doc);
					}else{
						e = renderEnterpriseNodes(doc, treeNodeExists);
					}
					if (e != null){
						elem.appendChild(e);
					}
				}
			}else {//no module exists
				// Only a remote node is configured, so its root folders are rendered from the
				// cache or after a connection check.
				elem = addXplgNodeRootModuleElement(doc);
			}
			
			// Serializes the root element; the XMLUtil flag is passed as true.
			return XMLUtil.getXml(elem, true);
		}catch (Exception e){
			log.error("Failed to get tree xml", e);
			return null;
		}
	}
	
	protected List getModuleMembers(Module mod, UserContext userContext){
		return getModuleMembers(mod, userContext, null);
	}
	
	/**
	 * Gets the module's own members, passing checkedMembers through to Module.getModuleMembers.
	 * When phantom modules are allowed and one shares this module's id, its members are appended
	 * if the list does not already contain them by equals.
	 */
	protected List getModuleMembers(Module mod, UserContext userContext, HashMap checkedMembers){
		List members = mod.getModuleMembers(userContext, checkedMembers);
		if (allowPhantomModules && phantomModules != null && phantomModules.size() > 0 ){			
			Module phantomModule = phantomModules.get(mod.getId());
			if (phantomModule != null){
				List phantomModuleMembers = phantomModule.getModuleMembers(userContext);
				if (phantomModuleMembers != null && phantomModuleMembers.size() > 0){
					ModuleMember phantomModuleMember;
					for (int i = 0; i < phantomModuleMembers.size(); i++){
						phantomModuleMember = (ModuleMember)phantomModuleMembers.get(i);
						if (!members.contains(phantomModuleMember)){
							members.add(phantomModuleMember);
						}
					}
				}
			}
		}
		return members;
	}
	
	/**
	 * Looks up the site first and falls back to the phantom map only when phantom modules are
	 * allowed, so a real module always wins over a phantom with the same id.
	 */
	protected Module getModuleFromId(String id) throws Exception{
		SiteManagment siteMgmt = SiteManagment.getInstance();
		Module module = siteMgmt.getModuleFromId(id);
		if (module == null && allowPhantomModules && phantomModules != null){
			module = phantomModules.get(id);
		}
		return module;
	}
	
	public Element renderModuleMember(ModuleMember member, Document doc, boolean treeNodeExists, ModuleMember parent){
		return renderModuleMember(member, doc, treeNodeExists, parent, null);
	}
	
	public Element renderModuleMember(ModuleMember member, Document doc, boolean treeNodeExists, ModuleMember parent, String extIdToAppend){
		// With fresh maps and ignoreAppMembers true, nothing is ever recorded in appMembers, so
		// this overload never drops a member as a duplicate.
		return renderModuleMember(member, doc, treeNodeExists, parent, extIdToAppend, new HashMap(), new HashMap(), true);
	}
	
	/**
	 * @param appMembers is used to hold all members that were added, this is needed to avoid duplication
	 * @param ignoreAppMembers is used to decide if members should be skipped if they already exist or not 
	 */
	public Element renderModuleMember(ModuleMember member, Document doc, boolean treeNodeExists, ModuleMember parent, String extIdToAppend, HashMap availableModuleMembers, HashMap appMembers, boolean ignoreAppMembers){
		// Returns null to mean the member is left out of the tree: a null member, a recorded
		// duplicate, an ignored log type, a log whose type cannot be read, a member outside the
		// display maps, or an empty container when those are not rendered.
		if (member == null ){
			return null;
		}
		// Duplicate keys have the form "type-id", such as "Log-17". renderApplication records keys
		// with ignoreAppMembers false, and the later "other" pass uses true, so anything already
		// shown under an application is skipped there.
		if (ignoreAppMembers && appMembers != null && appMembers.containsKey(member.getType() + "-" + member.getId())){
			//this member already exists
			return null;
		}
		if (!ignoreAppMembers &&  appMembers != null){
			//hold this member to make sure it wasn't added
			appMembers.put(member.getType() + "-" + member.getId(), member.getType() + "-" + member.getId());
		}
		if (availableModuleMembers == null){
			availableModuleMembers = new HashMap();
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		
		String name = member.getName();
		// The two fixed root ids get fixed display names instead of their stored names.
		if (member.getId().equals("rootModule")){
			name = "Folders and Logs";
		}else if (member.getId().equals("rootModule_STORAGE")){
			name = "Storage";
		}
		Element elem = null;
		String type = member.getType();
		String logType = member.getLogType();
		
		// When the log type is not stored on the member, it is read from a log browsing manager
		// that is always disposed in finally. Failing to open one drops the log from the tree.
		if (logTypesToIgnore != null){
			if (type != null && type.equals("Log")){
				LogBrowsingManager lbm = null;
				try{
					if (logType == null){
						lbm = mgmt.getLogBrowserManager(member.getId(), true);
						logType = lbm.getType();
					}
				}catch (Exception e){
					return null;
				}finally{
					if (lbm != null){
						lbm.dispose();
					}
				}
				if (logTypesToIgnore.contains(logType)){
					return null;
				}
			}
		}
		
		// Folders use the open and closed folder images. Logs of type "MergeLog" use the merge
		// image and other members the document image; im0 and im2 share the closed image.
		String closeImg = type !=  null && type.equals("Module") ? MenuUtil.imageFolderClose :
			((logType != null && logType.equals("MergeLog")) ? MenuUtil.imageMergeDoc : MenuUtil.imageDoc);
		String openImg = type !=  null && type.equals("Module") ? MenuUtil.imageFolderOpen : 
			((logType != null && logType.equals("MergeLog")) ? MenuUtil.imageMergeDoc : MenuUtil.imageDoc);
		String widgetId = member.getId();
		
		// The widget id is built in fixed layers, and their order decides how the client splits
		// ids apart. For example, member "17" under parent "5", ext "app1", counter 3, node "n1",
		// type Log gives "5$17", then "app1@5$17", "app1@5$17[3]", "n1$app1@5$17[3]" and finally
		// "Log-n1$app1@5$17[3]".
		if (parent != null && addParentIdToNodeId){
			widgetId = parent.getId() + "$" + widgetId;
		}
		if (extIdToAppend == null){
			// Falls back to the instance's extIdToAppend when the caller passes none.
			extIdToAppend = getExtIdToAppend();
		}
		if (extIdToAppend != null){
			widgetId = extIdToAppend + "@" + widgetId;
		}
		if (isUseUniqueIds()){
			// The root module uses rootIdCounter so its id stays stable between requests, while
			// every other member consumes and advances the shared counter.
			if (mod != null && member.getId().equals(mod.getId())){//root module
				if (rootIdCounter != -1){
					widgetId = widgetId + UNIQUE_ID_EXT_PREFIX + rootIdCounter + UNIQUE_ID_EXT_SUFFIX;
				}
			}else{
				widgetId = widgetId + UNIQUE_ID_EXT_PREFIX + counter + UNIQUE_ID_EXT_SUFFIX;
				counter++;
			}
		}
		// Enterprise trees prefix the node id, or "localhost" when no node is configured, so ids
		// from different nodes cannot collide.
		if (showEnterpriseNodes){
			if (xplgNodeId != null){				
				widgetId = xplgNodeId + "$" + widgetId;
			}else if (xplgNode != null && xplgNode.getId() != null){
				widgetId = xplgNode.getId() + "$" + widgetId;
			}else{
				widgetId = "localhost" + "$" + widgetId;
			}
		}

		if (addTypeToId && type != null && type.length() > 0){
			widgetId = type + "-" + widgetId;
		}
		
		// Host trees wrap the id once more. For example, host "h" and application "app1" with
		// applicationIdCounter -1 turn "Log-17" into "Host-h^Application-app1@Log-17".
		if (currentHost != null){//its a host tree
			if (currentApplication != null){
				String tmp = currentApplication;
				if (applicationIdCounter != -1){
					tmp = tmp + UNIQUE_ID_EXT_PREFIX+ applicationIdCounter + UNIQUE_ID_EXT_SUFFIX;
				}
				widgetId = "Application-" + tmp + "@" + widgetId;
			}
			widgetId = "Host-" + currentHost + "^" + widgetId;
		}
		
		// Double quotes become single quotes and each backslash is doubled, so the name "a\b" is
		// stored as "a\\b".
		name = name == null ? "" : name.replaceAll("\"", "\'");
		name =  name.replaceAll("\\\\", "\\\\\\\\");

		if (member.getId().endsWith("_STORAGE") && isAddStorageIndication()){
			name = name + " (Storage)";
		}
		String extraText = getExtraText(member);
		// A new item element is built for a fresh node. When the node already exists in the
		// client, only a tree element with its id is built, always open, and the check and display
		// state is not set.
		if (!treeNodeExists){
			elem = doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT, name + (extraText != null ? extraText : ""));
			elem.setAttribute(ID_ATT, widgetId);
			elem.setAttribute(IMAGE0_ATT, closeImg);
			elem.setAttribute(IMAGE1_ATT, openImg);
			elem.setAttribute(IMAGE2_ATT, closeImg);
			
			if (userDatas != null){
				addUserDataElement(elem, doc, member);
			}
			
			if (type.equals("Module")){
				// Modules outside modulesToDisplay are dropped even after the item was created, so
				// their children are never visited.
				if (modulesToDisplay != null && !modulesToDisplay.containsKey(member.getId())){
					return null;
				}
				// When logs or filters are radio choices, folders get no checkbox, because only
				// one leaf may be picked.
				if (logsRadio || filtersRadio){
					elem.setAttribute(NO_CHECKBOX_ATT, "1");
				}
				// Modules are checked only when logs and filters are not radio, and match on raw
				// id or widget id. They are selected too only when no logs are checked.
				if (!logsRadio && !filtersRadio && selectedModules != null && (selectedModules.containsKey(member.getId()) || selectedModules.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT, "1");
					if (logs == null || logs.isEmpty()){
						elem.setAttribute(SELECTED_ATT, "1");
					}
				}
				if (disabledModules != null && (disabledModules.containsKey(member.getId()) || disabledModules.containsKey(widgetId))){
					elem.setAttribute(DISABLED_ATT, "1");
				}
			}else{
				if (logsToDisplay != null && !logsToDisplay.containsKey(member.getId())){
					return null;
				}
				if (filtersRadio){
					elem.setAttribute(NO_CHECKBOX_ATT, "1");
				}
				// Logs are checked by raw id or widget id unless logsMapOnlyOpen is set, and are
				// selected too only when no filter is checked.
				if (logs != null && !logsMapOnlyOpen && (logs.containsKey(member.getId()) || logs.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT, "1");
					if (filters == null || filters.isEmpty()){
						elem.setAttribute(SELECTED_ATT, "1");
					}
				}
				if (disabledLogs != null && (disabledLogs.containsKey(member.getId()) || disabledLogs.containsKey(widgetId))){
					elem.setAttribute(DISABLED_ATT, "1");
				}
			}
		}else{
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, widgetId);
			elem.setAttribute(OPEN_ATT, "true");
		}
		Module mod = null;
		List members = null;
		// For folders the full Module is resolved, locally or remotely. A failure is logged and
		// the member is then rendered as a leaf without children.
		if (type != null && type.equals("Module")){
			try{
				mod = getModule(member);
			}catch (Exception e){
				log.error("Failed to get module from member " + member.getName(), e);
			}
		}
		
		boolean hasChildren = false;
		boolean addEmptyModules = false;
		// emptyModulesToAdd are placed only under the site root. Their presence alone marks the
		// root as having children.
		if (emptyModulesToAdd != null && emptyModulesToAdd.size() > 0 && mod != null && mod.getId().equals("rootModule")){
			addEmptyModules = true;
			hasChildren = true;
		}
		// The extension id filters children by metadata only when checkApplicationMembers is on.
		// Otherwise children are checked with no extension id, though ids still carry it as a
		// prefix.
		String extIdToCheck = isCheckApplicationMembers() ? extIdToAppend : null;
		// A folder is expanded when it is the site root (openRootModule), the storage root
		// (openRootStorageModule), the existing node being refreshed, when createWholeTree is set,
		// or when its id is in modules. Other folders stay closed and only report whether they
		// have children.
		if (mod != null && (
				(mod.getId().equals("rootModule") && isOpenRootModule()) || 
				(mod.getId().equals("rootModule_STORAGE") && isOpenRootStorageModule()) || 
				treeNodeExists || createWholeTree || (modules != null && modules.containsKey(mod.getId())))){
			elem.setAttribute(OPEN_ATT, "true");
			// availableModuleMembers is passed to Module.getModuleMembers on every level of one
			// rendering pass.
			members = getModuleMembers(mod, userContext, availableModuleMembers);
			// The syslog and HTTP listener folders are added as fresh empty Modules when the root
			// has no member with those ids, so they show up even before any log exists in them.
			if (mod.getId().equals("rootModule") && 
					(showSyslogsRootFolder)){
				ModuleMember syslogModule = mod.getMember("syslogsModule");
				if (syslogModule == null){
					syslogModule = new Module();
					syslogModule.setId("syslogsModule");
					syslogModule.setName("Syslog Logs");
					members.add(syslogModule);
				}
			}
			if (mod.getId().equals("rootModule") && 
					(showHttpListenersRootFolder)){
				ModuleMember syslogModule = mod.getMember("httpListenersModule");
				if (syslogModule == null){
					syslogModule = new Module();
					syslogModule.setId("httpListenersModule");
					syslogModule.setName("HTTP Listener Logs");
					members.add(syslogModule);
				}
			}

			if (addEmptyModules && addEmptyModulesAt.equals(START_POSITION)){
				//add custom empty module at the beginning
				addEmptyModules(elem, doc, false, mod, extIdToAppend, availableModuleMembers, appMembers, ignoreAppMembers);			
			}
			
			if (members != null){
				ModuleMember child = null;
				for (int i = 0; i < members.size(); i++){
					child = (ModuleMember)members.get(i);
					
					// Each child that passes checkMember is rendered recursively with this module
					// as parent, sharing the same maps so duplicate tracking spans the whole
					// subtree.
					if (checkMember(child, extIdToCheck, extType)){
						Element childElem = renderModuleMember(child, doc, false, mod, extIdToAppend, availableModuleMembers, appMembers, ignoreAppMembers);
						if (childElem != null){
							elem.appendChild(childElem);
							hasChildren = true;
						}
					}
				}			
			}
			//add custom module at the end
			if (addEmptyModules && addEmptyModulesAt.equals(END_POSITION)){
				addEmptyModules(elem, doc, false, mod, extIdToAppend, availableModuleMembers, appMembers, ignoreAppMembers);			
			}
		}
		// The child flag is set when a child was rendered, or when a closed folder has at least
		// one member that passes checkMember. This lets the client draw an expander and request
		// the branch later.
		if (hasChildren || (mod != null && hasModuleMembers(mod, extIdToAppend))){
			hasChildren = true;
			elem.setAttribute(CHILD_ATT, "1");			
		}
		
		// For logs with filters, a checked log gets its filters rendered inline and is opened. An
		// unchecked log only gets the child flag so the client fetches them on demand. Any failure
		// here is ignored and leaves the log as it is.
		if (showFilters && type != null && type.equals("Log")){
			try{
				List fl = member.getFilters();
				if (fl != null && fl.size() > 0){
					if (logs != null && (logs.containsKey(member.getId()) || logs.containsKey(widgetId))){
						addLogFilters(member, doc, elem);			
						elem.setAttribute(OPEN_ATT, "true");
					}else{
						elem.setAttribute(CHILD_ATT, "1");			
					}
				}
			}catch (Exception e){
			}
		}
		// A renderer registered for this member's type can decorate the finished element before it
		// is returned.
		ModuleMemberRenderer renderer = (ModuleMemberRenderer)renderers.get(type);
		if (renderer != null){
			renderer.renderModuleMember(elem, member, doc, treeNodeExists, parent, extIdToAppend);
		}

		// A folder with no rendered or checkable children is dropped when empty containers are
		// turned off.
		if (mod != null && !hasChildren && !isRenderEmptyContainerNodes()){
			//don't add folders without logs in them
			return null;
		}
		
		return elem;
	}
	
	/**
	 * An empty modulesToInclude lets every module through. Otherwise the id is cut at its first
	 * dash, with the dash kept, before lookup, and an id without a dash is looked up whole.
	 */
	protected boolean includeModule(String moduleId){
		boolean includeModule = true;
		if (!modulesToInclude.isEmpty()){
			int index = moduleId.indexOf("-");
			if (index != -1){
				moduleId = moduleId.substring(index);
			}
			includeModule = modulesToInclude.contains(moduleId);
		}
		return includeModule;
	}
	
	/**
	 * Adds one userdata child per entry registered for the member's type, in registration order;
	 * elements returned as null are skipped.
	 */
	protected void addUserDataElement(Element elem, Document doc, ModuleMember member){
		if (userDatas == null || member == null || member.getType() == null){
			return;
		}
		List list = (List)userDatas.get(member.getType());
		if (list == null || list.isEmpty()){
			return;
		}
		for (int i = 0; i < list.size(); i++){
			ModuleMemberUserData userData = (ModuleMemberUserData)list.get(i);
			Element e = createUserDataElement(doc, userData, member);
			if (e != null){
				elem.appendChild(e);
			}
		}
	}
	
	/**
	 * The element's text is the value resolved for this member by getValueByModuleMember, which
	 * replaces the plain getValue result read just before.
	 */
	public Element createUserDataElement(Document doc, ModuleMemberUserData userData, ModuleMember member){
		Element elem = doc.createElement(USER_DATA_TAG);
		elem.setAttribute(NAME_ATT, userData.getName());
		String value = userData.getValue();
		value = userData.getValueByModuleMember(member);
		XMLUtil.setElementValue(elem, value);
		return elem;
	}
	
	/**
	 * Renders each configured empty module as a child of elem with the same duplicate and
	 * extension settings as regular children, skipping those rendered as null.
	 */
	public void addEmptyModules(Element elem, Document doc, boolean treeNodeExists, ModuleMember parent, String appIdToAppend, HashMap availableModuleMembers, HashMap appMembers, boolean ignoreAppMembers){
		if (emptyModulesToAdd == null || emptyModulesToAdd.isEmpty()){
			return;
		}
		for (int i = 0; i < emptyModulesToAdd.size(); i++){
			Module mm = (Module)emptyModulesToAdd.get(i);
			Element e = renderModuleMember(mm, doc, treeNodeExists, parent, appIdToAppend, availableModuleMembers, appMembers, ignoreAppMembers);
			if (e != null){
				elem.appendChild(e);
			}
		}
	}
	
	/**
	 * Hook called by the parent renderer for members of this renderer's type, after the element is
	 * built; it does nothing here.
	 */
	public void renderModuleMember(Element elem, ModuleMember member, Document doc, boolean treeNodeExists, ModuleMember parent, String appIdToAppend){
		
	}
	
	/**
	 * Text appended to a node's label; null here, so labels are the plain name.
	 */
	protected String getExtraText(ModuleMember member){
		return null;
	}
	
	/**
	 * Returns true as soon as one member passes checkMember. A null module, an empty one, or one
	 * whose members are all filtered out returns false.
	 */
	protected boolean hasModuleMembers(Module mod, String extId){
		if (mod == null){
			return false;
		}
		List list = getModuleMembers(mod, userContext);
		if (list == null || list.size() == 0){
			return false;
		}
		ModuleMember member = null;
		for (int i = 0; i < list.size(); i++){
			member = (ModuleMember)list.get(i);
			
			if (checkMember(member, extId, extType)){
				return true;
			}
		}
		return false;
	}
	
	protected boolean checkMember(ModuleMember member, String extId){
		return checkMember(member, extId, "MetaData");
	}
	
	protected boolean checkMember(ModuleMember member, String extId, String extType){
		return checkMember(member, extId, extType, null);
	}
	
	/**
	 * Central visibility test applied before a member is rendered. The optional members set
	 * restricts members to those raw ids. With a non-empty logTypesToIgnore, folders return
	 * directly from that branch, so modulesToIgnore, the member checker and the dashboard flag are
	 * not applied to them.
	 */
	protected boolean checkMember(ModuleMember member, String extId, String extType, HashSet members){
		boolean result = true;
		if (member != null){
			String id = member.getId();
			if (members != null && !members.contains(id)){
				return false;
			}
			String type = member.getType();
			
			LogBrowsingManager lbm = null;
			// Log branch: the type is resolved as in renderModuleMember. A log whose browsing
			// manager cannot be opened is hidden, and edit permission is checked only inside this
			// branch.
			if (logTypesToIgnore != null && !logTypesToIgnore.isEmpty()){
				if (!type.equals("Module")){
					String logType = member.getLogType();
					if (logType == null){
						try{
							lbm = SiteManagment.getInstance().getLogBrowserManager(id, true);
							logType = lbm.getType();
						}catch (Exception e){
							return false;
						}finally{
							if (lbm != null){
								lbm.dispose();
							}
						}
					}
					
					if (isCheckEditPermissions() && getUserContext() != null && !getUserContext().isModuleMemberEditable(id)){
						//permission denied
						return false;
					}
					
					result = !logTypesToIgnore.contains(logType);
				}else{
					//module
					Module mod;
					// Folder branch: a folder is shown only if some member passes checkMember
					// recursively with no extension id but the same members set. Any lookup error
					// hides the folder.
					try{
						mod = getModuleFromId(member.getId());
						List list = getModuleMembers(mod, null);
						ModuleMember mm = null;
						for (int i = 0; list != null && i < list.size(); i++){
							mm = (ModuleMember)list.get(i);
							
							if (checkMember(mm, null, null, members)){
								return true;
							}
						}
					}catch (Exception e){
						//do nothing
					}
					return false;
				}
			}
			// showModulesOnly hides all logs, and the ignore sets hide members by raw id according
			// to their type.
			if (isShowModulesOnly() && type.equals("Log")){
				return false;
			}
			if (modulesToIgnore != null && type.equals("Module") && modulesToIgnore.contains(id)){
				return false;
			}
			if (logsToIgnore != null && type.equals("Log") && logsToIgnore.contains(id)){
				return false;
			}

			// Metadata check: "other" accepts members with no metadata, and any other id requires
			// the member to carry that metadata id. With unique ids the suffix is stripped first,
			// so "app1[4]" is looked up as "app1".
			if (extId != null && extType != null && extType.equals("MetaData") && result){
				if (isUseUniqueIds()){
					extId = getIdFromUniqueId(extId);
				}				
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				HashSet set = mdMgr.getMetaDatasByXplgObject(type, id, true);
				set = MetaDataManager.getMetaDataIdsFromMetaDatas(set);					
				if (extId.equals("other")){
					result = (set == null || set.isEmpty());
				}else{
					result = set != null && set.contains(extId);
				}
			}			
		}

		// The pluggable checker, such as the host checker installed by renderHosts, runs last and
		// only on members still visible.
		if (moduleMemberChecker != null && result){
			result = moduleMemberChecker.checkModuleMember(member, extId);
		}
		// In dashboard mode a member must carry its use-in-dashboard mark.
		if (result && onlyUseInDashboard && !member.isUseInDashboard()){
			//dont show the member if its not configured to use in dashboard 
			result = false;
		}		
		return result;
	}
	
	/**
	 * True when the folder has at least one descendant that passes the "other" metadata check,
	 * meaning a child with no metadata. Non-folders, unknown ids and any lookup error give false.
	 */
	public boolean containsLogsInOther(String id){
		SiteManagment mgmt = SiteManagment.getInstance();
		ModuleMember member = null;
		try{
			member = mgmt.getModuleMember(id);
			if (member != null && member.getType().equals("Module")){
				Module mod = getModuleFromId(id);
				HashSet set = mod.getAllChildren(userContext, true, false);
				Iterator it = set.iterator();
				String logId = null;
				ModuleMember lm;
				while (it.hasNext()){
					logId = (String)it.next();
					lm = mgmt.getModuleMember(logId);
					
					if (checkMember(lm, "other", "MetaData")){
						return true;
					}
				}
			}
		}catch (Exception e){
			return false;
		}
		return false;
	}
	
	/**
	 * Adds one item per filter collection of the log, either under a "filters" node whose id is
	 * the log id plus "f", or straight into parent when showRootFilter is off. Nothing is added
	 * when the log has no filters or its browsing manager cannot be opened.
	 */
	protected void addLogFilters(ModuleMember log, Document doc, Element parent){
		LogBrowsingManager lbm = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		String type = "Filter";
		String closeImg = MenuUtil.imageFilterClose;
		String openImg = MenuUtil.imageFilterOpen;
		try{
			// The log browsing manager opened here is disposed in finally whatever happens.
			lbm = mgmt.getLogBrowserManager(log.getId(), false, true, true);
			if (lbm != null){
				List filtersList = lbm.getFilterManager().getFilterCollections();
				Element elem = null;

				if (filtersList != null && filtersList.size() > 0){
					Element filterRoot = null;
					if (showRootFilter){
						filterRoot = doc.createElement(XTREE_ITEM_TAG);
						filterRoot.setAttribute(TEXT_ATT, "filters");
						filterRoot.setAttribute(ID_ATT, log.getId() + "f");
						filterRoot.setAttribute(IMAGE0_ATT, closeImg);
						filterRoot.setAttribute(IMAGE1_ATT, openImg);
						filterRoot.setAttribute(IMAGE2_ATT, closeImg);
						filterRoot.setAttribute(OPEN_ATT, "true");
					}else{
						filterRoot = parent;
					}
					for (int j = 0; j < filtersList.size(); j++){
						String desc = "";
						FilterCollection fc = (FilterCollection)filtersList.get(j);
						if (fc == null){
							continue;
						}
						// Filter ids combine the manager id and the collection id, for example
						// "Filter-17#3" when types are added to ids.
						String widgetId = lbm.getId() + "#" + fc.getId();
						if (addTypeToId && type != null && type.length() > 0){
							widgetId = type + "-" + widgetId;
						}
						
						String name = fc.getName();
						name = name == null ? "" : name.replaceAll("\"", "\'");
						name =  name.replaceAll("\\\\", "\\\\\\\\");
						
						// Risk mode appends each weighted computation that has a health config as
						// "type - weight". For example, units A with weight 3 and B with weight 5
						// give the label suffix " (A - 3, B - 5)".
						if (showFiltersRisk){
							FilterComputationDefUnit[] compArr = fc.getDefUnits();
							if (compArr != null){
								for (int k = 0; k < compArr.length; k++){
									FilterComputationDefUnit defUnit = compArr[k];
									if (defUnit != null){
										HealthConfig healthConfig = ComputationConfiguration.getInstance().getHealthConfig(defUnit.getType());
										if (healthConfig != null){
											desc += defUnit.getType();
											desc += " - ";
											desc += defUnit.getWeight();
											if (k < compArr.length - 1){
												desc += ", ";
											}
										}							
									}
								}
								if (desc != null && desc.length() > 0){
									desc = " (" + desc + ")";
								}
							}
						}
						elem = doc.createElement(XTREE_ITEM_TAG);
						elem.setAttribute(TEXT_ATT, name + (desc != null && desc.length() > 0 ? desc : ""));
						elem.setAttribute(ID_ATT, widgetId);
						elem.setAttribute(IMAGE0_ATT, closeImg);
						elem.setAttribute(IMAGE1_ATT, openImg);
						elem.setAttribute(IMAGE2_ATT, closeImg);
					
						// Filters are matched on their collection id or widget id, and a listed
						// filter is both checked and selected.
						if (filters != null && (filters.containsKey(fc.getId()) || filters.containsKey(widgetId))){
							elem.setAttribute(CHECKED_ATT, "1");
							elem.setAttribute(SELECTED_ATT, "1");
						}
						filterRoot.appendChild(elem);
					}
					parent.appendChild(filterRoot);			
				}
			}
		}catch (Exception e){
			return;
		}finally{
			if (lbm != null){
				lbm.dispose();
			}
		}
	}
	
	/**
	 * Lists every cloud node as a checkbox-less child of an "Enterprise" item, or returns null
	 * when there are none. With showEnterpriseNodeOnly, the first node not skipped is returned on
	 * its own: the one matching xplgNodeId, or the first in the list when no id is set.
	 */
	public Element renderEnterpriseNodes(Document doc, boolean treeNodeExists){
		String type = null;
		String name = "Enterprise";
		String widgetId = "Enterprise";
		String closeImg = MenuUtil.imageCloudRootClose;
		String openImg = MenuUtil.imageCloudRootOpen;
		Element elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		elem.setAttribute(CHILD_ATT, "1");
		elem.setAttribute(NO_CHECKBOX_ATT, "1");
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode[] remoteList = cmgr.getAllXplgNodes();
		if (remoteList == null || remoteList.length == 0){
			return null;
		}
		Element e = null;
		type = "XplgNode";
		closeImg = MenuUtil.imageCloudClose;
		openImg = MenuUtil.imageCloudOpen;
		XplgNode node = null;
		// Each node item has the child flag so the client asks for that node's folders when it is
		// expanded.
		for (int i = 0; remoteList != null && i < remoteList.length; i++){
			node = remoteList[i];
			if (showEnterpriseNodeOnly && xplgNodeId != null && !xplgNodeId.equals(node.getId())){
				continue;
			}
			name = node.getName();
			widgetId = node.getId();
			
			if (addTypeToId && type != null && type.length() > 0){
				widgetId = type + "-" + widgetId;
			}
			name = name == null ? "" : name.replaceAll("\"", "\'");
			name =  name.replaceAll("\\\\", "\\\\\\\\");
			
			e = doc.createElement(XTREE_ITEM_TAG);
			e.setAttribute(TEXT_ATT, name);
			e.setAttribute(ID_ATT, widgetId);
			e.setAttribute(IMAGE0_ATT, closeImg);
			e.setAttribute(IMAGE1_ATT, openImg);
			e.setAttribute(IMAGE2_ATT, closeImg);
			e.setAttribute(CHILD_ATT, "1");
			e.setAttribute(NO_CHECKBOX_ATT, "1");
			if (showEnterpriseNodeOnly){
				return e;
			}
			elem.appendChild(e);
		}
		return elem;
	}
	
	/**
	 * Single checkbox-less item for the configured node, with the child flag so its contents load
	 * on expansion; null when no node object is set.
	 */
	public Element renderXplgNode(Document doc){
		if (xplgNode == null){
			return null;
		}
		String type = "XplgNode";
		String closeImg = MenuUtil.imageCloudClose;
		String openImg = MenuUtil.imageCloudOpen;
		String name = xplgNode.getName();
		String widgetId = xplgNode.getId();
		
		if (addTypeToId && type != null && type.length() > 0){
			widgetId = type + "-" + widgetId;
		}

		name = name == null ? "" : name.replaceAll("\"", "\'");
		name =  name.replaceAll("\\\\", "\\\\\\\\");
		
		Element elem = doc.createElement(XTREE_ITEM_TAG);
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		elem.setAttribute(CHILD_ATT, "1");
		elem.setAttribute(NO_CHECKBOX_ATT, "1");
		return elem;
	}
	
	/**
	 * Builds the top level for a remote node. The connection is tested first; on failure the tree
	 * holds only the node's name with a connection failure note. Otherwise it is opened with a
	 * "Folders and Logs" item, plus a "Storage" item when the cached remote modules include the
	 * storage root.
	 */
	public Element addXplgNodeRootModuleElement(Document doc) {
		if ((xplgNodeId == null || xplgNodeId.length() == 0) && xplgNode == null){
			return null;
		}
		// xplgNodeId wins over the node object's id. The node object itself is used when present,
		// otherwise it is looked up by id through the cloud manager.
		String nodeId = xplgNodeId != null && xplgNodeId.length() > 0 ? xplgNodeId : xplgNode.getId();
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = xplgNode != null ? xplgNode : cmgr.getNodeById(nodeId);
		URL url = CloudUtil.createUrl(node);
		boolean conSOK = CloudUtil.checkConnection(url);
		Element xplgNodeElement = doc.createElement(XTREE_TAG);
		xplgNodeElement.setAttribute(ID_ATT, "XplgNode-" + nodeId);
		if (!conSOK){
			xplgNodeElement.setAttribute(TEXT_ATT, node.getName() + " (Failed to connect!)");
			return xplgNodeElement;
		}else{
			xplgNodeElement.setAttribute(OPEN_ATT, "true");
		}
		String name = "Folders and Logs";
		String type = "Module";
		String closeImg = MenuUtil.imageFolderClose;
		String openImg = MenuUtil.imageFolderOpen;
		String widgetId = "rootModule";
		
		// These ids follow the same node-prefix and type-prefix layering as renderModuleMember, so
		// a later request for this branch yields matching ids, such as "Module-n1$rootModule" when
		// enterprise nodes are shown.
		if (showEnterpriseNodes){
			if (xplgNodeId != null){				
				widgetId = xplgNodeId + "$" + widgetId;
			}else if (xplgNode != null && xplgNode.getId() != null){
				widgetId = xplgNode.getId() + "$" + widgetId;
			}else{
				widgetId = "localhost" + "$" + widgetId;
			}
		}

		if (addTypeToId && type != null && type.length() > 0){
			widgetId = type + "-" + widgetId;
		}


		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		// Both root items have the child flag only; their members are requested when the client
		// expands them.
		elem.setAttribute(CHILD_ATT, "1");
		if (logsRadio){
			elem.setAttribute(NO_CHECKBOX_ATT, "1");
		}		
		xplgNodeElement.appendChild(elem);

		if (this.remoteModules != null && this.remoteModules.containsKey("rootModule_STORAGE")){
			name = "Storage";
			type = "Module";
			widgetId = "rootModule_STORAGE";
			
			if (showEnterpriseNodes){
				if (xplgNodeId != null){				
					widgetId = xplgNodeId + "$" + widgetId;
				}else if (xplgNode != null && xplgNode.getId() != null){
					widgetId = xplgNode.getId() + "$" + widgetId;
				}else{
					widgetId = "localhost" + "$" + widgetId;
				}
			}

			if (addTypeToId && type != null && type.length() > 0){
				widgetId = type + "-" + widgetId;
			}


			Element storageElem = null;
			storageElem = doc.createElement(XTREE_ITEM_TAG);
			storageElem.setAttribute(TEXT_ATT, name);
			storageElem.setAttribute(ID_ATT, widgetId);
			storageElem.setAttribute(IMAGE0_ATT, closeImg);
			storageElem.setAttribute(IMAGE1_ATT, openImg);
			storageElem.setAttribute(IMAGE2_ATT, closeImg);
			storageElem.setAttribute(CHILD_ATT, "1");
			if (logsRadio){
				storageElem.setAttribute(NO_CHECKBOX_ATT, "1");
			}		
			xplgNodeElement.appendChild(storageElem);
		}
		
		return xplgNodeElement;
	}
	
	/**
	 * Resolves a folder member to its Module. Members that already are Modules are returned as
	 * they are. Locally, the id is looked up; for a remote node the cache is tried first and then
	 * the node is asked for its modules, and the whole answer replaces the cache. Non-folders and
	 * disabled or unknown nodes give null.
	 */
	protected Module getModule(ModuleMember member) throws Exception{
		if (member == null || member.getType() == null || !member.getType().equals("Module")){
			return null;
		}
		Module mod = null;
		if (member instanceof Module){
			mod = (Module)member;
		}else {			
			if (xplgNodeId == null && xplgNode == null){
				mod = getModuleFromId(member.getId());
			}else{
				if (remoteModules != null && !remoteModules.isEmpty()){
					//get remote module
					mod = (Module)remoteModules.get(member.getId());
				}
				if (mod == null){
					//remote module wasn't cached, get it from the remote zalmerio node
					XplgNode xplgNode = SiteManagment.getInstance().getCloudMgr().getNodeById(xplgNodeId);
					if (xplgNode == null){
						xplgNode = this.xplgNode;
					}
					if (xplgNode == null || !xplgNode.isEnabled()){
						return null;
					}
					GetModulesMembersProducerHandler handler = new GetModulesMembersProducerHandler();
					ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication();
					if (comm != null){
						// Connects, sends the request, and closes before reading the modules
						// collected by the handler.
						comm.connect();
						ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
						executer.sendMessage(handler);
						comm.close();
						HashMap map = handler.getModules();
						if (map != null){
							remoteModules = map;
							mod = (Module)map.get(member.getId());
						}
					}
				}
			}
		}
		return mod;
	}
	
	public static void addAllModuleChildren(String modid, HashMap modules, HashMap logs){
		addAllModuleChildren(modid, modules, logs, null);
	}
	
	public static void addAllModuleChildren(String modid, HashMap modules, HashMap logs, HashSet logTypesToIgnore){
		addAllModuleChildren(modid, modules, logs, logTypesToIgnore, false);
	}

	public static void addAllModuleChildren(String modid, HashMap modules, HashMap logs, HashSet logTypesToIgnore, boolean addType){
		addAllModuleChildren(modid, modules, logs, logTypesToIgnore, addType, false);
	}
	
	/**
	 * Recursively adds every descendant folder and log of modid to the two maps, so a whole branch
	 * opens and its logs are checked. With addType, module keys look like "Module_5" with value
	 * "Module-5", and log keys and values like "Log_17". Errors stop the walk silently, so the
	 * maps may be filled only partly.
	 */
	public static void addAllModuleChildren(String modid, HashMap modules, HashMap logs, HashSet logTypesToIgnore, boolean addType, boolean isStorage){
		try{
			Module mod = SiteManagment.getInstance().getModuleFromId(modid);
			if (mod != null){
				List members = mod.getModuleMembers();
				ModuleMember member = null;
				for (int i = 0; i < members.size(); i++){
					member  = (ModuleMember)members.get(i);
					String id = member.getId();
					if (member.getType().equals("Module")){
						if (addType){
							modules.put("Module_" + id, "Module-" + id);
						}else{
							modules.put(id, id);
						}
						// Nested folders are walked through the five-argument overload, which
						// passes false as the last argument.
						addAllModuleChildren(id, modules, logs, logTypesToIgnore, addType);
					}else{
						// With log types to ignore, a log is skipped when its type cannot be read,
						// when no browsing manager is returned, or when its type is in the set.
						if (logTypesToIgnore != null){
							LogBrowsingManager lbm = null;
							String logType = null;
							try{
								logType = member.getLogType();
								if (logType == null){
									lbm = SiteManagment.getInstance().getLogBrowserManager(member.getId(), true);
									
									if (lbm == null){
										continue;
									}
									
									logType = lbm.getType();
								}
							}catch (Exception e){
								continue;
							}
							
							if (lbm != null){
								lbm.dispose();
							}

							if (logTypesToIgnore.contains(logType)){
								continue;
							}
						}
						if (addType){
							logs.put("Log_" + id, "Log_" + id);
						}else{
							logs.put(id, id);
						}
					}
				}
			}
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Adds every ancestor of each module and log to modules so the path down to them opens. For
	 * example, log "17" in folder "5" under "rootModule" adds "5" and "rootModule".
	 */
	public static void addModuleMemberParents(HashMap modules, HashMap logs){
		if (modules == null) return;
		Iterator it = modules.keySet().iterator();
		String id = null;
		Module mod = null;
		// Ancestors of modules are gathered in a separate map and merged afterwards, because
		// adding to modules while iterating its key set would fail with a concurrent modification
		// error.
		HashMap parentModules = new HashMap();
		while (it.hasNext()){
			id = (String)it.next();
			while (true){
				try{
					mod = SiteManagment.getInstance().getParentModule(id);
					if (mod == null){
						break;
					}
					parentModules.put(mod.getId(), mod.getId());
					id = mod.getId();
				}catch (Exception e){
					break;
				}
			}
		}
		it = parentModules.keySet().iterator();
		while (it.hasNext()){
			id = (String)it.next();
			modules.put(id, id);
		}

		if (logs != null){
			it = logs.keySet().iterator();
			while (it.hasNext()){
				id = (String)it.next();
				while (true){
					try{
						mod = SiteManagment.getInstance().getParentModule(id);
						if (mod == null){
							break;
						}
						modules.put(mod.getId(), mod.getId());
						id = mod.getId();
					}catch (Exception e){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Parses tree XML into a TreeRendererResult holding the root TreeNode and a flat map from
	 * every id to its node. The root's text is always "root". Returns null on a parse error or
	 * when the root has no id.
	 */
	public static TreeRendererResult getResultFromXMLString(String xmlString){
		ByteArrayInputStream is = null;
		TreeRendererResult result = null;
		try{
			is = new ByteArrayInputStream(xmlString.getBytes());
			Document doc = XMLUtil.parseXML(is);
			Element elem = doc.getDocumentElement();
			String type = null;
			TreeNode root = null;
			if (elem != null){
				//root id
				String text = "root";
				String id = XMLUtil.getAttribute(elem, ID_ATT, null);
				if (id != null){
					// The type is the text before the first dash when something follows the dash:
					// "Module-rootModule" gives "Module", while "0" and "Log-" give no type.
					int ind = id.indexOf("-");
					if (ind != -1 && ind < id.length() - 1){
						type = id.substring(0, ind);
					}
					
					result = new TreeRendererResult();
					root = new TreeNode(id, text, type);
					HashMap nodes = new HashMap();
					result.setTreeNode(root);
					result.setNodes(nodes);
					nodes.put(id, root);
					
					List list = XMLUtil.getChildsElementsByTagName(elem, XTREE_ITEM_TAG);
					Element e = null;
					for (int i = 0; list != null && i < list.size(); i++){
						e = (Element)list.get(i);
						
						TreeRendererResult r = getResultFromElement(e);
						if (r != null){
							root.addChild(r.getTreeNode());
							nodes.putAll(r.getNodes());
						}
					}
				}
			}
		}catch (Exception e){
			log.error("Failed to read xml string", e);
			return null;
		}finally{
			if (is != null){
				try{
					is.close();
				}catch (IOException e){
					
				}
			}
		}
		return result;
	}
	
	/**
	 * Recursively turns one item element and its item children into nodes. An item without text or
	 * id is dropped together with its whole subtree. When ids repeat, the node merged last wins in
	 * the flat map.
	 */
	public static TreeRendererResult getResultFromElement(Element itemElem){
		if (itemElem == null){
			return null;
		}
		String text = XMLUtil.getAttribute(itemElem, TEXT_ATT, null);
		String id = XMLUtil.getAttribute(itemElem, ID_ATT, null);
		String type = null;
		if (text == null || id == null){
			return null;
		}
		int ind = id.indexOf("-");
		if (ind != -1 && ind < id.length() - 1){
			type = id.substring(0, ind);
			if (type == null){
				System.out.println("id: " + id);
			}
		}
		
		TreeRendererResult result = new TreeRendererResult();
		TreeNode node = new TreeNode(id, text, type);
		HashMap nodes = new HashMap();
		nodes.put(id, node);
		result.setNodes(nodes);
		result.setTreeNode(node);
		
		List list = XMLUtil.getChildsElementsByTagName(itemElem, XTREE_ITEM_TAG);
		Element e = null;
		for (int i = 0; list != null && i < list.size(); i++){
			e = (Element)list.get(i);
			
			TreeRendererResult r = getResultFromElement(e);
			if (r != null){
				node.addChild(r.getTreeNode());
				nodes.putAll(r.getNodes());
			}
		}
		return result;
	}
	
	/**
	 * Walks a folder path like "Root->Logs->New" and registers phantom folders so phantomModule
	 * can appear at its end before it really exists. The first segment stands for rootModule
	 * whatever its text, and each segment after it is matched by name in the current folder. Every
	 * touched folder id is also put in modules so the path renders open.
	 */
	public static void updatePhantomModules(UserContext context, Module phantomModule, String path, HashMap phantomModules, HashMap modules) throws Exception{
		SiteManagment mgmt = SiteManagment.getInstance();
		int n = 0;
		if (path != null && path.length() > 0){
			String[] modes = path.split("->");
			Module m = mgmt.getModuleFromId("rootModule");

			// A missing root aborts the walk, and an existing member on the path that is not a
			// folder aborts it too.
			if (m == null){
				throw new Exception("No top folder was defined");
			}
			modules.put(m.getId(), m.getId());
			phantomModules.put(m.getId(), m);
			for (int i = 1; i < modes.length; i++){
				ModuleMember mem = m.getMemberByName(modes[i]);
				if (mem != null && mem.getType().equalsIgnoreCase("module")){
					m = mgmt.getModuleFromId(mem.getId());
					phantomModules.put(m.getId(), m);
					modules.put(m.getId(), m.getId());
				}else if (mem != null){
					throw new Exception(mem.getName() + " is not a folder");
				}else{
					// Creating a folder requires edit permission on the folder it goes into, when
					// a user context is given.
					if (context != null && !context.isModuleMemberEditable(m.getId())){
						throw new Exception("No pemission for user " + context.getUser().getUser().getName() + " to edit folder " + m.getName() + "(" + m.getId() + ")");
					}
					//new folder needs to be created
					Module mod = new Module();
					mod.setName(modes[i]);
					// The id is the clock time plus a per-call counter, so two folders created in
					// one call differ by at least one.
					String id = String.valueOf(System.currentTimeMillis() + n++);
					mod.setId(id);
					phantomModules.put(id, mod);
					modules.put(id, id);
					// The current folder is cloned, the new folder is added to the clone, and the
					// clone is registered as a phantom under the same id, so rendering sees the
					// new child through the phantom lookup.
					m = (Module)m.clone();
					m.addMember(mod);
					modules.put(m.getId(), m.getId());
					phantomModules.put(m.getId(), m);
					m = mod;
				}
			}
			if (m != null){
				//add the module member to the folder
				m = (Module)m.clone();
				m.addMember(phantomModule);
				phantomModules.put(m.getId(), m);
				modules.put(m.getId(), m.getId());
			}
		}		
	}

	public String getExtIdToAppend() {
		return extIdToAppend;
	}

	public void setExtIdToAppend(String extIdToAppend) {
		this.extIdToAppend = extIdToAppend;
	}

	public String getExtType() {
		return extType;
	}

	public void setExtType(String extType) {
		this.extType = extType;
	}

	public boolean isCreateWholeTree() {
		return createWholeTree;
	}

	public void setCreateWholeTree(boolean createWholeTree) {
		this.createWholeTree = createWholeTree;
	}
	
	/**
	 * Renders metadata applications under a tree element with id "0"; returns null and logs when
	 * rendering throws. showOther adds an "other" node for members outside every application.
	 */
	public String getApplicationTreeXML(boolean createWholeTree, boolean showOther){
		Document doc = null;
		Element elem = null;
		try{
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, "0");
			renderApplications(doc, elem, createWholeTree,showOther);
			return XMLUtil.getXml(elem, true);
		}catch (Exception e){
			log.error("Failed to create application tree xml", e);
			return null;
		}
	}
	
	/**
	 * @param showOther is used to show all children that aren't associated with the applications 
	 */
	protected void renderApplications(Document doc, Element parent, boolean createWholeTree, boolean showOther){
		HashMap applicationMembers = new HashMap();//used to hold all the added modules/logs of applications
		setCreateWholeTree(createWholeTree);
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);

		MetaData child = null;
		String closeImg = MenuUtil.imageFolderClose;
		String openImg = MenuUtil.imageFolderOpen;
		Element elem = null;
		for (int i = 0; i < metaDatas.length; i++){			
			//check that metadata doesn't have parents
			child = metaDatas[i];
			HashSet parents = metaDataMgr.getMetaDataParents(child.getId(), true, false, userContext);
			if (parents == null || parents.isEmpty()){
				Element e = renderApplication(child, metaDataMgr, doc, applicationMembers);
				if (e != null){
					parent.appendChild(e);
				}
			}			
		}
		
		// The "other" node is appended only when at least one unassigned folder or log rendered.
		// Its members use "other" as their extension id, so they get ids like "other@..." and,
		// with checkApplicationMembers, only children without metadata.
		if (showOther){
			boolean append = false;
			elem = doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT, "other");
			elem.setAttribute(ID_ATT, "Application-other");
			elem.setAttribute(IMAGE0_ATT, closeImg);
			elem.setAttribute(IMAGE1_ATT, openImg);
			elem.setAttribute(IMAGE2_ATT, closeImg);
			elem.setAttribute(CHILD_ATT, "1");

			//add all not configured application logs
			HashMap logsMap = new HashMap();
			HashMap modulesMap = new HashMap();
			metaDataMgr.getNonAssociatedModuleMembers(null, modulesMap, logsMap, false);
			String[] modules = (String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
			String[] logs = (String[])logsMap.keySet().toArray(new String[logsMap.size()]);
			
			HashSet usedModules = new HashSet();
			Module mod = null;
			HashMap availableMembers = new HashMap();
			for (int j = 0; modules != null && j < modules.length; j++){
				try{
					// With removeEmptyFolders, unassigned folders are skipped unless they hold at
					// least one descendant without metadata.
					if (isRemoveEmptyFolders() && !containsLogsInOther(modules[j])){
						continue;
					}
					mod = getModuleFromId(modules[j]);
				}catch (Exception e){
					
				}
				if (mod != null){
					Element e = renderModuleMember(mod, doc, false, null, "other", availableMembers, applicationMembers, true);
					if (e != null){
						elem.appendChild(e);
						append = true;
						usedModules.add(mod.getId());
					}
				}
			}

			ModuleMember log = null;
			for (int j = 0; logs != null && j < logs.length; j++){				
				try{
					log = SiteManagment.getInstance().getModuleMember(logs[j]);
				}catch (Exception e){
				}
				if (log != null){
					Element e = renderModuleMember(log, doc, false, null, "other", availableMembers, applicationMembers, true);
					if (e != null){
						elem.appendChild(e);
						append = true;
					}
				}
			}			
			
			if (append){
				elem.setAttribute(CHILD_ATT, "1");
				parent.appendChild(elem);
			}
		}
		
	}

	/**
	 * @param applicationMembers is used to hold the ModuleMembers that are added to applications within an application
	 */
	protected Element renderApplication(MetaData md, MetaDataManager metaDataMgr, Document doc, HashMap applicationMembers){
		String closeImg = MenuUtil.imageFolderClose;
		String openImg = MenuUtil.imageFolderOpen;
		boolean append = false;
		String name = md.getName();
		String type = "Application";
		String mdId = md.getId();
		if (mdId != null && isUseUniqueIds()){
			mdId = mdId + UNIQUE_ID_EXT_PREFIX + counter + UNIQUE_ID_EXT_SUFFIX;
			counter++;
		}
		setExtIdToAppend(mdId);
		String widgetId = mdId;
		
		if (addTypeToId && type != null && type.length() > 0){
			widgetId = type + "-" + widgetId;
		}
		currentApplication = mdId;
		if (currentHost != null){//its a host tree
			widgetId = "Host-" + currentHost + "^" + widgetId;
		}
		name = name == null ? "" : name.replaceAll("\"", "\'");
		name =  name.replaceAll("\\\\", "\\\\\\\\");
		
		Element elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		
		String[] metaDatas = null;
	
		//first process all associated metadatas
		metaDatas = metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(), "MetaData");
		MetaData child = null;
		String childId = null;
		for (int i = 0; metaDatas != null && i < metaDatas.length; i++){
			childId = metaDatas[i];
			child = metaDataMgr.getMetaData(childId);
			if (child != null){
				Element e = renderApplication(child, metaDataMgr, doc, applicationMembers);
				if (e != null){
					elem.appendChild(e);
					append = true;
				}
			}
		}
		
		//add all configured application logs
		String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(), "Module");
		modules = ModuleMembersUtil.updateModules(modules, true);
		String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(), "Log");
		logs = ModuleMembersUtil.updateLogs(modules, logs, true);
		
		Module mod = null;
		for (int j = 0; modules != null && j < modules.length; j++){
			try{
				mod = getModuleFromId(modules[j]);
			}catch (Exception e){
				
			}
			// In dashboard mode a folder must pass checkMember and a log must carry its
			// use-in-dashboard mark.
			if (mod != null && (!isOnlyUseInDashboard() || checkMember(mod, null))){
				// The application's own id is passed explicitly, so its members keep it as their
				// prefix even though nested calls have changed extIdToAppend. Passing false
				// records each member for the later "other" pass without skipping any here.
				Element e = renderModuleMember(mod, doc, false, null, mdId, new HashMap(), applicationMembers, false);
				if (e != null){
					elem.appendChild(e);
					append = true;
				}
			}
		}

		ModuleMember log = null;
		for (int j = 0; logs != null && j < logs.length; j++){				
			try{
				log = SiteManagment.getInstance().getModuleMember(logs[j]);
			}catch (Exception e){
			}
			if (log != null && (!isOnlyUseInDashboard() || log.isUseInDashboard())){
				Element e = renderModuleMember(log, doc, false, null, mdId, new HashMap(), applicationMembers, false);
				if (e != null){
					elem.appendChild(e);
					append = true;
				}
			}
		}		
		// The application context is cleared so later host-tree ids stop carrying this
		// application.
		currentApplication = null;
		if (append){
			elem.setAttribute(CHILD_ATT, "1");
			return elem;
		}
		return null;
	}
	
	public String getHostsTreeXML(){
		return getHostsTreeXML(false);
	}
	
	/**
	 * Renders all hosts under a tree element with id "0". With includeChildren, each host's
	 * folders and logs are rendered right away instead of on demand.
	 */
	public String getHostsTreeXML(boolean includeChildren){
		Document doc = null;
		Element elem = null;
		try{
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, "0");
			renderHosts(doc, elem, includeChildren);
			return XMLUtil.getXml(elem, true);
		}catch (Exception e){
			log.error("Failed to create hosts tree xml", e);
			return null;
		}
	}
	
	/**
	 * On first use, loads the hosts and installs a host-based member checker for every later
	 * checkMember call. Hosts are sorted case-insensitively, so "beta" and "Alpha" appear as Alpha
	 * then beta. Errors are printed and stop the listing.
	 */
	protected void renderHosts(Document doc, Element parent, boolean includeChildren){
		try{
			if (hosts == null){
				hosts = HostsManager.getInstance().getHosts(true);
				HostModuleMemberChecker checker = new HostModuleMemberChecker(hosts);
				setModuleMemberChecker(checker);
				if (hosts == null){
					return;
				}
			}
			List hostsList = new ArrayList();
			hostsList.addAll(hosts.keySet());
			if (hostsList.size() > 1){
				Collections.sort(hostsList, new Comparator(){
					public int compare(Object arg0, Object arg1) {
						String host0 = (String)arg0;
						String host1 = (String)arg1;
						return host0.toLowerCase().compareTo(host1.toLowerCase());
					}					
				});
			}
			String host = null;
			HostInfo hostInfo = null;
			Element e = null;
			for (int i = 0; i < hostsList.size(); i++){
				host = (String)hostsList.get(i);
				hostInfo = (HostInfo)hosts.get(host);
				
				e = renderHost(hostInfo, doc, includeChildren);
				if (e != null){
					parent.appendChild(e);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders one host's branch: its applications, then an "other" node for the host's members not
	 * tied to any application. It needs hosts and a HostModuleMemberChecker to be set already, as
	 * renderHosts does; otherwise the failure is logged and null is returned.
	 */
	public String getHostTreeXML(String host){
		Document doc = null;
		Element elem = null;
		String widgetId = "Host-" + host;
		try{
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, widgetId);
			elem.setAttribute(OPEN_ATT, "true");
			HostInfo hostInfo = null;
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			HashMap metadatas = null;
			// currentHost makes every id in this branch start with "Host-<host>^", and the checker
			// is pointed at the same host.
			currentHost = host;
			hostInfo = (HostInfo)hosts.get(host);
			HashMap applicationMembers = new HashMap();
			if (hostInfo != null){
				//get all the metadatas and add them to the tree
				((HostModuleMemberChecker)moduleMemberChecker).setCurrentHost(host);
				metadatas = hostInfo.getMetadatas();
				if (metadatas.size() > 0){					
					MetaData md = null;
					for (Iterator iter = metadatas.values().iterator(); iter.hasNext();){
						md = (MetaData)iter.next();
						Element e = renderApplication(md, metaDataMgr, doc, applicationMembers);
						if (e != null){
							elem.appendChild(e);
						}	

					}
				}
				

				String closeImg = MenuUtil.imageFolderClose;
				String openImg = MenuUtil.imageFolderOpen;
				// The "other" node gets its own counter-suffixed application id, so its members'
				// ids differ from those under real applications.
				currentApplication = "other" + UNIQUE_ID_EXT_PREFIX + counter + UNIQUE_ID_EXT_SUFFIX;
				counter++;

				Element e = doc.createElement(XTREE_ITEM_TAG);
				e.setAttribute(TEXT_ATT, "other");
				e.setAttribute(ID_ATT, "Host-" + currentHost + "^" + "Application-" + currentApplication);
				e.setAttribute(IMAGE0_ATT, closeImg);
				e.setAttribute(IMAGE1_ATT, openImg);
				e.setAttribute(IMAGE2_ATT, closeImg);
				e.setAttribute(CHILD_ATT, "1");

				//add all not configured application logs
				HashMap logsMap = new HashMap();
				HashMap modulesMap = new HashMap();
				metaDataMgr.getNonAssociatedModuleMembers(null, modulesMap, logsMap, false);
				String[] modules = (String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
				String[] logs = (String[])logsMap.keySet().toArray(new String[logsMap.size()]);
				List cleanLogsList = new ArrayList();
				List cleanModulesList = new ArrayList();
				List logsList = hostInfo.getLogIds();
				if (logsList != null){
					cleanLogsList.addAll(logsList);
				}
				List modulesList = hostInfo.getModuleIds();
				if (modulesList != null){
					cleanModulesList.addAll(modulesList);
				}
				
				HashSet usedModules = new HashSet();
				Module mod = null;
				boolean hasChildren = false;
				for (int j = 0; modules != null && j < modules.length; j++){
					try{
						// Only unassigned folders and logs that also appear in this host's own id
						// lists are rendered.
						if (!cleanModulesList.contains(modules[j])){
							continue;
						}
						mod = getModuleFromId(modules[j]);
					}catch (Exception exc){
						
					}
					if (mod != null){
						Element ee = renderModuleMember(mod, doc, false, null, currentApplication);
						if (ee != null){
							e.appendChild(ee);
							usedModules.add(mod.getId());
							hasChildren = true;
						}
					}
				}

				ModuleMember log = null;
				for (int j = 0; logs != null && j < logs.length; j++){
					if (!cleanLogsList.contains(logs[j])){
						continue;
					}
					try{
						log = SiteManagment.getInstance().getModuleMember(logs[j]);
					}catch (Exception exc){
					}
					if (log != null){
						Element ee = renderModuleMember(log, doc, false, null, currentApplication);
						if (ee != null){
							e.appendChild(ee);
							hasChildren = true;
						}
					}
				}			
				currentApplication = null;
				
				// The "other" node is kept when it has children, or when empty containers are
				// rendered anyway.
				if (hasChildren || isRenderEmptyContainerNodes()){
					e.setAttribute(CHILD_ATT, "1");
					elem.appendChild(e);
				}
			}
			currentHost = null;
			((HostModuleMemberChecker)moduleMemberChecker).setCurrentHost(null);
			return XMLUtil.getXml(elem, true);
		}catch (Exception e){
			log.error("Failed to create host tree xml of host " + host, e);
			return null;
		}		
	}
	
	/**
	 * Builds a host item with id "Host-<host>". A host with no log ids is dropped unless it is
	 * used in the dashboard. Selected hosts are marked selected, and also checked when they end up
	 * without children.
	 */
	protected Element renderHost(HostInfo hostInfo, Document doc, boolean includeChildren){
		if (hostInfo == null){
			return null;
		}
		String host = hostInfo.getHost();
		String closeImg = MenuUtil.imageFolderClose;
		String openImg = MenuUtil.imageFolderOpen;
		String name = hostInfo.getName();
		String hostId = host;
		String widgetId = "Host-" + hostId;
		name = name == null ? "" : name.replaceAll("\"", "\'");
		name =  name.replaceAll("\\\\", "\\\\\\\\");
		Element elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		boolean hasChildren = false;
		
		hasChildren = hostInfo.getLogIds() != null && !hostInfo.getLogIds().isEmpty();
		boolean isUseInDashboard = HostsManager.getInstance().isUseInDashboard(hostInfo);
		if (hasChildren){
			elem.setAttribute(CHILD_ATT, "1");
		}else if (!isUseInDashboard){
			return null;
		}
		if (selectedHosts != null && (selectedHosts.containsKey(hostId) || selectedHosts.containsKey(widgetId))){
			elem.setAttribute(SELECTED_ATT, "1");
			if (!hasChildren){
				elem.setAttribute(CHECKED_ATT, "1");
			}
		}
		// With includeChildren the host's members are rendered right away. If none survive, the
		// host is dropped unless it is used in the dashboard, and is otherwise turned into a leaf
		// with the child flag "0".
		if (hasChildren && includeChildren){
			boolean result = renderHostChildren(hostInfo, doc, elem);
			if (!result){
				if (!isUseInDashboard){
					return null;
				}
				elem.setAttribute(CHILD_ATT, "0");
				if (selectedHosts != null && (selectedHosts.containsKey(hostId) || selectedHosts.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT, "1");
				}
			}
		}
		return elem;		
	}
	
	/**
	 * Renders the host's folders and logs directly under parent, using the host id as the
	 * extension id. In dashboard mode, checkMember is limited to the host's own ids and given
	 * extType "Host", so the metadata test is skipped. Returns whether anything was appended.
	 */
	protected boolean renderHostChildren(HostInfo hostInfo, Document doc, Element parent){
		String serverId = hostInfo.getId();
		setExtIdToAppend(serverId);
		boolean find = false;
		List moduleIdsList = hostInfo.getModuleIds();
		String[] modules = null;
		HashSet members = isOnlyUseInDashboard() ? new HashSet() : null;
		if (moduleIdsList != null){
			modules = (String[])moduleIdsList.toArray(new String[moduleIdsList.size()]);
			if (members != null){
				for (int i = 0; i < modules.length; i++){
					members.add(modules[i]);
				}
			}
		}
		modules = ModuleMembersUtil.updateModules(modules, true);
		List logIdsList = hostInfo.getLogIds();
		String[] logs = null;
		if (logIdsList != null){
			logs = (String[])logIdsList.toArray(new String[logIdsList.size()]);
			if (members != null){
				for (int i = 0; i < logs.length; i++){
					members.add(logs[i]);
				}
			}
		}
		logs = ModuleMembersUtil.updateLogs(modules, logs, true);		
		
		Module mod = null;
		for (int j = 0; modules != null && j < modules.length; j++){
			try{
				mod = getModuleFromId(modules[j]);
			}catch (Exception exc){
				
			}
			if (mod != null && (!isOnlyUseInDashboard() || checkMember(mod, hostInfo.getHost(), "Host", members))){
				// A null appMembers turns off duplicate tracking across the host's members.
				Element ee = renderModuleMember(mod, doc, false, null, serverId, new HashMap(), null, false);
				if (ee != null){
					parent.appendChild(ee);
					find = true;
				}
			}
		}

		ModuleMember log = null;
		for (int j = 0; logs != null && j < logs.length; j++){				
			try{
				log = SiteManagment.getInstance().getModuleMember(logs[j]);
			}catch (Exception e){
			}
			if (log != null && (!isOnlyUseInDashboard() || log.isUseInDashboard())){
				Element ee = renderModuleMember(log, doc, false, null, serverId, new HashMap(), null, false);
				if (ee != null){
					parent.appendChild(ee);
					find = true;
				}
			}
		}
		return find;
	}
	
	/**
	 * Converts "Type-id" strings into the renderer's modules and logs maps. "Log-17" adds log
	 * "17", "Module-5" adds module "5", and other types or strings ending in a dash are ignored.
	 * The ancestors are then added so the selections open, and the new maps replace the
	 * renderer's.
	 */
	public static void updateRendrerMembers(ModuleMemberRenderer renderer, Set members){
		if (renderer == null || members == null){
			return;
		}
		Iterator it = members.iterator();
		String s = null;
		int index = -1;
		String id = null;
		String type = null;
		HashMap modules = new HashMap();
		HashMap logs = new HashMap();

		
		while (it.hasNext()){
			s = (String)it.next();
			index = s.indexOf("-");
			if (index != -1 && index != s.length() - 1){
				type = s.substring(0, index);
				id = s.substring(index + 1);
				if (type.equals("Log")){
					logs.put(id, id);
				}else if (type.equals("Module")){
					modules.put(id, id);
				}
			}
			
		}
		addModuleMemberParents(modules, logs);
		
		renderer.setModules(modules);
		renderer.setLogs(logs);
	}
	
	/*
	 * module -> modules collection
	 * logs -> String type collection
	 */
	public static void updateSelectedModules(HashMap selectedModules, HashMap modules, HashMap logs, UserContext userContext){
		SiteManagment mgmt = SiteManagment.getInstance();
		
		Module[] roots = mgmt.getRoots();
		if (roots != null){
			Module root = null;
			for (int i = 0; i < roots.length; i++){
				root = roots[i];
				isModuleSelected(mgmt, root, selectedModules, modules, logs, userContext);
			}
		}
	}
	
	/**
	 * @return 0 for all logs of module are not selected, 1 - all logs of module are selected, 2 - only some children are selected
	 */
	public static int isModuleSelected(SiteManagment mgmt, Module module, HashMap selectedModules, HashMap modules, HashMap logs, UserContext userContext){
		List members = module.getModuleMembers();
		int count = 0;
		ModuleMember member = null;
		int result = -1;
		for (int i = 0; i < members.size(); i++){
			member = (ModuleMember)members.get(i);
			if (member.getType().equals("Log")){
				if (logs != null && logs.containsKey(member.getId())){
					count++;
				}
			}else if (member.getType().equals("Module")){
				try{
					Module mod = mgmt.getModuleFromId(member.getId());
					if (mod != null){
						int childResult = isModuleSelected(mgmt, mod, selectedModules, modules, logs, userContext);
						if (childResult == 1){
							count++;
							// Fully selected subfolders are recorded here by their parent. The
							// folder passed in at the top is never added to selectedModules by
							// this method.
							selectedModules.put(member.getId(), member.getId());
						}else if (childResult == 2){
							result = childResult;
						}
					}
				}catch (Exception e){
					log.error("Failed to get module " + member.getId(), e);
				}
			}
		}
		if ((count > 0 && count < members.size()) || result == 2){
			//not all children of module are selected 
			modules.put(module.getId(), module.getId());
			return 2;
		}else if (count == 0){
			return 0;
		}
		return 1;
	}
	
	public static String getIdFromUniqueId(String id){
		if (id == null){
			return id;
		}
		
		id = id.replaceAll(UNIQUE_ID_EXT_PATTERN, "");
		return id;
	}
	
	/**
	 * Drops everything up to and including the first "^": "Host-h^Log-17" gives "Log-17". An id
	 * without "^" comes back whole.
	 */
	public static String getIdFromHostId(String id){
		if (id == null){
			return id;
		}
		int index = id.indexOf("^");
		id = id.substring(index + 1);
		return id;
	}
	
	/**
	 * Returns the host part including its "Host-" prefix, such as "Host-h", or null when the id
	 * has no "^".
	 */
	public static String getHostFromHostId(String id){
		if (id == null){
			return id;
		}
		int index = id.indexOf("^");
		if (index == -1){
			return null;
		}
		id = id.substring(0, index);
		return id;
	}
	
	
	/**
	 * Gives the same images renderModuleMember uses for folders and plain logs: closed for im0 and
	 * im2, open for im1. Any other image attribute gives an empty string, and types other than
	 * "Module" always get the document image.
	 */
	public static String getImageForType(String zalmerioType, String imgType, String baseDir){
		if (baseDir == null){
			baseDir = "";
		}
		boolean mergeLog = false;
		String img ="";
		if (imgType.equals(IMAGE0_ATT) || imgType.equals(IMAGE2_ATT)){
			img = zalmerioType.equals("Module") ? MenuUtil.imageFolderClose : (mergeLog ? MenuUtil.imageMergeDoc : MenuUtil.imageDoc);
		}else if (imgType.equals(IMAGE1_ATT)){
			img = zalmerioType.equals("Module") ? MenuUtil.imageFolderOpen : (mergeLog ? MenuUtil.imageMergeDoc : MenuUtil.imageDoc);
		}		
		return img;
	}
	
	/**
	 * Restarts the suffix numbering used for unique ids.
	 */
	public void resetCounter(){
		counter = 0;
	}
	
	/**
	 * Restores most settings so the instance can render another tree. Unique ids are turned on
	 * here, while a newly constructed renderer starts with them off. hosts, remoteModules,
	 * userDatas, emptyModulesToAdd and the phantom settings keep their values.
	 */
	public void reset(){
		mod = null;
		userContext = null;
		modules = null;
		logs = null;
		filters = null;
		addTypeToId = true;
		disable = false;
		treeNodeExists = false;
		disabledModules = null;
		disabledLogs = null;
		modulesToDisplay = null;
		logsToDisplay = null;
		selectedModules = null;
		selectedLogs = null;
		selectedHosts = null;
		logTypesToIgnore = null;
		modsRadio = false;
		logsRadio = false;
		filtersRadio = false;
		showRootFilter = true;
		showFilters = false;
		showFiltersRisk = false;
		showEnterpriseNodes = false;
		showEnterpriseNodeOnly = false;
		xplgNodeId = null;
		xplgNode = null;
		addParentIdToNodeId = false;
		treeRootId = "0";
		extIdToAppend = null;
		extType = "MetaData";
		createWholeTree = false; 
		removeEmptyFolders = false;
		showRootModule = true;
		logsMapOnlyOpen = false;
		moduleMemberChecker = null;
		useUniqueIds = true;
		counter = 0;
		rootIdCounter = -1;
		//----- for hosts -----
		currentHost = null;
		currentApplication = null;
		applicationIdCounter = -1;
		renderers = new HashMap();
	}
	
	/**
	 * Returns a new set with each id passed through ZalmerioUtil.removeAppFromId; ids that become
	 * equal collapse into one entry, and a null set gives null.
	 */
	public static HashSet removeAppIds(HashSet set){
		if (set == null){
			return null;
		}
		HashSet result = new HashSet();
		Iterator it = set.iterator();
		String id = null;
		while (it.hasNext()){
			id = (String)it.next();
			id = ZalmerioUtil.removeAppFromId(id);
			result.add(id);
		}
		return result;
	}
	
	/**
	 * Hook for subclasses; returns null here.
	 */
	public String addModuleMember(String parentId, ModuleMember member){
		return null;
	}
	
	/**
	 * Registered renderers are keyed by their getType value, so a second renderer of the same type
	 * replaces the first.
	 */
	public void addRenderer(ModuleMemberRenderer renderer){
		if (renderer != null){
			renderers.put(renderer.getType(), renderer);
		}
	}
	
	public void removeRenderer(String type){
		renderers.remove(type);
	}

	public boolean isRemoveEmptyFolders() {
		return removeEmptyFolders;
	}

	public void setRemoveEmptyFolders(boolean removeEmptyFolders) {
		this.removeEmptyFolders = removeEmptyFolders;
	}

	public boolean isShowRootModule() {
		return showRootModule;
	}

	public void setShowRootModule(boolean showRootModule) {
		this.showRootModule = showRootModule;
	}
	
	public HashMap getFilters(){
		return filters;
	}
	
	public void setFilters(HashMap filters){
		this.filters = filters;
	}

	public boolean isLogsMapOnlyOpen() {
		return logsMapOnlyOpen;
	}

	public void setLogsMapOnlyOpen(boolean logsMapOnlyOpen) {
		this.logsMapOnlyOpen = logsMapOnlyOpen;
	}

	public boolean isShowFiltersRisk() {
		return showFiltersRisk;
	}

	public void setShowFiltersRisk(boolean showFiltersRisk) {
		this.showFiltersRisk = showFiltersRisk;
	}

	public boolean isFiltersRadio() {
		return filtersRadio;
	}

	public void setFiltersRadio(boolean filtersRadio) {
		this.filtersRadio = filtersRadio;
	}

	public XplgNode getXplgNode() {
		return xplgNode;
	}

	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}

	public boolean isAddTypeToId() {
		return addTypeToId;
	}
	
	public void setAddTypeToId(boolean addTypeToId){
		this.addTypeToId = addTypeToId;
	}
	
	public boolean isDisable() {
		return disable;
	}
	
	public void setDisable(boolean disable){
		this.disable = disable;
	}
	
	public HashMap getDisabledLogs() {
		return disabledLogs;
	}

	public void setDisabledLogs(HashMap disabledLogs) {
		this.disabledLogs = disabledLogs;
	}

	public HashMap getDisabledModules() {
		return disabledModules;
	}

	public void setDisabledModules(HashMap disabledModules) {
		this.disabledModules = disabledModules;
	}

	public HashMap getLogs() {
		return logs;
	}

	public void setLogs(HashMap logs) {
		this.logs = logs;
	}

	public boolean isLogsRadio() {
		return logsRadio;
	}

	public void setLogsRadio(boolean logsRadio) {
		this.logsRadio = logsRadio;
	}

	public HashMap getLogsToDisplay() {
		return logsToDisplay;
	}

	public void setLogsToDisplay(HashMap logsToDisplay) {
		this.logsToDisplay = logsToDisplay;
	}

	public HashMap getSelectedLogs() {
		return selectedLogs;
	}

	public void setSelectedLogs(HashMap selectedLogs) {
		this.selectedLogs = selectedLogs;
	}

	public HashMap getSelectedModules() {
		return selectedModules;
	}

	public void setSelectedModules(HashMap selectedModules) {
		this.selectedModules = selectedModules;
	}

	public HashMap getSelectedHosts() {
		return selectedHosts;
	}

	public void setSelectedHosts(HashMap selectedHosts) {
		this.selectedHosts = selectedHosts;
	}

	public HashSet getLogTypesToIgnore() {
		return logTypesToIgnore;
	}

	public void setLogTypesToIgnore(HashSet logTypesToIgnore) {
		this.logTypesToIgnore = logTypesToIgnore;
	}
	
	
	/**
	 * A null or empty array turns log-type filtering off entirely, rather than leaving an empty
	 * set.
	 */
	public void setLogTypesToIgnore(String[] types){
		if (types == null || types.length == 0){
			logTypesToIgnore = null;
			return;
		}
		logTypesToIgnore = new HashSet();
		for (int i = 0; i < types.length; i++){
			logTypesToIgnore.add(types[i]);
		}
	}

	public Module getMod() {
		return mod;
	}

	public void setMod(Module mod) {
		this.mod = mod;
	}

	public boolean isModsRadio() {
		return modsRadio;
	}

	public void setModsRadio(boolean modsRadio) {
		this.modsRadio = modsRadio;
	}

	public HashMap getModules() {
		return modules;
	}

	public void setModules(HashMap modules) {
		this.modules = modules;
	}

	public HashMap getModulesToDisplay() {
		return modulesToDisplay;
	}

	public void setModulesToDisplay(HashMap modulesToDisplay) {
		this.modulesToDisplay = modulesToDisplay;
	}

	public boolean isTreeNodeExists() {
		return treeNodeExists;
	}

	public void setTreeNodeExists(boolean treeNodeExists) {
		this.treeNodeExists = treeNodeExists;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isShowRootFilter() {
		return showRootFilter;
	}

	public void setShowRootFilter(boolean showRootFilter) {
		this.showRootFilter = showRootFilter;
	}

	public boolean isShowFilters() {
		return showFilters;
	}

	public void setShowFilters(boolean showFilters) {
		this.showFilters = showFilters;
	}

	public boolean isShowEnterpriseNodes() {
		return showEnterpriseNodes;
	}

	public void setShowEnterpriseNodes(boolean showEnterpriseNodes) {
		this.showEnterpriseNodes = showEnterpriseNodes;
	}

	public boolean isShowEnterpriseNodeOnly() {
		return showEnterpriseNodeOnly;
	}

	public void setShowEnterpriseNodeOnly(boolean showEnterpriseNodeOnly) {
		this.showEnterpriseNodeOnly = showEnterpriseNodeOnly;
	}

	public String getXplgNodeId() {
		return xplgNodeId;
	}

	public void setXplgNodeId(String xplgNodeId) {
		this.xplgNodeId = xplgNodeId;
	}

	public boolean isAddParentIDToNodeId() {
		return addParentIdToNodeId;
	}

	public void setAddParentIdToNodeId(boolean addParentIdToNodeId) {
		this.addParentIdToNodeId = addParentIdToNodeId;
	}

	public ModuleMemberRendererMemberChecker getModuleMemberChecker() {
		return moduleMemberChecker;
	}

	public void setModuleMemberChecker(ModuleMemberRendererMemberChecker moduleMemberChecker) {
		this.moduleMemberChecker = moduleMemberChecker;
	}

	public boolean isUseUniqueIds() {
		return useUniqueIds;
	}

	public void setUseUniqueIds(boolean useUniqueIds) {
		this.useUniqueIds = useUniqueIds;
	}

	public int getRootIdCounter() {
		return rootIdCounter;
	}

	public void setRootIdCounter(int rootIdCounter) {
		this.rootIdCounter = rootIdCounter;
	}

	public HashMap getHosts() {
		return hosts;
	}

	public void setHosts(HashMap hosts) {
		this.hosts = hosts;
	}

	public String getCurrentHost() {
		return currentHost;
	}

	public void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}

	public String getCurrentApplication() {
		return currentApplication;
	}

	public void setCurrentApplication(String currentApplication) {
		this.currentApplication = currentApplication;
	}

	public int getApplicationIdCounter() {
		return applicationIdCounter;
	}

	public void setApplicationIdCounter(int applicationIdCounter) {
		this.applicationIdCounter = applicationIdCounter;
	}


	public String getType() {
		return MODULE_MEMBER_RENDERER_TYPE;
	}

	public boolean isCheckApplicationMembers() {
		return checkApplicationMembers;
	}

	public void setCheckApplicationMembers(boolean checkApplicationMembers) {
		this.checkApplicationMembers = checkApplicationMembers;
	}

	public boolean isRenderEmptyContainerNodes() {
		return renderEmptyContainerNodes;
	}

	public void setRenderEmptyContainerNodes(boolean renderEmptyContainerNodes) {
		this.renderEmptyContainerNodes = renderEmptyContainerNodes;
	}

	public boolean isShowModulesOnly() {
		return showModulesOnly;
	}

	public void setShowModulesOnly(boolean showModulesOnly) {
		this.showModulesOnly = showModulesOnly;
	}

	public boolean isOpenRootModule() {
		return openRootModule;
	}

	public void setOpenRootModule(boolean openRootModule) {
		this.openRootModule = openRootModule;
	}

	public boolean isOpenRootStorageModule() {
		return openRootStorageModule;
	}

	public void setOpenRootStorageModule(boolean openRootStorageModule) {
		this.openRootStorageModule = openRootStorageModule;
	}


	public HashSet getModulesToIgnore() {
		return modulesToIgnore;
	}


	public void setModulesToIgnore(HashSet modulesToIgnore) {
		this.modulesToIgnore = modulesToIgnore;
	}


	public HashSet getLogsToIgnore() {
		return logsToIgnore;
	}


	public void setLogsToIgnore(HashSet logsToIgnore) {
		this.logsToIgnore = logsToIgnore;
	}


	public HashMap getRemoteModules() {
		return remoteModules;
	}


	public void setRemoteModules(HashMap remoteModules) {
		this.remoteModules = remoteModules;
	}
	
	
	/**
	 * is used to add the value to custom modulemember types that are in use
	 */
	public HashMap getUserDatas() {
		return userDatas;
	}


	public void setUserDatas(HashMap userDatas) {
		this.userDatas = userDatas;
	}
	
	/**
	 * Creates the map and the per-type list on demand and appends the entry, so several entries of
	 * one type keep their order.
	 */
	public void addUserData(String type, String name, String value){
		if (userDatas == null){
			userDatas = new HashMap();
		}
		List list = (List)userDatas.get(type);
		if (list == null){
			list = new ArrayList();
			userDatas.put(type, list);
		}
		list.add(new ModuleMemberUserData(name, value));
	}


	public List getEmptyModulesToAdd() {
		return emptyModulesToAdd;
	}


	public void setEmptyModulesToAdd(List emptyModulesToAdd) {
		this.emptyModulesToAdd = emptyModulesToAdd;
	}
	
	public boolean isAddStorageIndication() {
		return addStorageIndication;
	}


	public void setAddStorageIndication(boolean addStorageIndication) {
		this.addStorageIndication = addStorageIndication;
	}


	public boolean isHideRootModuleIfNoStorageModule() {
		return hideRootModuleIfNoStorageModule;
	}


	public void setHideRootModuleIfNoStorageModule(boolean hideRootModuleIfNoStorageModule) {
		this.hideRootModuleIfNoStorageModule = hideRootModuleIfNoStorageModule;
	}


	public boolean isCheckEditPermissions() {
		return checkEditPermissions;
	}


	public void setCheckEditPermissions(boolean checkEditPermissions) {
		this.checkEditPermissions = checkEditPermissions;
	}


	public boolean isShowSyslogsRootFolder() {
		return showSyslogsRootFolder;
	}


	public void setShowSyslogsRootFolder(boolean showSyslogsRootFolder) {
		this.showSyslogsRootFolder = showSyslogsRootFolder;
	}


	public boolean isShowHttpListenersRootFolder() {
		return showHttpListenersRootFolder;
	}


	public void setShowHttpListenersRootFolder(boolean showHttpListenersRootFolder) {
		this.showHttpListenersRootFolder = showHttpListenersRootFolder;
	}


	public boolean isOnlyUseInDashboard() {
		return onlyUseInDashboard;
	}


	public void setOnlyUseInDashboard(boolean onlyUseInDashboard) {
		this.onlyUseInDashboard = onlyUseInDashboard;
	}


	public boolean isAllowPhantomModules() {
		return allowPhantomModules;
	}


	public void setAllowPhantomModules(boolean allowPhantomModules) {
		this.allowPhantomModules = allowPhantomModules;
	}


	public HashMap<String, Module> getPhantomModules() {
		return phantomModules;
	}


	public void setPhantomModules(HashMap<String, Module> phantomModules) {
		this.phantomModules = phantomModules;
	}
}
