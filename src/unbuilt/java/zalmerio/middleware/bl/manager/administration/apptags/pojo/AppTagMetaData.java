/*
 * Carries an app tag's name, description and the ids of the objects tagged with it, grouped by
 * object kind, as a JSON model. getAggregatedIdsByType and setAggregatedIdsByType map a kind
 * string to the matching id array, while setAggregations replaces all ten arrays at once. Folders
 * and logs share a single array, which is split on read by asking FoldersAndLogsHelper for each
 * id's kind. Lists of added and removed log ids, a log-source query, user permissions and a
 * security flag travel with the tag.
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
 * NON_NULL drops unset arrays and other null fields from the JSON. The two log-id lists start
 * empty, so they appear as [] unless they are set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppTagMetaData extends PlainModel{

    private static final long serialVersionUID = 5967991386474688592L;

    public static final String APPTAG_NODE_TYPE = "apptag";
    public static final String HEADER_COL_NAME = "Name";
    public static final String HEADER_COL_DESCRIPTION = "Description";
    
    private String[] monitorsIds;
    private String[] foldersAndLogsIds;
    private String[] dataForwarderIds;
    private String[] collectionPoliciesIds;
    private String[] envTablesIds;
    private String[] tasksIds;
    private String[] accountsIds;
    private String[] savedSearchesIds;
    private String[] templateIds;
    private String[] apptagsIds;
    private List<UserPermission> userPerms;
    private String logsSourcesQuery;

    /**
     * Copied from MetaDataManager.IGNORE_APPTAG_PERMISSION when each instance is built;
     * setIgnoreSecurity or JSON input can then override it per instance.
     */
    public boolean ignoreSecurity = MetaDataManager.IGNORE_APPTAG_PERMISSION;

    private List<String> removedLogsIds = new ArrayList<String>();
    private List<String> addedLogsIds = new ArrayList<String>();

    public AppTagMetaData() {}

    public AppTagMetaData(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * apptagsIds is not among these arguments and stays null; only setAggregations or
     * setApptagsIds fill it. The arrays are stored as given, not copied, so later changes made by
     * the caller show here.
     */
    public AppTagMetaData(String id, String name, String description,
                    String[] monitorsIds, String[] foldersAndLogsIds,
                    String[] collectionPoliciesIds,
                    String[] envTablesIds, String[] tasksIds, String[] accountsIds,
                    String[] savedSearchesIds, String[] templateIds,
                    String[] dataForwarderIds) {
        super(id, name, description);
        this.monitorsIds = monitorsIds;
        this.foldersAndLogsIds = foldersAndLogsIds;
        this.collectionPoliciesIds = collectionPoliciesIds;
        this.envTablesIds = envTablesIds;
        this.tasksIds = tasksIds;
        this.accountsIds = accountsIds;
        this.savedSearchesIds = savedSearchesIds;
        this.templateIds = templateIds;
        this.dataForwarderIds = dataForwarderIds;

    }
    
    /**
     * For most kinds this returns the stored array itself, which is null when unset, and any kind
     * not listed also gives null. Module and Log instead build a new array, which is empty when
     * foldersAndLogsIds is null. A null type throws NullPointerException at the first equals, and
     * matching is exact and case-sensitive.
     */
    public String[] getAggregatedIdsByType (String type) {
        if (type.equals("Verifier")) {
            return this.monitorsIds;
        }
        if (type.equals("MetaData")) {
            return this.apptagsIds;
        }
        // folders and logs share one array, filtered here by the id's type
        if (type.equals("Module")) {
            // Example: with foldersAndLogsIds {f1, l1, f2}, where the helper reports f1 and f2 as
            // Module and l1 as Log, Module yields {f1, f2} and Log yields {l1}, both keeping the
            // original order.
            List<String> list = new ArrayList<String>();
            if(this.foldersAndLogsIds != null){
            
                for (String str : this.foldersAndLogsIds) {
                    if (FoldersAndLogsHelper.getTypeByMiddlewareId(str).equals("Module")) {
                        list.add(str);
                    }
                }
            }
            return list.toArray(new String[list.size()]);
        }
        if (type.equals("Log")) {
            List<String> list = new ArrayList<String>();
            if(this.foldersAndLogsIds != null){
                for (String str : this.foldersAndLogsIds) {
                    if (FoldersAndLogsHelper.getTypeByMiddlewareId(str).equals("Log")) {
                        list.add(str);
                    }
                }
            }
            return list.toArray(new String[list.size()]);
        }
        if (type.equals("Account")) {
            return this.accountsIds;
        }
        if (type.equals("Task")) {
            return this.tasksIds;
        }
        if (type.equals("LogCollectionPolicy")) {
            return this.collectionPoliciesIds;
        }
        if (type.equals("environmentVariablesTable")) {
           return this.envTablesIds;
        }
        if (type.equals("SavedSearches")) {
            return this.savedSearchesIds;
        }
        
        if (type.equals("Template")) {
            return this.templateIds;
        }
        if (type.equals("ExtendedDataForwarder")) {
            return this.dataForwarderIds;
        }
        
        return null;
    }

    /**
     * This setter does not mirror the getter. It has no MetaData or Log branch, so those kinds
     * change nothing, and Module overwrites the whole shared folders-and-logs array. Writing back
     * the getter's Module result {f1, f2} replaces {f1, l1, f2} and so drops l1. Unknown kinds
     * change nothing.
     */
    public void setAggregatedIdsByType (String type, String[] ids) {
        if (type.equals("Verifier")) {
            this.monitorsIds = ids;
        }
        if (type.equals("Module")) {
            this.foldersAndLogsIds = ids;
        }
        if (type.equals("Account")) {
            this.accountsIds = ids;
        }
        if (type.equals("Task")) {
            this.tasksIds = ids;
        }
        if (type.equals("LogCollectionPolicy")) {
            this.collectionPoliciesIds = ids;
        }
        if (type.equals("environmentVariablesTable")) {
            this.envTablesIds = ids;
         }
        if (type.equals("SavedSearches")) {
             this.savedSearchesIds = ids;
        }
        
        if (type.equals("Template")) {
            this.templateIds = ids;
        }
        if (type.equals("ExtendedDataForwarder")) {
            this.dataForwarderIds = ids;
        }
    }
    
    /**
     * Assigns every kind in one call, including apptagsIds, which the long constructor leaves out;
     * a null argument clears its field. The parameter order differs from the field order, with
     * apptag ids ninth and data forwarder ids last.
     */
    public void setAggregations (String[] monitorsIds_, String[] foldersAndLogsIds_,
                    String[] collectionPoliciesIds_,
                    String[] envTablesIds_, String[] tasksIds_, String[] accountsIds_,
                    String[] savedSearchesIds_, String[] templateIds_, String[] apptagIds_,String[] dataForwarderIds_) {
        this.monitorsIds = monitorsIds_;
        this.foldersAndLogsIds = foldersAndLogsIds_;
        this.collectionPoliciesIds = collectionPoliciesIds_;
        this.envTablesIds = envTablesIds_;
        this.tasksIds = tasksIds_;
        this.accountsIds = accountsIds_;
        this.savedSearchesIds = savedSearchesIds_;
        this.templateIds = templateIds_;
        this.apptagsIds = apptagIds_;
        this.dataForwarderIds = dataForwarderIds_;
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
     * Under Jackson's default visibility, the getter and setter names, not the field name, make
     * this list read and written as userPermIds.
     */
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
     * Always returns apptag. setNodeType below ignores its argument, so neither deserialization
     * nor callers can change the node type.
     */
    @Override
    public String getNodeType() {
        return APPTAG_NODE_TYPE;
    }
    
    /**
     * Same value as getNodeType, hidden from JSON so that no separate type property is written.
     */
    @JsonIgnore
    public String getType(){
        return APPTAG_NODE_TYPE;
    }

    @Override
    public void setNodeType(String nodeType) {
    }

    /**
     * The list itself is returned, not a copy, so callers can add ids to it directly.
     */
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

    public String[] getDataForwarderIds() {
        return dataForwarderIds;
    }

    public void setDataForwarderIds(String[] dataForwarderIds) {
        this.dataForwarderIds = dataForwarderIds;
    }
}
