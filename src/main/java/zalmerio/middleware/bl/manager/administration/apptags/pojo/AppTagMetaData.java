/*
 * Carries one app tag: its ID, name and description from PlainModel, plus arrays of the IDs of the
 * objects it groups, user permissions, a log sources query and lists of added and removed log IDs.
 * getAggregatedIdsByType and setAggregatedIdsByType map a type string to one of those arrays, so
 * callers can handle every kind through one pair of methods. The node type is fixed at "apptag"
 * for both reading and writing, and null fields are left out of the JSON.
 */
package zalmerio.middleware.bl.manager.administration.apptags.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.meta.MetaDataManager;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

/**
 * NON_NULL leaves null arrays, lists and strings out of the JSON, while empty arrays and lists are
 * still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppTagMetaData extends PlainModel {

	private static final long serialVersionUID = 5967991386474688592L;

	public static final String APPTAG_NODE_TYPE = "apptag";

	public static final String HEADER_COL_NAME="Name";
	public static final String HEADER_COL_DESCRIPTION="Description";	

	/**
	 * Each array may be null when unset, and foldersAndLogsIds mixes Module and Log IDs that
	 * getAggregatedIdsByType splits apart.
	 */
	private String[] monitorsIds;
	private String[] foldersAndLogsIds;
	private String[] collectionPoliciesIds;
	private String[] envTablesIds;
	private String[] tasksIds;
	private String[] accountsIds;
	private String[] savedSearchesIds;
	private String[] templateIds;
	private String[] apptagsIds;
	
	/**
	 * Reached through getUserPermIds and setUserPermIds, so the bean property is named userPermIds
	 * rather than userPerms.
	 */
	private List<UserPermission> userPerms;
	private String logsSourcesQuery;
	
	/**
	 * Takes the MetaDataManager setting when each object is built and can then be changed per
	 * object.
	 */
	public boolean ignoreSecurity = MetaDataManager.IGNORE_APPTAG_PERMISSION;
	
	/**
	 * Both lists start empty, so readers need no null check unless a setter is given null.
	 */
	private List<String> removedLogsIds = new ArrayList<String>();
	private List<String> addedLogsIds = new ArrayList<String>();
	
	public AppTagMetaData() {
		super();
	}

	public AppTagMetaData(String id, String name, String description) {
		super(id, name, description);
	}

	/**
	 * Sets every aggregation array except apptagsIds, which stays null until setAggregations or
	 * setApptagsIds is called.
	 */
	public AppTagMetaData(String id,String name,String description,String[] monitorsIds,String[] foldersAndLogsIds,String[] collectionPoliciesIds, String[] envTablesIds,
			String[] tasksIds,String[] accountsIds,String[] savedSearchesIds,String[] templateIds) {
		super(id,name,description);
		this.monitorsIds = monitorsIds;
		this.foldersAndLogsIds = foldersAndLogsIds;
		this.collectionPoliciesIds =  collectionPoliciesIds;
		this.envTablesIds =  envTablesIds;
		this.tasksIds =  tasksIds;
		this.accountsIds =  accountsIds;
		this.savedSearchesIds =  savedSearchesIds;
		this.templateIds = templateIds;
	}
	
	/**
	 * Chooses the array by exact, case-sensitive match on type; a null type throws
	 * NullPointerException and an unmatched type returns null. Every type except Module and Log
	 * returns the stored array itself, which may be null.
	 */
	public String[] getAggregatedIdsByType(String type){
		if(type.equals("Verifier"))
			return monitorsIds;
		if(type.equals("MetaData"))
			return apptagsIds;
		// Module and Log each build a new array from foldersAndLogsIds, keeping in stored order
		// only the IDs whose helper type matches; with IDs m1, l1, m2 where the helper reports m1
		// and m2 as Module, Module gives [m1, m2] and Log gives [l1]. A null foldersAndLogsIds
		// yields an empty array, not null.
		if(type.equals("Module")){
			List<String> list = new ArrayList<String>();
			if(foldersAndLogsIds!=null)
				for(String str:foldersAndLogsIds)
					if(FoldersAndLogsHelper.getTypeByMiddlewareId(str).equals("Module"))
						list.add(str);
			return list.toArray(new String[list.size()]);			
		}
		if(type.equals("Log")){
			List<String> list = new ArrayList<String>();
			if(foldersAndLogsIds!=null)
				for(String str:foldersAndLogsIds)
					if(FoldersAndLogsHelper.getTypeByMiddlewareId(str).equals("Log"))
						list.add(str);
			return list.toArray(new String[list.size()]);			
		}		
		if(type.equals("Account"))
			return accountsIds;
		if(type.equals("Task"))
			return tasksIds;
		if(type.equals("LogCollectionPolicy"))
			return collectionPoliciesIds;
		if(type.equals("environmentVariablesTable"))
			return envTablesIds;
		if(type.equals("SavedSearches"))
			return savedSearchesIds;
		if(type.equals("Template"))
			return templateIds;
		return null;
	}
	
	/**
	 * Replaces the matching array with ids as given. Module overwrites all of foldersAndLogsIds,
	 * Log entries included; Log, MetaData and any unmatched type change nothing, and a null type
	 * throws.
	 */
	public void setAggregatedIdsByType(String type,String[] ids){
		if(type.equals("Verifier"))
			monitorsIds = ids;
		if(type.equals("Module"))
			foldersAndLogsIds = ids;
		if(type.equals("Account"))
			accountsIds = ids;
		if(type.equals("Task"))
			tasksIds = ids;
		if(type.equals("LogCollectionPolicy"))
			collectionPoliciesIds = ids;
		if(type.equals("environmentVariablesTable"))
			envTablesIds = ids;
		if(type.equals("SavedSearches"))
			savedSearchesIds = ids;
		if(type.equals("Template"))
			templateIds = ids;		
	}
	
	/**
	 * Unlike the full constructor, this also sets apptagsIds, from the last argument.
	 */
	public void setAggregations(String[] monitorsIds,String[] foldersAndLogsIds,String[] collectionPoliciesIds, String[] envTablesIds,
			String[] tasksIds,String[] accountsIds,String[] savedSearchesIds,String[] templateIds,String[] apptagIds){
		this.monitorsIds = monitorsIds;
		this.foldersAndLogsIds = foldersAndLogsIds;
		this.collectionPoliciesIds =  collectionPoliciesIds;
		this.envTablesIds =  envTablesIds;
		this.tasksIds =  tasksIds;
		this.accountsIds =  accountsIds;
		this.savedSearchesIds =  savedSearchesIds;
		this.templateIds = templateIds;
		this.apptagsIds = apptagIds;
	}

	public String[] getMonitorsIds() {
		return monitorsIds;
	}

	public void setMonitorsIds(String[] monitorsIds) {
		this.monitorsIds = monitorsIds;
	}

	public String[] getFoldersAndLogsIds() {
		return foldersAndLogsIds;
	}

	public void setFoldersAndLogsIds(String[] foldersAndLogsIds) {
		this.foldersAndLogsIds = foldersAndLogsIds;
	}

	public String[] getCollectionPoliciesIds() {
		return collectionPoliciesIds;
	}

	public void setCollectionPoliciesIds(String[] collectionPoliciesIds) {
		this.collectionPoliciesIds = collectionPoliciesIds;
	}

	public String[] getEnvTablesIds() {
		return envTablesIds;
	}

	public void setEnvTablesIds(String[] envTablesIds) {
		this.envTablesIds = envTablesIds;
	}

	public String[] getTasksIds() {
		return tasksIds;
	}

	public void setTasksIds(String[] tasksIds) {
		this.tasksIds = tasksIds;
	}

	public String[] getAccountsIds() {
		return accountsIds;
	}

	public void setAccountsIds(String[] accountsIds) {
		this.accountsIds = accountsIds;
	}

	public String[] getSavedSearchesIds() {
		return savedSearchesIds;
	}

	public void setSavedSearchesIds(String[] savedSearchesIds) {
		this.savedSearchesIds = savedSearchesIds;
	}

	public List<UserPermission> getUserPermIds() {
		return userPerms;
	}

	public void setUserPermIds(List<UserPermission> userPermIds) {
		this.userPerms = userPermIds;
	}

	public String[] getTemplateIds() {
		return templateIds;
	}

	public void setTemplateIds(String[] templateIds) {
		this.templateIds = templateIds;
	}

	public String[] getApptagsIds() {
		return apptagsIds;
	}

	public void setApptagsIds(String[] apptagsIds) {
		this.apptagsIds = apptagsIds;
	}

	/**
	 * getNodeType and getType both return the constant, but getType is hidden from JSON, so only
	 * nodeType is written.
	 */
	public String getNodeType(){
		return APPTAG_NODE_TYPE;
	}

	@JsonIgnore
	public String getType(){
		return APPTAG_NODE_TYPE;
	}

	public void setNodeType(String nodeType) {
		// Node type is fixed for this object. Ignore any attempts to modify it.
		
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

	public String getLogsSourcesQuery() {
		return logsSourcesQuery;
	}

	public void setLogsSourcesQuery(String logsSourcesQuery) {
		this.logsSourcesQuery = logsSourcesQuery;
	}

	public boolean isIgnoreSecurity() {
		return ignoreSecurity;
	}

	public void setIgnoreSecurity(boolean ignoreSecurity) {
		this.ignoreSecurity = ignoreSecurity;
	}

}
