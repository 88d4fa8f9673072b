/*
 * Pairs a graph key with a list of ftypes strings. The list is stored by reference, so later
 * changes by the caller show through getFtypes.
 */
package zalmerio.eye.audity;

import java.util.List;

public class GraphColumn {

    private List<String> ftypes;

    private String graphKey;

    public GraphColumn(List<String> ftypes, String graphKey) {
        this.ftypes = ftypes;
        this.graphKey = graphKey;
    }

    public List<String> getFtypes() {
        return ftypes;
    }

    public void setFtypes(List<String> ftypes) {
        this.ftypes = ftypes;
    }

    public String getGraphKey() {
        return graphKey;
    }

    public void setGraphKey(String graphKey) {
        this.graphKey = graphKey;
    }
}
