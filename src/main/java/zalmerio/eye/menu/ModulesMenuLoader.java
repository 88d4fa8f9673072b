/*
 * Builds the module tree for a user from the site's module hierarchy. creatMutableNodeFromElement
 * reads the storage and hide-if-empty flags from the XML element and picks the root module and a
 * user context. It then calls creatMutableNodeFromModule, which walks modules breadth-first and
 * turns each member into a node through createFromModuleMember and MenuUtil. Only the root and the
 * modules in the environment's treeModules set get their children expanded.
 * createMutableNodeFromLog builds a single log node with its sorted filters, optionally inside a
 * "Filters" folder and with health weights in the names. Flags are instance state: the element
 * method sets isStorage and hideIfEmpty, and later calls read them.
 */
package zalmerio.eye.menu;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleFilterMember;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.menu.ver.ModulesUpgrade;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * This class helps to create a tree structure from the XML file that contains module definition.
 */
public class ModulesMenuLoader implements MutableCreator {

	static Logger log = Logger.getLogger(ModulesMenuLoader.class);
	/**
	 * Attribute names read from the root element. FILTER_KEY_DATA is the environment temp
	 * attribute copied into filterFocusData.
	 */
	public final String IS_STORAGE_ATT = "isStorage";
	public final String HIDE_IF_EMPTY_ATT = "hideIfEmpty";
	public final String FILTER_KEY_DATA = "filterKeyData";

	protected String filterFocusData = null;

	private static boolean showFiltersDefault = true;

	public static final String TREE_MODULES = "treeModules";

	static {
		String str = Configuration.getInstance().getPropertiesManager().getProperty("lazyTree");
		// Only the exact string "true" turns filters on; the value is "true" when the key is
		// absent. For example, "TRUE" disables them for every new instance.
		str = Configuration.getInstance().getPropertiesManager().getProperty("includeFiltersInModuleTree", "true");
		showFiltersDefault = str != null && str.equals("true");			
	}
	
	/**
	 * Each instance starts from the static default, and setShowFilters can change it before a
	 * build.
	 */
	protected boolean showFilters = showFiltersDefault;
	protected boolean showRootFilter = true;
	/**
	 * When true, filter names in createMutableNodeFromLog get their health weights appended.
	 */
	protected boolean showFiltersRisk = false;
	protected boolean isStorage = false;
	protected boolean hideIfEmpty = false;

	protected boolean showSyslogsRootFolder = false;

	/**
	 * creates tree model from the root element
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
		// These flags must be set before the root lookup, because isStorage decides both the root
		// id and the environment attribute key used later.
		setStorage(XMLUtil.getAttribute(elem, IS_STORAGE_ATT, false));
		setHideIfEmpty(XMLUtil.getAttribute(elem, HIDE_IF_EMPTY_ATT, false));
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			Module mod = null;
			if (isStorage()) {
				mod = mgmt.getModuleFromId("rootModule_STORAGE");
			} else {
				mod = mgmt.getModuleFromId("rootModule");
			}
			// If there is no root module, no tree is built and null is returned.
			if (mod == null)
				return null;

			UserContext userContext;
			// With an environment, the user context and filter focus come from it. Without one, a
			// new context is built around the given user.
			if (env != null) {
				filterFocusData = (String) env.getTempAttribute(FILTER_KEY_DATA);
				userContext = env.getUserContext();
			} else {
				userContext = new UserContext();
				userContext.setUser(user);
			}

			return creatMutableNodeFromModule(mod, userContext, env);
		} catch (IOException e) {
			log.error("Failed to get root module", e);
		}
		return null;
	}

	/**
	 * creats a mutable node tree from xml root module
	 */
	@SuppressWarnings("unchecked")
	public OMutableTreeNode creatMutableNodeFromModule(Module mod, UserContext userContext, UserEnvironment env) {
		// The set of modules to expand lives in the environment under "treeModules" or
		// "treeModules_STORAGE". If it is absent, it is created and stored, so later builds with
		// this environment get the same set object. Without an environment the set is null, and
		// every module is expanded.
		HashSet treeModules = env != null ? (HashSet)env.getGlobalAttribute(isStorage() ? TREE_MODULES+"_STORAGE" : TREE_MODULES) : null;
		if(env != null && treeModules == null){
			treeModules = new HashSet();
			env.setGlobalAttribute(isStorage() ? TREE_MODULES+"_STORAGE" : TREE_MODULES, treeModules);			
		}
		ODefaultMutableTreeNode root = null;
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			// Modules whose version is not "2.0" are upgraded before their members are read.
			checkForUpgrade(mod);
			Hashtable idToNode = new Hashtable();
			String mmId = null;
			MenuUtil.reloadImageSettings();
			// A member is secured when the user context says it is not editable. With no context,
			// nothing is secured.
			root = createFromModuleMember(mod, userContext != null ? !userContext.isModuleMemberEditable(mod.getId())
					: false);

			// Maps module ids to their nodes, so each dequeued module attaches its children under
			// its own node.
			idToNode.put(mod.getId(), root);
			List nodes = null;
			// The list grows while the loop below runs over it by index. This makes the walk
			// breadth-first, and it ends once no new modules are queued.
			LinkedList modules = new LinkedList();
			modules.add(mod);
			ODefaultMutableTreeNode parent = null;
			ODefaultMutableTreeNode child = null;

			Module cmod = null;
			ModuleMember memb = null;
			String cmodId = null;
			String rootModuleId = isStorage() ? "rootModule_STORAGE" : "rootModule";
			for (int i = 0; i < modules.size(); i++) {
				cmod = (Module) modules.get(i);
				if (cmod == null)
					continue;
				cmodId = cmod.getId();
				parent = (ODefaultMutableTreeNode) idToNode.get(cmodId);
				// A non-root module absent from treeModules is skipped. Its node stays unexpanded,
				// but the hasChildren flag set when it was queued still shows it as expandable.
				if(!cmodId.equals(rootModuleId) && treeModules != null && !treeModules.contains(cmodId))continue;
				parent.setCheckedForChildren(true);
				parent.setIsOpen(true);
				// Members come from the user-context overload, so what the user sees depends on
				// that context.
				nodes = cmod.getModuleMembers(userContext);
				if (nodes != null && nodes.size() > 0) {
					parent.setHasChildren(true);
				}
				if (nodes == null)
					continue;
				for (int t = 0; t < nodes.size(); t++) {
					memb = (ModuleMember) nodes.get(t);
					if (memb == null)
						continue;
					mmId = memb.getId();

					child = createFromModuleMember(memb, userContext != null ? !userContext.isModuleMemberEditable(memb
							.getId()) : false);
					// Children are appended in member order.
					parent.insert(child, parent.getChildCount());
					// A module member whose module cannot be found stays a plain childless node
					// and is not queued.
					if (memb.getType().equals("Module")) {
						Module module = mgmt.getModuleFromId(memb.getId());
						if (log.isDebugEnabled() && module == null) {
							log.debug("No Module member was found for parent - " + parent.getId()
									+ ", the member ID - " + memb.getId());
						}
						if (module == null)
							continue;
						// The hasChildren flag comes from the no-argument getModuleMembers, not
						// the user-context overload used when the module is expanded.
						List list = module.getModuleMembers();
						if (list != null && list.size() > 0) {
							child.setHasChildren(true);
						}
						modules.add(module);
						idToNode.put(mmId, child);
					} else if (showFilters) {
						try {
							List fl = memb.getFilters();
							if (fl != null && fl.size() > 0) {
								child.setHasChildren(true);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			// With hideIfEmpty set, a root that has no children is kept but made invisible.
			if (!root.hasChildren() && isHideIfEmpty()) {
				root.setIsVisible(false);
			}
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			root = new ODefaultMutableTreeNode("modules", "logEyePortal.jsp", "", "rootModule", MenuUtil.imageFolderOpen,
					MenuUtil.imageFolderClose, "");
		}
		return root;
	}

	/**
	 * No environment means no treeModules set, so the whole hierarchy is expanded.
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
		return creatMutableNodeFromElement(elem, user, null);
	}

	/**
	 * The member's own MenuData is used only when its link is non-empty. Otherwise MenuUtil
	 * generates data by member type. For example, a log with no MenuData gets a new MenuData,
	 * whose null link leads to getMenuDataForLog. The node type is "Module" for modules and "Log"
	 * for everything else.
	 */
	public ODefaultMutableTreeNode createFromModuleMember(ModuleMember member, boolean isSecured) {
		ODefaultMutableTreeNode mnode = null;
		MenuData md = member.getMenuData();
		if (md == null) {
			md = new MenuData();
		}
		if (md.getLink() == null || md.getLink().equals("")) {
			if (member.getType().equals("Module")) {
				md = MenuUtil.getMenuDataForModule(member, isSecured, isStorage());
			} else {
				md = MenuUtil.getMenuDataForLog(member, isSecured, isStorage());
			}
		}

		String mmId = member.getId();
		mnode = new ODefaultMutableTreeNode(member.getName(), md.getLink(), "", mmId, md.getImageOpen(), md
				.getImageClose(), md.getPopupKey());
		if (member.getType().equals("Module")) {
			mnode.setType("Module");
		} else {
			mnode.setType("Log");
		}
		if (md.getExtData() != null) {
			mnode.setExtData(md.getExtData());
		}
		// The two root ids get fixed display names, overriding the member's own name.
		if (member.getId().equals("rootModule")) {
			mnode.setName("Folders and Logs");
		} else if (member.getId().equals("rootModule_STORAGE")) {
			mnode.setName("Storage");
		}
		return mnode;
	}

	public void checkForUpgrade(Module mod) {
		if (mod == null)
			return;

		// A null version or any version other than "2.0", ignoring case, triggers the upgrade. For
		// example, "1.5" or a missing version both call updateAll.
		if (mod.getVersion() == null || !mod.getVersion().equalsIgnoreCase("2.0")) {
			new ModulesUpgrade().updateAll(mod);
		}
	}

	/**
	 * This node's id is the bare filter id, unlike the "logId#filterId" leaves built in
	 * createMutableNodeFromLog.
	 */
	public ODefaultMutableTreeNode createFromFilterMember(String logId, ModuleFilterMember filter) {
		ODefaultMutableTreeNode mnode = null;

		MenuData md = MenuUtil.getMenuDataForFilter(logId, filter);

		mnode = new ODefaultMutableTreeNode(filter.getFilterName(), md.getLink(), "", filter.getFilterId(), md
				.getImageOpen(), md.getImageClose(), md.getPopupKey());
		mnode.setType("Filter");
		return mnode;
	}

	@SuppressWarnings("unchecked")
	public OMutableTreeNode createMutableNodeFromLog(LogBrowsingManager lbm, UserContext userContext, UserEnvironment env) {
		HashSet treeModules = env != null ? (HashSet)env.getGlobalAttribute(isStorage() ? TREE_MODULES+"_STORAGE" : TREE_MODULES) : null;
		if(env != null && treeModules == null){
			treeModules = new HashSet();
			env.setGlobalAttribute(isStorage() ? TREE_MODULES+"_STORAGE" : TREE_MODULES, treeModules);			
		}
		ODefaultMutableTreeNode root = null;
		try {
			String empty = "";
			SiteManagment mgmt = SiteManagment.getInstance();

			MenuUtil.reloadImageSettings();
			// The root is the log's own module member node, found by the LogBrowsingManager id.
			ModuleMember logMember = mgmt.getModuleMember(lbm.getId());
			root = createFromModuleMember(logMember, userContext != null ? !userContext.isModuleMemberEditable(lbm.getId())
					: false);

			if (showFilters) {

				// The node is marked as loaded and open only when filters are shown.
				root.setCheckedForChildren(true);
				root.setIsOpen(true);
				try {
					List fl = logMember.getFilters();
					if (fl != null && fl.size() > 0) {

						// Sorts the list returned by getFilters itself, by filter name.
						Collections.sort(fl, new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								if (o1 == null)
									return -1;
								if (o2 == null)
									return 1;

								ModuleFilterMember mfm1 = (ModuleFilterMember) o1;
								ModuleFilterMember mfm2 = (ModuleFilterMember) o2;

								return mfm1.getFilterName().compareTo(mfm2.getFilterName());
							}
						}

								);

						MenuData fdat = MenuUtil.getMenuDataForModFilter(logMember.getId());

						ODefaultMutableTreeNode rootFilter = null;
						// With showRootFilter, the leaves go under a "Filters" folder whose id is
						// the log id plus "f", for example "L1f". Otherwise they attach directly
						// to the log node.
						if (showRootFilter) {
							rootFilter = new ODefaultMutableTreeNode("Filters", fdat.getLink(), "", root.getId() + "f", 
									fdat.getImageOpen(), fdat.getImageClose(), fdat.getPopupKey());
							root.insert(rootFilter, root.getChildCount());
						} else {
							rootFilter = root;
						}

						for (int j = 0; j < fl.size(); j++) {
							ModuleFilterMember mfm = (ModuleFilterMember) fl.get(j);

							String desc = "";

							// Each definition unit whose type has a HealthConfig adds "type -
							// weight". For example, units A with weight 3 and B with weight 5 make
							// the suffix " (A - 3, B - 5)".
							if (showFiltersRisk) {
								FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(mfm.getFilterId());
								if (fc != null) {
									FilterComputationDefUnit[] compArr = fc.getDefUnits();
									if (compArr != null) {
										for (int k = 0; k < compArr.length; k++) {
											FilterComputationDefUnit defUnit = compArr[k];
											if (defUnit != null) {
												HealthConfig healthConfig = ComputationConfiguration.getInstance()
														.getHealthConfig(defUnit.getType());
												if (healthConfig != null) {
													desc = (desc != null ? desc : "") + defUnit.getType();
													desc += " - ";
													desc += defUnit.getWeight();
													if (k < compArr.length - 1) {
														desc += ", ";
													}
												}
											}
										}
										if (desc != null && desc.length() > 0) {
											desc = " (" + desc + ")";
										}
									}
								}
							}

							MenuData fcd = MenuUtil.getMenuDataForFilter(logMember.getId(), mfm);
							String filterName = mfm.getFilterName() + (desc != null && desc.length() > 0 ? desc : "");
							// The leaf id joins the log id and filter id with "#", for example
							// "L1#F2". The leaf gets an empty popup key rather than the one built
							// in fcd.
							ODefaultMutableTreeNode filterLeaf = new ODefaultMutableTreeNode(filterName, fcd
									.getLink(), empty, logMember.getId() + "#" + mfm.getFilterId(), fcd
									.getImageOpen(), fcd.getImageClose(), empty);
							filterLeaf.setType("Filter");
							rootFilter.insert(filterLeaf, rootFilter.getChildCount());
						}

					}
				} catch (Throwable e) {
					log.error("Failed to create node from log", e);
					// don't fail here..
				}
			}

			return root;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * @return the showFilters
	 */
	public boolean isShowFilters() {
		return showFilters;
	}

	/**
	 * @param showFilters
	 *            the showFilters to set
	 */
	public void setShowFilters(boolean showFilters) {
		this.showFilters = showFilters;
	}

	/**
	 * @return the showFiltersRisk
	 */
	public boolean isShowFiltersRisk() {
		return showFiltersRisk;
	}

	/**
	 * @param showFiltersRisk
	 *            the showFiltersRisk to set
	 */
	public void setShowFiltersRisk(boolean showFiltersRisk) {
		this.showFiltersRisk = showFiltersRisk;
	}

	/**
	 * @return the showRootFilter
	 */
	public boolean isShowRootFilter() {
		return showRootFilter;
	}

	/**
	 * @param showRootFilter
	 *            the showRootFilter to set
	 */
	public void setShowRootFilter(boolean showRootFilter) {
		this.showRootFilter = showRootFilter;
	}

	/**
	 * 	the isStorage
	 */
	public boolean isStorage() {
		// Decides the root module id, the environment attribute key and the storage flag passed to
		// MenuUtil.
		return isStorage;
	}

	/**
	 * @param isStorage the isStorage to set
	 */
	public void setStorage(boolean isStorage) {
		// creatMutableNodeFromElement overwrites this from the element. A value set here only
		// lasts for direct calls to the module and log builders.
		this.isStorage = isStorage;
	}

	/**
	 * 	the hideIfEmpty
	 */
	public boolean isHideIfEmpty() {
		return hideIfEmpty;
	}

	/**
	 * @param hideIfEmpty the hideIfEmpty to set
	 */
	public void setHideIfEmpty(boolean hideIfEmpty) {
		// Like isStorage, this is overwritten by creatMutableNodeFromElement from the element
		// attribute.
		this.hideIfEmpty = hideIfEmpty;
	}
}
