/*
 * Attaches one SearchConfigObject to two String identifiers, searchId and configId, in a mutable
 * holder. All three fields start as null and are set independently, and nothing here checks that
 * the ids agree with the object.
 */
package zalmerio.middleware.bl.search.pojo.config;

public class SearchConfigWrapper {
    protected String searchId;
    protected String configId;
    protected SearchConfigObject configObject;

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public SearchConfigObject getConfigObject() {
        return configObject;
    }

    public void setConfigObject(SearchConfigObject configObject) {
        this.configObject = configObject;
    }
}
