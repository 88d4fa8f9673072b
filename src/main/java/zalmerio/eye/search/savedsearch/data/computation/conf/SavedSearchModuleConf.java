package zalmerio.eye.search.savedsearch.data.computation.conf;

import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;

/**
 * One module definition, parsed from a JSON template after its placeholders are replaced.
 */
public class SavedSearchModuleConf {
    protected String id; //module id


    //module identification

    /**
     * the groups key of a module (help rearrange and classify different module confs).
     * currently supporting:
     *      - anomaly
     *      - result
     *      - aggregation
     *
     */
    protected String type;

    /**
     * the executers which need to consume this module conf and decide if he should run/consume it
     */
    protected String builderClass; //the type of saved_search_module_executer that need to be created for execution
    /**
     * Shown to users; may come from the template with placeholders such as the time frame name
     * filled in.
     */
    protected String displayName;

    /**
     * Where the module's output goes; log persistence also sets the repository path that result
     * builders use as data type.
     */
    protected SavedSearchModulePersistence persistence;
    protected SavedSearchModulePersistence metaPersistence;
    /**
     * Per-module execution settings; a ResultExecutionInfo gives the fixed interval.
     */
    protected ExecutionInfo executionInfo;
    /**
     * Builders that create several confs from one template overwrite this with consecutive values.
     */
    protected int priorityIndex; //the default priorityIndex.
    /**
     * The key is the lookup key in the saved search's module map; later confs with the same key
     * replace earlier ones.
     */
    protected String key; //mendatory,  only one conf which has this key be the key in the saved-search-conf (map of modulefile)
    protected String alternativeKeys; //not mendatory (we can use that if we have more then one module under one general key)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBuilderClass() {
        return builderClass;
    }

    public void setBuilderClass(String builderClass) {
        this.builderClass = builderClass;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SavedSearchModulePersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(SavedSearchModulePersistence persistence) {
        this.persistence = persistence;
    }

    public int getPriorityIndex() {
        return priorityIndex;
    }

    public void setPriorityIndex(int priorityIndex) {
        this.priorityIndex = priorityIndex;
    }

    public ExecutionInfo getExecutionInfo() {
        return executionInfo;
    }

    public void setExecutionInfo(ExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAlternativeKeys() {
        return alternativeKeys;
    }

    public void setAlternativeKeys(String alternativeKeys) {
        this.alternativeKeys = alternativeKeys;
    }

    public SavedSearchModulePersistence getMetaPersistence() {
        return metaPersistence;
    }

    public void setMetaPersistence(SavedSearchModulePersistence metaPersistence) {
        this.metaPersistence = metaPersistence;
    }

    @Override
    public String toString()
    {
        return "SavedSearchModuleConf{" +
                "priorityIndex=" + priorityIndex +
                ", key='" + key + '\'' +
                ", alternativeKeys='" + alternativeKeys + '\'' +
                '}';
    }
}
