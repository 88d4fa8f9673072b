/*
 * Holds the id arrays linked to one tag, grouped by kind: monitors, folders and logs, collection
 * policies, environment tables, tasks, accounts and saved searches. It also holds a list of user
 * permissions, on top of the id, name and description from PlainModel. Callers that know a kind
 * only as a string read and write the matching array through getAggregatedIdsByType and
 * setAggregatedIdsByType. The full constructor and setAggregations replace all seven arrays in one
 * call. The arrays are stored as given, so later changes a caller makes to them show here too.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

/**
 * NON_EMPTY makes Jackson leave out null values, zero-length id arrays and an empty permission
 * list, so a client sees no key at all rather than [] or null.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AppTagMetaData extends PlainModel {
	private static final long serialVersionUID = 5967991386474688592L;
	public static final String HEADER_COL_NAME = "Name";
	public static final String HEADER_COL_DESCRIPTION = "Description";

	/**
	 * Each array is the bucket for one kind string used by the by-type methods, e.g. "Verifier"
	 * maps to monitorsIds and "Module" maps to foldersAndLogsIds.
	 */
	private String[] monitorsIds;
	private String[] foldersAndLogsIds;
	private String[] collectionPoliciesIds;
	private String[] envTablesIds;
	private String[] tasksIds;
	private String[] accountsIds;
	private String[] savedSearchesIds;
	/**
	 * The accessors for this list are named getUserPermIds and setUserPermIds, so bean-based tools
	 * see the property as userPermIds.
	 */
	private List<UserPermission> userPerms;

	public AppTagMetaData() {
	}

	/**
	 * Leaves every id array and userPerms null.
	 */
	public AppTagMetaData(String id, String name, String description) {
		super(id, name, description);
	}

	/**
	 * Does not set userPerms, which stays null.
	 */
	public AppTagMetaData(String id, String name, String description,
			String[] monitorsIds, String[] foldersAndLogsIds,
			String[] collectionPoliciesIds, String[] envTablesIds,
			String[] tasksIds, String[] accountsIds, String[] savedSearchesIds) {
		super(id, name, description);
		this.monitorsIds = monitorsIds;
		this.foldersAndLogsIds = foldersAndLogsIds;
		this.collectionPoliciesIds = collectionPoliciesIds;
		this.envTablesIds = envTablesIds;
		this.tasksIds = tasksIds;
		this.accountsIds = accountsIds;
		this.savedSearchesIds = savedSearchesIds;
	}

	/**
	 * Matching is exact and case-sensitive: "Task" returns tasksIds, but "task" or any other
	 * unknown string returns null. That null is the same result as a known kind whose array was
	 * never set. A null type throws NullPointerException because equals is called on it.
	 */
	public String[] getAggregatedIdsByType(String type) {
		if (type.equals("Verifier"))
			return monitorsIds;
		if (type.equals("Module"))
			return foldersAndLogsIds;
		if (type.equals("Account"))
			return accountsIds;
		if (type.equals("Task"))
			return tasksIds;
		if (type.equals("LogCollectionPolicy"))
			return collectionPoliciesIds;
		if (type.equals("environmentVariablesTable"))
			return envTablesIds;
		if (type.equals("SavedSearches"))
			return savedSearchesIds;
		return null;
	}

	/**
	 * Uses the same kind strings as the getter. An unmatched type changes nothing and gives no
	 * signal, and a null type throws NullPointerException. Passing null ids clears that kind.
	 */
	public void setAggregatedIdsByType(String type, String[] ids) {

		if (type.equals("Verifier"))
			monitorsIds = ids;
		if (type.equals("Module"))
			foldersAndLogsIds = ids;
		if (type.equals("Account"))
			accountsIds = ids;
		if (type.equals("Task"))
			tasksIds = ids;
		if (type.equals("LogCollectionPolicy"))
			collectionPoliciesIds = ids;
		if (type.equals("environmentVariablesTable"))
			envTablesIds = ids;
		if (type.equals("SavedSearches"))
			savedSearchesIds = ids;

	}

	/**
	 * Replaces all seven arrays, including with nulls, and leaves userPerms as it was.
	 */
	public void setAggregations(String[] monitorsIds,
			String[] foldersAndLogsIds, String[] collectionPoliciesIds,
			String[] envTablesIds, String[] tasksIds, String[] accountsIds,
			String[] savedSearchesIds) {
		this.monitorsIds = monitorsIds;
		this.foldersAndLogsIds = foldersAndLogsIds;
		this.collectionPoliciesIds = collectionPoliciesIds;
		this.envTablesIds = envTablesIds;
		this.tasksIds = tasksIds;
		this.accountsIds = accountsIds;
		this.savedSearchesIds = savedSearchesIds;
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

	/**
	 * Returns the stored list itself, so a caller's edits change this object.
	 */
	public List<UserPermission> getUserPermIds() {
		return userPerms;
	}

	public void setUserPermIds(List<UserPermission> userPermIds) {
		this.userPerms = userPermIds;
	}

}
