/*
 * Mutable carrier for one SearchConfigWrapper, which callers supply through the constructor or
 * setConfig; the no-argument constructor leaves it null until setConfig runs.
 */
package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Common search parameters
 *
 */
public class CommonSearchParams {

    protected SearchConfigWrapper config;

    public CommonSearchParams() {}

    public CommonSearchParams(SearchConfigWrapper config) {
        super();
        this.config = config;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

}
