/*
 * Adds node-only settings to the shared entity fields: a top-level display name, time and log-id
 * flags, and a UI inclusion flag.
 */
package zalmerio.eye.graph.pojos.graphstructure;

public class GraphStructureNode extends GraphStructureEntity {
    private String topLevelDisplayName;
    /**
     * Nullable Boolean; GraphStructureWrapper.setTimeNodeSpecified treats null like false through
     * BooleanUtils.isTrue.
     */
    private Boolean isTimeNode;
    private Boolean isLogIdNode;
    /**
     * Defaults to true, so a node stays included unless setIncludeInUi is called.
     */
    private Boolean includeInUi = true;

    public String getTopLevelDisplayName() {
        return topLevelDisplayName;
    }

    public void setTopLevelDisplayName(String topLevelDisplayName) {
        this.topLevelDisplayName = topLevelDisplayName;
    }

    public Boolean getIncludeInUi() {
        return includeInUi;
    }

    public void setIncludeInUi(Boolean includeInUi) {
        this.includeInUi = includeInUi;
    }

    public Boolean getTimeNode() {
        return isTimeNode;
    }

    public void setTimeNode(Boolean timeNode) {
        isTimeNode = timeNode;
    }

    public Boolean getLogIdNode() {
        return isLogIdNode;
    }

    public void setLogIdNode(Boolean logIdNode) {
        isLogIdNode = logIdNode;
    }
}
