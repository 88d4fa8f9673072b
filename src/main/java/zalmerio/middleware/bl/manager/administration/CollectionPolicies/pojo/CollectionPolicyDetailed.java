/*
 * Full view of one collection policy for editing and display. It holds storage, scheduling,
 * retention, archive and forwarding settings, the logs and app tags linked to the policy, and form
 * inputs such as encryption options and instance choices. Nested settings objects and the added
 * and removed log lists start non-null, so a new instance can be filled field by field. Three icon
 * keys are derived from the scheduling, archive and forwarder state through
 * ModelConfigurationManager. These keys and the node type are kept out of Jackson output.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

public class CollectionPolicyDetailed  extends  CollectionPolicy{
	
	/**
	 * Fixed so that the Java serialization version of this class does not change when it is
	 * recompiled.
	 */
	private static final long serialVersionUID = -7692006023731067361L;
	/**
	 * Combined with each icon property key when a UI mapping value is looked up.
	 */
	private static final String MAPPINGS_PREFIX="cp_";
	protected static final String PROP_SCHEDULE_ICON = "schedule";
	protected static final String PROP_ARCHIVE_ICON = "archive";
	/**
	 * Private, unlike the other two icon keys, so only this class can pass it to the lookup.
	 */
	private static final String PROP_FORWARDERS_ICON = "forward";
	protected String storagePath;
	protected String usage ;
	protected String scheduling ;
	protected String retention ;
	protected String archive;
	protected String assignedInstance;
	protected String summary;
	protected List<String> apptagsIds;
	protected boolean dataForwarderOnly;
	/**
	 * Null until set; buildModel in the executers hands this same list to the cached model.
	 */
	protected List<Object> forwarders;
	protected List<String> logsIds,removedLogsIds,addedLogsIds;
	/**
	 * Each nested settings object starts as a fresh instance, so every policy carries its own
	 * defaults, such as the 12-Months age threshold from FileLocationInfoDetails.
	 */
	protected ArchiveFileLocationInfoDetails archiveDetails = new ArchiveFileLocationInfoDetails();
	protected FileLocationInfoDetails storageDetails = new FileLocationInfoDetails();
	protected SchedulerComponent collectionScheduler  = new SchedulerComponent();
	protected boolean showSourceFileHandling;
	protected SourceFileHandlingFields sourceFileHandlingFields = new SourceFileHandlingFields();
	/**
	 * Jackson exposes this as highPriority through isHighPriority and setHighPriority, since the
	 * field itself is not public.
	 */
	protected boolean isHighPriority;
	protected List<DataEncryptionAlgoType> dataEncryptionAlgoList;
	protected List<String> instancesList;
	protected boolean allowInstanceSelection;
	/**
	 * Read through getSelectedDataEncryptionAlgoType; Jackson accepts a get-prefixed boolean
	 * getter and names the property selectedDataEncryptionAlgoType.
	 */
	protected boolean selectedDataEncryptionAlgoType;
	/**
	 * Starts as an empty list, unlike dataEncryptionAlgoList and instancesList, which stay null
	 * until set.
	 */
	protected List<ArchiveSectionFormDetails> archiveSections = new ArrayList<ArchiveSectionFormDetails>();
	/**
	 * Excluded from JSON. It is set only through setContainForwarders and read only by
	 * getForwardIconKey.
	 */
	@JsonIgnore
	protected boolean containForwarders;
	
	/**
	 * logsIds is not initialised here, so on a new instance getLogsIds returns null while the
	 * removed and added lists are empty.
	 */
	public CollectionPolicyDetailed(){
		this.removedLogsIds = new ArrayList<String>();
		this.addedLogsIds = new ArrayList<String>();
	}
	
	public String getStoragePath() {
		return storagePath;
	}
	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}
	
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
	public String getScheduling() {
		return scheduling;
	}
	public void setScheduling(String scheduling) {
		this.scheduling = scheduling;
	}
	public String getRetention() {
		return retention;
	}
	public void setRetention(String retention) {
		this.retention = retention;
	}
	
	public String getArchive() {
		return archive;
	}
	public void setArchive(String archive) {
		this.archive = archive;
	}
	public String getAssignedInstance() {
		return assignedInstance;
	}
	public void setAssignedInstance(String assignedInstance) {
		this.assignedInstance = assignedInstance;
	}
	public List<Object> getForwarders() {
		return forwarders;
	}
	public void setForwarders(List<Object> forwarders) {
		this.forwarders = forwarders;
	}
	
	public List<String> getLogsIds() {
		return logsIds;
	}
	public void setLogsIds(List<String> logsIds) {
		this.logsIds = logsIds;
	}
	
	public List<String> getRemovedLogsIds() {
		return removedLogsIds;
	}
	public void setRemovedLogsIds(List<String> removedLogsIds) {
		this.removedLogsIds = removedLogsIds;
	}
	
	public List<String> getAddedLogsIds() {
		return addedLogsIds;
	}
	public void setAddedLogsIds(List<String> addedLogsIds) {
		this.addedLogsIds = addedLogsIds;
	}
	
	public ArchiveFileLocationInfoDetails getArchiveDetails() {
		return archiveDetails;
	}
	public void setArchiveDetails(ArchiveFileLocationInfoDetails archiveDetails) {
		this.archiveDetails = archiveDetails;
	}
	
	public SchedulerComponent getCollectionScheduler() {
		return collectionScheduler;
	}
	
	public void setCollectionScheduler(SchedulerComponent collectionScheduler) {
		this.collectionScheduler = collectionScheduler;
	}

	public List<String> getApptagsIds() {
		return apptagsIds;
	}

	public void setApptagsIds(List<String> apptagsIds) {
		this.apptagsIds = apptagsIds;
	}

	public boolean isDataForwarderOnly() {
		return dataForwarderOnly;
	}

	public void setDataForwarderOnly(boolean dataForwarderOnly) {
		this.dataForwarderOnly = dataForwarderOnly;
	}

	public FileLocationInfoDetails getStorageDetails() {
		return storageDetails;
	}

	public void setStorageDetails(FileLocationInfoDetails storageDetails) {
		this.storageDetails = storageDetails;
	}

	public boolean isHighPriority() {
		return isHighPriority;
	}

	public void setHighPriority(boolean isHighPriority) {
		this.isHighPriority = isHighPriority;
	}

	/**
	 * Returns the schedule icon mapping when scheduling holds text, and "" otherwise; when
	 * scheduling is null or "", no lookup happens.
	 */
	@JsonIgnore
	public String getScheduleIconKey(){
		return scheduling != null && !scheduling.isEmpty() ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON):"";
	}
	
	/**
	 * Same rule as the schedule icon, but keyed on archive.
	 */
	@JsonIgnore
	public String getArchiveIconKey() {
		return archive != null && !archive.isEmpty() ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_ARCHIVE_ICON):"";
	}
	
	public void setContainForwarders(boolean containForwarders) {
		this.containForwarders = containForwarders;
		
	}

	/**
	 * Follows the containForwarders flag rather than the forwarders list, so the icon appears only
	 * after that flag has been set true.
	 */
	@JsonIgnore
	public String getForwardIconKey() {
		return containForwarders? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_FORWARDERS_ICON):"" ;
	}
	
	/**
	 * A constant type tag that, like the icon keys, is kept out of JSON.
	 */
	@JsonIgnore
	public String getNodeType() {
		return "collectionPolicy";
	}

	public boolean isShowSourceFileHandling() {
		return showSourceFileHandling;
	}

	public void setShowSourceFileHandling(boolean showSourceFileHandling) {
		this.showSourceFileHandling = showSourceFileHandling;
	}

	public SourceFileHandlingFields getSourceFileHandlingFields() {
		return sourceFileHandlingFields;
	}

	public void setSourceFileHandlingFields(SourceFileHandlingFields sourceFileHandlingFields) {
		this.sourceFileHandlingFields = sourceFileHandlingFields;
	}

	public boolean getSelectedDataEncryptionAlgoType() {
		return selectedDataEncryptionAlgoType;
	}

	public void setSelectedDataEncryptionAlgoType(
			boolean selectedDataEncryptionAlgoType) {
		this.selectedDataEncryptionAlgoType = selectedDataEncryptionAlgoType;
	}

	public List<DataEncryptionAlgoType> getDataEncryptionAlgoList() {
		return dataEncryptionAlgoList;
	}

	public void setDataEncryptionAlgoList(
			List<DataEncryptionAlgoType> dataEncryptionAlgoList) {
		this.dataEncryptionAlgoList = dataEncryptionAlgoList;
	}

	public List<String> getInstancesList() {
		return instancesList;
	}

	public void setInstancesList(List<String> instancesList) {
		this.instancesList = instancesList;
	}

	public boolean isAllowInstanceSelection() {
		return allowInstanceSelection;
	}

	public void setAllowInstanceSelection(boolean allowInstanceSelection) {
		this.allowInstanceSelection = allowInstanceSelection;
	}

	public List<ArchiveSectionFormDetails> getArchiveSections() {
		return archiveSections;
	}

	public void setArchiveSections(List<ArchiveSectionFormDetails> archiveSections) {
		this.archiveSections = archiveSections;
	}
}
