/*
 * Describes a load-more step: which LoadMoreType item, the last index reached and the search
 * configuration. lastIndex defaults to 0 and is stored without bounds checks.
 */
package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.enums.LoadMoreType;

public class LoadMoreItem {
    private LoadMoreType item;
    private int lastIndex;
    /**
     * Protected, unlike the other two fields, so subclasses read it directly.
     */
    protected SearchConfigWrapper config;

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public LoadMoreType getItem() {
        return item;
    }

    public void setItem(LoadMoreType item) {
        this.item = item;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
