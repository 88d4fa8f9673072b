package zalmerio.eye.graph.pojos.graphevent;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zalmerio.graph.event.EventEntity;

/**
 * Common part of the nodes and edges of a graph event: the id made for it and its properties, kept
 * in the order they were added.
 */
public class GraphEntityImpl implements EventEntity {

    private String id;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * A property added again under the same name replaces the earlier value.
     */
    @Override
    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }
}
