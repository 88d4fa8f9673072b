/*
 * A mutable holder for a search context configuration request: a type, an optional id, an update
 * flag, and an optional complex query and view option groups. The constructors chain to the
 * three-argument form.
 */
package zalmerio.eye.search.ui;

import java.util.List;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;

public class SearchContextConfigurationRequest {
    private boolean update;
    private String type;
    private String id;
    /**
     * Null until setComplexQuery is called.
     */
    private ComplexSearchQuery complexQuery = null;

    /**
     * Null until set; the list is stored as passed, so later changes to the caller's list show
     * through getOptionsGroups.
     */
    private List<SearchViewOptionsGroup> optionsGroups = null;

    public SearchContextConfigurationRequest(String type) {
        // Defaults update to true and id to null.
        this(true, type);
    }

    public SearchContextConfigurationRequest(boolean update, String type) {
        // Leaves id null.
        this(update, type, null);
    }

    public SearchContextConfigurationRequest(boolean update, String type, String id) {
        this.update = update;
        this.type = type;
        this.id = id;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setComplexQuery(ComplexSearchQuery complexQuery) {
        this.complexQuery = complexQuery;
    }

    public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
        this.optionsGroups = optionsGroups;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public ComplexSearchQuery getComplexQuery() {
        return complexQuery;
    }

    public List<SearchViewOptionsGroup> getOptionsGroups() {
        return optionsGroups;
    }
}
