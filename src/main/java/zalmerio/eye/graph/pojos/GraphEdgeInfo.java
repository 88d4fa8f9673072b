/*
 * Serializable pair of an edge identifier and a count; the constructors set both directly or
 * default the count to 1 when only the identifier is given.
 */
package zalmerio.eye.graph.pojos;

import java.io.Serializable;

public class GraphEdgeInfo implements Serializable {
    private static final long serialVersionUID = -6061532711953668687L;
    private String geid;
    private Integer cnt;

    public GraphEdgeInfo() {}

    public GraphEdgeInfo(Integer cnt) {
        // Leaves the identifier null, so in GraphEdgeData's map all such infos share one key.
        this(null, cnt);
    }

    public GraphEdgeInfo(String geid) {
        this(geid, 1);
    }

    public GraphEdgeInfo(String geid, Integer cnt) {
        this();
        this.geid = geid;
        this.cnt = cnt;
    }

    public String getGeid() {
        return geid;
    }

    public void setGeid(String geid) {
        this.geid = geid;
    }

    public Integer getCnt() {
        return cnt;
    }

    public void setCnt(Integer cnt) {
        this.cnt = cnt;
    }
}
