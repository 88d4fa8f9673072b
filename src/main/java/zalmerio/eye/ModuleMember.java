/*
 * Holds one configured member of a module tree: its indexing, dashboard, log type, collection,
 * host, policy and storage settings, read from and written to XML attributes. setConfiguration
 * reads the attributes after the superclass has read its own, and updateBasicMemberConfiguration
 * writes them back. getMemberConfiguration adds one child element per entry in the filter list.
 * Permissions are found by walking up through parent modules, and createComputationUnit picks a
 * unit class from the member's type. Indexing checks go to the default adapters of
 * SearchEngineManager.
 */
package zalmerio.eye;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.computation.impl.ModuleComputationUnit;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ModuleMember extends ZalmerioNode {
	private static final Logger log = Logger.getLogger(ModuleMember.class);

	private static final long serialVersionUID = -396696800767496517L;

	public static final String MENU_VERSION = "2.0";

	public static final String COLLECTED_SUFFIX = "_COLLECTED";

	public static final String STORAGE_SUFFIX = "_STORAGE";

	public static final String STORAGE_MODULE_NAME_SUFFIX = " (Storage)";

	public static final String MODULE_MEM_TAG = "ModuleMember";

	public static final String USE_INDEXING_ATT = "useIndexing";

	public static final String USE_IN_DASHBOARD_ATT = "useInDashboard";

	public static final String USE_IN_DASHBOARD_TASK_ATT = "useInDashboardTask";

	public static final String MENU_VER_ATT = "version";

	public static final String LOG_TYPE_ATT = "logType";

	public static final String COLLECTED_ATT = "collected";

	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";

	public static final String HOST_ATT = "host";

	public static final String STORAGE_ID_ATT = "storageId";
	
	private boolean useIndexing = false;
	
	protected boolean useInDashboard = false;
	protected boolean useInDashboardTask = false;
	
	protected String logType = null;
	
	protected boolean collected = false;
	
	protected String host = null;
	
	protected String logCollectionPolicyId = null;
	
	protected String storageId = null;
	
	/**
	 * Starts as the shared immutable empty list, so getMemberConfiguration adds no filter children
	 * until another list is assigned; each element is cast to ModuleFilterMember.
	 */
	public List filters = Collections.EMPTY_LIST;

	/**
	 * Holds whatever the loaded XML carried, but updateBasicMemberConfiguration always writes
	 * MENU_VERSION instead.
	 */
	public String version = null;

	@Override
	public ModuleMemberPermissions getParentPermissions() {
		// Walks upward one parent module at a time and stops at the first that has permissions.
		// For example, a member under A (no permissions) under B (has permissions) gets B's. With
		// no further parent it returns null. On IOException the loop has not yet found
		// permissions, so the result is null after logging.
		ModuleMemberPermissions result = null;
		String parentsId = id;
		try {
			do {
				Module mod = SiteManagment.getInstance().getParentModule(
						parentsId);
				if (mod == null) {
					return result;
				}
				result = mod.getPermissions();
				// Continues the search from this module's id, so the next call returns the parent
				// of this module.
				parentsId = mod.getId();
			} while (result == null);
		} catch (IOException e) {
			log.error(
					"could not get parent permissions of module for " + id, e);
		}
		return result;
	}

	public String getTagName() {
		return MODULE_MEM_TAG;
	}

	/**
	 * The name in lower case, the key under which callers match names without regard to case.
	 */
	public String getLowerCaseName() {
		return getName().toLowerCase();
	}

	/**
	 * Builds on the superclass element and appends the filter children in list order.
	 */
	public Element getMemberConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		for (int i = 0; i < filters.size(); i++) {
			ModuleFilterMember mfm = (ModuleFilterMember) filters.get(i);
			Element e = mfm.getMemberConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The default of true means a missing attribute turns these three flags on, while
		// collected defaults to false.
		setUseIndexing(XMLUtil.getAttribute(elem, USE_INDEXING_ATT, true));
		setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, true));
		setUseInDashboardTask(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_TASK_ATT, true));
		
		// Uses the DOM call directly rather than XMLUtil, so no default value applies here.
		version = elem.getAttribute(MENU_VER_ATT);
		// Interning lets equal values across many members share one String instance.
		if (version != null)
			version = version.intern();
		
		logType = XMLUtil.getAttribute(elem, LOG_TYPE_ATT, null);
		if (logType!=null)
			logType = logType.intern();
		
		setCollected(XMLUtil.getAttribute(elem, COLLECTED_ATT, false));
		
		String policyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null);
		if (policyId!= null)
			policyId = policyId.intern();
			
		setLogCollectionPolicyId(policyId);
		
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		
		storageId = XMLUtil.getAttribute(elem, STORAGE_ID_ATT, null);
		if (storageId != null)
			storageId = storageId.intern();
	}
	
	/**
	 * Writes back what setConfiguration reads, but the dashboard flag goes through
	 * isUseInDashboard. A member whose log type fails ZalmerioUtil's check is therefore saved as
	 * false even when its field is true.
	 */
	protected void updateBasicMemberConfiguration(Document doc, Element elem) {
		super.updateBasicMemberConfiguration(doc, elem);
		elem.setAttribute(USE_INDEXING_ATT, isUseIndexing() ? "true"
				: "false");
		elem.setAttribute(USE_IN_DASHBOARD_ATT, isUseInDashboard() ? "true"
				: "false");
		elem.setAttribute(USE_IN_DASHBOARD_TASK_ATT, isUseInDashboardTask() ? "true"
				: "false");
		elem.setAttribute(MENU_VER_ATT, MENU_VERSION);
		if (logType != null)
			elem.setAttribute(LOG_TYPE_ATT, logType);
		// collected is written only for members of type "Log"; for other types the attribute is
		// left out.
		if (type!=null && type.equals("Log"))
			elem.setAttribute(COLLECTED_ATT, String.valueOf(isCollected()));
		if (logCollectionPolicyId != null)
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
		if (host != null)
			elem.setAttribute(HOST_ATT, host);
		if (storageId != null)
			elem.setAttribute(STORAGE_ID_ATT, storageId);
		
	}

	/**
	 * The String[] parameter shadows the filters list field; only the ids passed in reach the log
	 * unit. "Module" gives a ModuleComputationUnit, "Log" gives a LogComputationUnit that
	 * calculates the given filters, and any other type gives null.
	 */
	public ComputationUnit createComputationUnit(String[] filters) {
		if (getType().equals("Module")) {
			ModuleComputationUnit unit = new ModuleComputationUnit();
			unit.setModuleId(getId());
			return unit;
		} else if (getType().equals("Log")) {
			LogComputationUnit unit = new LogComputationUnit();
			unit.setLbmId(getId());
			unit.setFilterIds(filters);
			unit.setCalculateFilters(true);
			return unit;
		}
		return null;
	}

	public boolean isUseIndexing() {
		return useIndexing;
	}
	
	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	public List getFilters() {
		return filters;
	}

	public void setFilters(List filters) {
	}

	public String getVersion() {
		return version;
	}
	
	public String getLogType() {
		return logType;
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * Orders members by name without regard to case, the same key as getLowerCaseName; passing a
	 * non-member throws ClassCastException.
	 */
	public static class ModuleMemberComp implements Comparator {
		public int compare(Object o1, Object o2) {
			ModuleMember mm1 = (ModuleMember) o1;
			ModuleMember mm2 = (ModuleMember) o2;
			return mm1.getName().toLowerCase().compareTo(
					mm2.getName().toLowerCase());
		}
	}

	public IndexedObject getIndexedObject() {
		return new IndexedObject(this);
	}
	
	/**
	 * Reports false when no default index adapter is configured, instead of failing.
	 */
	public boolean indexingAllowed() {
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		return indexer!=null ? indexer.isIndexedAllowed(getIndexedObject()) : false;
	}
	
	public boolean isTextIndexed() {
		SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		return searcher!=null ? searcher.isIndexed(getIndexedObject()) : false;
	}
	
	/**
	 * Both the stored flag and ZalmerioUtil's check of the log type must pass.
	 */
	public boolean isUseInDashboard() {
		return useInDashboard && ZalmerioUtil.isLogUseInDashboard(getLogType());
	}
	
	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}

	public boolean isUseInDashboardTask() {
		return useInDashboardTask;
	}

	public void setUseInDashboardTask(boolean useInDashboardTask) {
		this.useInDashboardTask = useInDashboardTask;
	}

	public boolean isCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLofCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
	
	public String getStorageId() {
		return storageId;
	}
	
	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}
}
