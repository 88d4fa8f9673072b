package zalmerio.middleware.bl.commons.view.tree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;

/**
 * The data shown for one tree node: its label and name, its type (which decides the actions of
 * the node), optional named values and optional table cells. Null fields are left out of the
 * JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataTreeView implements ZalmerioView {

    protected String              label;
    protected String              name;
    protected String              type;
    protected Map<String, Object> values;
    protected List<TableCell>     cells;

    public DataTreeView() {
    }

    /**
     * The label starts as the name.
     */
    public DataTreeView(String name, String type) {
        this.name = name;
        this.label = name;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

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

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    public List<TableCell> getCells() {
        return cells;
    }

    public void setCells(List<TableCell> cells) {
        this.cells = cells;
    }
}
