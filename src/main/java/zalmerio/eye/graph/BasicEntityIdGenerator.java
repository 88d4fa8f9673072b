package zalmerio.eye.graph;

import com.zalmerio.graph.event.EventEdge;
import com.zalmerio.graph.event.EventEntity;
import com.zalmerio.graph.event.EventNode;
import com.zalmerio.graph.interfaces.GraphEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;

/**
 * A basic graph entity ID generator:
 * Given a graph entity, the generated id is built from the graph entity properties in lexicographic order.
 * prop1:value1,prop2:value2,prop3:value3...
 */
public class BasicEntityIdGenerator implements EntityIdGenerator {

    public static final String PROPERTY_NAME_VALUE_SEPARATOR = ":";
    private static final String PROPERTY_SEPARATOR = ",";
    private static final String EDGE_SEPARATOR = "__";

    /**
     * Shared by all instances and all threads. It makes edge ids unique even when two edges have
     * the same properties in the same millisecond.
     */
    private static AtomicLong idSequence = new AtomicLong(0);

    @Override
    public String generateId(EventNode eventNode) {
        return generateIdUsingEntityProperties(eventNode);
    }

    @Override
    public String generateId(EventEdge eventEdge) {
        // The result looks like "a:1,b:2__7__<millis>", so the same edge properties never give the
        // same id twice.
        return generateIdUsingEntityProperties(eventEdge) + EDGE_SEPARATOR + idSequence.getAndIncrement() + EDGE_SEPARATOR + System
                .currentTimeMillis();
    }

    /**
     * Unlike the edge overloads, this id is fully determined by the properties, so equal property
     * maps give equal ids.
     */
    @Override
    public String generateId(GraphEntity graphEntity) {
        return getIdFromProperties(graphEntity.getProperties());
    }

    @Override
    public String generateId(EventNode srcNode, EventNode targetNode) {
        // The sequence number separates repeated pairs, even when they come in the same millisecond.
        return this.generateId(srcNode) + EDGE_SEPARATOR + this.generateId(targetNode) + EDGE_SEPARATOR
                + idSequence.getAndIncrement() + EDGE_SEPARATOR + System.currentTimeMillis();
    }

    /**
     * Generate an Id using all the entity properties sorted in lexicographic order
     * @param entity - The entity containing the properties
     * @return - an id generated from the entity's properties
     */
    private String generateIdUsingEntityProperties(EventEntity entity) {
        Map<String, Object> properties = entity.getProperties();
        return getIdFromProperties(properties);
    }

    /**
     * A null or empty map gives "". The "id" key is left out so that an entity's existing id
     * doesn't feed into its new one.
     */
    private String getIdFromProperties(Map<String, Object> properties) {
        StringBuilder result = new StringBuilder();
        if (MapUtils.isNotEmpty(properties)) {
            List<String> propertyNames = new ArrayList<String>(properties.keySet());
            Collections.sort(propertyNames);
            for (int i=0; i < propertyNames.size(); i++) {
                String propertyName = propertyNames.get(i);
                if (!"id".equals(propertyName)) {
                    result.append(propertyName).append(PROPERTY_NAME_VALUE_SEPARATOR).append(properties.get(propertyName));
                    // The separator is placed by index among all keys, including "id". For keys
                    // {a, id} that gives "a:1," with a trailing comma, because "id" is last and
                    // skipped.
                    if (i != propertyNames.size()-1) {
                        result.append(PROPERTY_SEPARATOR);
                    }
                }
            }
        }
        return result.toString();
    }

}
