/*
 * Graph event typed to Audity nodes and edges, carrying a time, a log node and an edge. Its id
 * comes from a counter shared by all instances.
 */
package zalmerio.eye.audity;

import com.zalmerio.graph.event.GraphEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import zalmerio.eye.graph.BasicEntityIdGenerator;
import zalmerio.eye.graph.EntityIdGenerator;

public class AudityEvent implements GraphEvent<AudityNode, AudityEdge> {
    protected static Logger log = Logger.getLogger(AudityEvent.class);

    protected long time;

    protected AudityNode logNode;

    protected AudityEdge edge;

    @Override
    public String getGEID() {
        // Every call takes the next counter value, so the first call in the process returns "0"
        // and the next returns "1", even on the same event.
        return String.valueOf(geidSequence.getAndIncrement());
    }

    public void setGEID(String geid) {

    }

    private static final AtomicLong geidSequence = new AtomicLong();

    private static final EntityIdGenerator idGenerator = new BasicEntityIdGenerator();

    @Override
    public List<AudityNode> getNodes() {
        return null;
    }

    public void setNodes(List<AudityNode> list) {

    }

    @Override
    public List<AudityEdge> getEdges() {

        return null;
    }

    public void setEdges(List<AudityEdge> list) {

    }

}
