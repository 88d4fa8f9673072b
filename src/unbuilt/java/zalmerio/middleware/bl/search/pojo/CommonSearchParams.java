/*
 * Base holder for a SearchConfigWrapper, which stays null until setConfig runs; GetDataParams and
 * GetMetaParams extend it.
 */
package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class CommonSearchParams {
    protected SearchConfigWrapper config;

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
