package zalmerio.logic.ui.ctrl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.computation.impl.DataSessionComputationUnit;
import zalmerio.logic.computation.impl.TransactionComputationUnit;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Represents data session - support group of a big number of transaction
 * of different type - management abstraction.
 *
 */

public class DataSession implements LogicNode {
	/**
	 * This paradigm ID identifies the data session for the online streames.
	 */
	public static final String ONLINE_DATA_SESSION_ID = "0";
	
	/**
	 * Data session unique system assigned ID.
	 */
	protected String id;
	
	/**
	 * Data session user assigned name.
	 */
	protected String name;
	
	/**
	 * Data session description.
	 */
	protected String description;
	
	/**
	 * Parent workspace ID.
	 */
	protected String parentWorkspaceId;
	
	/**
	 * Timestamp, when the data session was last updated.
	 */
	protected long timestamp;	
	
	/**
	 * Logic execution policy.
	 */
	protected LogicExecutionPolicy logicExePolicy;
	
	/**
	 * Cron expression for logic scheduler.
	 */
	protected String cronExp;
	
	/**
	 * Transaction paradigm IDs.
	 */
	protected HashSet transParadigmIds = new HashSet();

	/**
	 * A set of permissions
	 */
	protected ModuleMemberPermissions permissions;

	/**
	 * Hours to keep data.
	 */
	protected long hoursToKeep = 0L;
	
	/**
	 * Zero by default. A value of 1 is read as deleted by isDeleted.
	 */
	protected int systemState = 0;
	
	public static final String DATA_SESSION = "DataSession";
	
	/**
	 * Creates a data session runtime for this data session paradigm.
	 * @return data session runtime
	 * @see DataSessionRuntime
	 */
	public DataSessionRuntime createSessionRuntime() {
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setDataSesParadigmId(getId());
		return dsr;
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
	 * Sets data session description.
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
	 * Sets data session unique system assigned identifier.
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
	 * Sets data session name.
	 * @param name the name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Id of the parent workspace.
	 */
	public String getParentWorkspaceId() {
		return parentWorkspaceId;
	}
	
	/**
	 * Sets parent workspace id.
	 * @param parentWorkspaceId parent workspace id.
	 */
	public void setParentWorkspaceId(String parentWorkspaceId) {
		this.parentWorkspaceId = parentWorkspaceId;
	}

	/**
	 * Returns logic execution policy
	 * @return logic execution policy
	 * @see LogicExecutionPolicy
	 */
	public LogicExecutionPolicy getLogicExePolicy() {
		return logicExePolicy;
	}

	/**
	 * Sets logic execution policy.
	 * @param logicExePolicy logic execution policy.
	 * @see LogicExecutionPolicy
	 */
	public void setLogicExePolicy(LogicExecutionPolicy logicExePolicy) {
		this.logicExePolicy = logicExePolicy;
	}

	/**
	 * Returns Cron expression, which is used by the logic scheduler.
	 * @return cron expression
	 */
	public String getCronExp() {
		return cronExp;
	}

	/**
	 * Sets expression for scheduling the logic.
	 * @param cronExp logic repetition expression
	 */
	public void setCronExp(String cronExp) {
		this.cronExp = cronExp;
	}
	
	/**
	 * @see LogicNode#getType()
	 */
	public String getType() {
		return DATA_SESSION;
	}
	
	/**
	 * Members are resolved through the control manager's paradigm mapping, not through
	 * transParadigmIds. Ids the repository cannot resolve are skipped, and a null array gives an
	 * empty list.
	 */
	public List getMembers() {
		List list = new LinkedList();
		
		String[] tp = ConfigMgr.getInstance().getCtrlMgr().getTransactionParadigmForSessionPradigm(getId());
		for(int i=0; tp != null && i < tp.length; i++) {
			TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tp[i]);
			if(paradigm != null) {
				list.add(paradigm);
			}
		}
		
		return list;
	}
	
	/**
	 * Adds transaction paradigm to the list of used paradigms in this data session.
	 * @param transParadigmId transaction paradigm id.
	 */
	public void addTransParadigmId(String transParadigmId) {
		this.transParadigmIds.add(transParadigmId);
	}
	
	/**
	 * Removes transaction paradigm from the collection of used transaction paradigm.
	 * @param transParadigmId transaction paradigm id
	 */
	public void removeTransParadigmId(String transParadigmId) {
		this.transParadigmIds.remove(transParadigmId);
	}
	
	/**
	 * Clear the transaction paradigm ID set.
	 */
	public void clearTransParadigmIds() {
		this.transParadigmIds.clear();
	}
	
	/**
	 * Returns transaction paradigms IDs.
	 * @return array of transaction paradigm id's
	 */
	public String[] getTransParadigmIds() {
		// Only reachable after set() copied a null set from another session. Every other path
		// keeps the field non-null.
		if(this.transParadigmIds == null) {
			return new String[0];
		}
	
		return (String[])transParadigmIds.toArray(new String[transParadigmIds.size()]);
	}

	/**
	 * Replaces oldTransParadigmId with newTransParadigmId
	 * @param oldTransParadigmId old transaction paradigm id
	 * @param newTransParadigmId new transaction paradigm id
	 */
	public void replaceTransParadigmId(String oldTransParadigmId, String newTransParadigmId) {
		// A missing old id adds nothing. If the new id is already present, the set simply shrinks
		// by one.
		if(transParadigmIds.contains(oldTransParadigmId) == true) {
			transParadigmIds.remove(oldTransParadigmId);
			transParadigmIds.add(newTransParadigmId);
		}
	}
	
	/**
	 * Returns true if specified transaction paradigm id is used
	 * by this data session paradigm.
	 * @param transactionParadigmId
	 * @return true if specified transaction paradigm id is used
	 * by this data session paradigm else false.
	 */
	public boolean usesTransaction(String transactionParadigmId) {
		return this.transParadigmIds.contains(transactionParadigmId);
	}

	/**
	 * Returns a set permissions.
	 * @return a set permissions
	 */
	public ModuleMemberPermissions getPermissions() {
		// Explicitly set permissions win. Otherwise they are looked up from merged metadata on
		// each call and not cached, so the result may be null.
		ModuleMemberPermissions result = this.permissions;
		if (result != null) {
			return result;
		}

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(DataSession.DATA_SESSION, id, true, false);
		if (metaData != null) {
			result = metaData.getPermissions();
		}
		return result;
	}

	/**
	 * Sets specified permissions.
	 * @param permissions specified permissions
	 */
	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	/**
	 * Returns hours to keep.
	 * @return hours to keep
	 */
	public long getHoursToKeep() {
		return hoursToKeep;
	}

	/**
	 * Sets hours to keep.
	 * @param hoursToKeep specified hours to keep
	 */
	public void setHoursToKeep(long hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}
		
	public int getSystemState() {
		return systemState;
	}
	
	public void setSystemState(int systemState) {
		this.systemState=systemState;
	}
	
	/**
	 * Deletion is marked as systemState 1, not by removing the object.
	 */
	public boolean isDeleted() {
		return this.systemState == 1;
	}
	
	/**
	 * Copies everything except id, parent workspace and permissions. The paradigm id set is shared
	 * by reference, not copied, so later changes on either session show up in both.
	 */
	public void set(DataSession ds) {
		setName(ds.getName());
		setDescription(ds.getDescription());
		setCronExp(ds.getCronExp());
		setTimestamp(ds.getTimestamp());
		setHoursToKeep(ds.getHoursToKeep());
		setLogicExePolicy(ds.getLogicExePolicy());
		setSystemState(ds.getSystemState());
		this.transParadigmIds = ds.transParadigmIds;
	}
	
	public ComputationUnit createComputationUnit() {
		// A session-level unit with a null runtime.
		return createComputationUnit(null);
	}
	
	public ComputationUnit createComputationUnit(DataSessionRuntime dsr) {
		DataSessionComputationUnit unit = new DataSessionComputationUnit();
		unit.setProject(this);
		unit.setDsr(dsr);
		return unit;
	}
	
	public ComputationUnit createComputationUnit(DataSessionRuntime dsr, TransactionParadigm paradigm) {
		TransactionComputationUnit unit = new TransactionComputationUnit();
		unit.setProject(this);
		unit.setDsr(dsr);
		unit.setParadigm(paradigm);
		return unit;
	}
}
