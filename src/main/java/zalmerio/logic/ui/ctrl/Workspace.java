package zalmerio.logic.ui.ctrl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.ConfigMgr;

public class Workspace implements LogicNode {
	/**
	 * Workspace unique system assigned ID.
	 */
	protected String id;
	
	/**
	 * Workspace user assigned name.
	 */
	protected String name;
	
	/**
	 * Workspace description.
	 */
	protected String description;
	
	/**
	 * Set of data session IDs.
	 */
	protected HashSet sessSet;
	
	/**
	 * Timestamp, when the workspace was last updated.
	 */
	protected long timestamp;

	/**
	 * A set of permissions
	 */
	protected ModuleMemberPermissions permissions;
	
	protected int systemState = 0;
	
	public static final String WORKSPACE = "Workspace";
	
	/**
	 * Default constructor
	 */
	public Workspace() {
		sessSet = new HashSet();
	}

	/**
	 * @return the timestamp.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * @param timestamp The timestamp to set.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp=timestamp;
	}
	
	/**
	 * @see LogicNode#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Sets workspace description.
	 * @param description the description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @see LogicNode#getId()
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Sets workspace unique system assigned identifier.
	 * @param id the id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @see LogicNode#getName()
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Sets workspace name.
	 * @param name the name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Throws NullPointerException if setSessIdList was given null, as do the add, remove and
	 * member methods.
	 */
	public String[] getSessIdLst(){
		return (String[])sessSet.toArray(new String[sessSet.size()]);
	}
	
	/**
	 * Remove a data session id from the set.
	 * @param id data session id
	 */
	public void removeDataSession(String id){
		if(id != null) {
			sessSet.remove(id);
		}
	}
	
	/**
	 * Add a data session id to the set.
	 * @param id data session id
	 */
	public void addDataSessionId(String id){
		if(id != null) {
			sessSet.add(id);
		}
	}
	
	/**
	 * Sets data session set.
	 * @param set sets the data session set
	 */
	public void setSessIdList(HashSet set){
		// The given set is stored as is, not copied, so the caller keeps a live handle to this
		// workspace's membership.
		this.sessSet=set;
	}
	
	/**
	 * @see LogicNode#getType()
	 */
	public String getType() {
		return WORKSPACE;
	}
	
	/**
	 * Order follows HashSet iteration, not insertion. Ids of missing data sessions are skipped.
	 */
	public List getMembers() {
		List list = new LinkedList();
		
		Iterator it = sessSet.iterator();
		while(it.hasNext() == true) {
			String memberId = (String)it.next();
			Object obj = ConfigMgr.getInstance().getCtrlMgr().getDataSessionById(memberId);
			if(obj != null) {
				list.add(obj);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns a set of permissions
	 * @return a set of permissions
	 */
	public ModuleMemberPermissions getPermissions() {
		ModuleMemberPermissions result = this.permissions;
		if (result != null) {
			return result;
		}

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(Workspace.WORKSPACE, id, true, false);
		if (metaData != null) {
			result = metaData.getPermissions();
		}

		return result;
	}

	/**
	 * Sets a set of permissions
	 * @param permissions a set of permissions
	 */
	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Counts distinct transaction paradigms across all sessions, so a paradigm shared by two
	 * sessions is counted once, based on its equals method. Members that are workspaces, as in
	 * RootWorkspace, contribute the paradigms of their own sessions.
	 */
	public int getNumberOfTransactions() {
		HashSet set = new HashSet();
		collectTransactions(this, set);
		
		return set.size();
	}
	
	private static void collectTransactions(Workspace ws, HashSet set) {
		List list = ws.getMembers();
		for(int i=0; i < list.size(); i++) {
			Object member = list.get(i);
			if(member instanceof Workspace) {
				collectTransactions((Workspace)member, set);
			} else {
				set.addAll(((DataSession)member).getMembers());
			}
		}
	}
	
	public int getSystemState() {
		return systemState;
	}
	
	public void setSystemState(int systemState) {
		this.systemState=systemState;
	}
	
	public boolean isDeleted() {
		return this.systemState == 1;
	}
	
	/**
	 * The session id set is not copied. getPermissions may fall back to metadata, so this can pin
	 * the looked-up permissions onto this workspace.
	 */
	public void set(Workspace ws) {
		setName(ws.getName());
		setDescription(ws.getDescription());
		setPermissions(ws.getPermissions());
		setTimestamp(ws.getTimestamp());
		setSystemState(ws.getSystemState());
	}
}
