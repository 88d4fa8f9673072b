package zalmerio.middleware.bl.search.pojo.eventtable;

import java.io.Serializable;
import java.util.List;

/**
 * The image map of a transaction graph as shown in the events table: its id and name (the map
 * name) and the nodes that have an area in it, in graph order.
 */
public class TransactionDisplay implements Serializable {
    private static final long serialVersionUID = 6085537920453781190L;

    private String id;
    private String name;
    private List<TransactionNode> nodes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TransactionNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TransactionNode> nodes) {
        this.nodes = nodes;
    }
}
