/*
 * Carries an action string, an action count held as text, and a SearchConfigWrapper, all exposed
 * as bean properties. main builds one with an empty wrapper and prints the JSON that Jackson
 * produces from these getters.
 */
package zalmerio.middleware.bl.search.pojo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchParams {
    protected String actionsString;
    protected String actionsCount;
    protected SearchConfigWrapper config;

    public String getActionsString() {
        return actionsString;
    }

    public void setActionsString(String actionsString) {
        this.actionsString = actionsString;
    }

    public String getActionsCount() {
        return actionsCount;
    }

    public void setActionsCount(String actionsCount) {
        this.actionsCount = actionsCount;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

    /**
     * Serializes a sample instance with a default ObjectMapper, where actionsString and
     * actionsCount are still null. A JsonProcessingException is only printed, not rethrown.
     */
    public static void main(String args[])
    {
        try {
            SearchParams searchParams = new SearchParams();
            SearchConfigWrapper config = new SearchConfigWrapper();
            searchParams.setConfig(config);
            System.out.println(new ObjectMapper().writeValueAsString(searchParams));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}
