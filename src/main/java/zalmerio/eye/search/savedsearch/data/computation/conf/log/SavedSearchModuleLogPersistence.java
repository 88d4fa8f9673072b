/*
 * Holds the settings for persisting a saved-search module's output as a log, as a
 * SavedSearchModulePersistence of type "log". These are the file-system and repository paths, a
 * data flow id, the nested log details in SavedSearchModuleLogPersistenceInfo, and two column
 * lists, one for columns left out of the index and one for hidden columns. All members are plain
 * getters and setters without validation, and the list getters hand back the stored list itself.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf.log;

import java.util.List;

import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;

public class SavedSearchModuleLogPersistence extends SavedSearchModulePersistence {
    public static final String TYPE = "log";
    protected String fileSystemPath;
    protected String repositoryPath;
    protected String dataFlowId;
    protected SavedSearchModuleLogPersistenceInfo logInfo;
    /**
     * Both lists stay null until set, so readers must handle null as well as an empty list.
     */
    protected List<String> columnNamesToExcludeFromIndex;
    protected List<String> hiddenColumnName;
    /**
     * Both flags start as true, so analytics and indexing columns stay on unless a caller turns
     * them off.
     */
    protected boolean runAnalytics = true;
    protected boolean useIndexingCols = true;

    public String getFileSystemPath() {
        return fileSystemPath;
    }

    public void setFileSystemPath(String fileSystemPath) {
        this.fileSystemPath = fileSystemPath;
    }

    public List<String> getColumnNamesToExcludeFromIndex() {
        return columnNamesToExcludeFromIndex;
    }

    public boolean isRunAnalytics() {
        return runAnalytics;
    }

    public void setRunAnalytics(boolean runAnalytics) {
        this.runAnalytics = runAnalytics;
    }

    public boolean isUseIndexingCols() {
        return useIndexingCols;
    }

    public void setUseIndexingCols(boolean useIndexingCols) {
        this.useIndexingCols = useIndexingCols;
    }

    public void setColumnNamesToExcludeFromIndex(List<String> columnNamesToExcludeFromIndex) {
        this.columnNamesToExcludeFromIndex = columnNamesToExcludeFromIndex;
    }

    public List<String> getHiddenColumnName() {
        return hiddenColumnName;
    }

    public void setHiddenColumnName(List<String> hiddenColumnName) {
        this.hiddenColumnName = hiddenColumnName;
    }

    public String getDataFlowId() {
        return dataFlowId;
    }

    public void setDataFlowId(String dataFlowId) {
        this.dataFlowId = dataFlowId;
    }

    public SavedSearchModuleLogPersistenceInfo getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(SavedSearchModuleLogPersistenceInfo logInfo) {
        this.logInfo = logInfo;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }
}
