package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * An item of a search panel asked for by the client (such as an analytic): its id and key, with
 * the config of the search it belongs to.
 */
public class SearchItem extends CommonSearchParams {

    protected String id;
    protected String key;

    public SearchItem() {
    }

    public SearchItem(SearchConfigWrapper config) {
        super(config);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
