package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.enums.ColumnAction;

/**
 * A column of the search results as listed in the columns panel, with the actions it allows.
 */
public class SearchColumn {

    private String name;
    private String type;
    private ColumnAction[] actions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ColumnAction[] getActions() {
        return actions;
    }

    public void setActions(ColumnAction[] actions) {
        this.actions = actions;
    }
}
