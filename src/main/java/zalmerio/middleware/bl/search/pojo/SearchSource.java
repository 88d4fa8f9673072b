/*
 * Describes one group of search sources: its SourceType, a separately stored numeric type id,
 * total and selected counts, and a table of SourceInfoRow entries.
 */
package zalmerio.middleware.bl.search.pojo;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.enums.SourceType;

public class SearchSource {

    private SourceType type;
    private int totalCount;
    private int selectedCount;
    private List<SourceInfoRow> infoTable;
    /**
     * This is kept separate from type; neither setter updates the other, and nothing here keeps
     * the two consistent.
     */
    private int typeId;

    public SourceType getType() {
        return type;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<SourceInfoRow> getInfoTable() {
        return infoTable;
    }

    public void setInfoTable(List<SourceInfoRow> infoTable) {
        this.infoTable = infoTable;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
