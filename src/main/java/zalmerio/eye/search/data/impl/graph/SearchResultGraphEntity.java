/*
 * Common base for graph nodes and edges: an id, a type and a GraphData payload parameterized by
 * property and aggregation key types. It is a search data model event with no event key of its
 * own.
 */
package zalmerio.eye.search.data.impl.graph;

import zalmerio.eye.graph.pojos.GraphData;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchResultGraphEntity<PropertyType, AggKey> extends SearchDataModelEvent {

    private static final long serialVersionUID = -5054660068109922245L;
    protected GraphData<PropertyType, AggKey> data;
    protected String type;
    /**
     * Stays null until set by the two-argument constructor or setId; the path comparator in
     * SearchResultGraphPath calls compareTo on it and fails on null.
     */
    protected String id = null;

    public SearchResultGraphEntity() {
        super();
    }

    public SearchResultGraphEntity(String id, String type) {
        this();
        this.type = type;
        this.id = id;
    }

    public GraphData<PropertyType, AggKey> getData() {
        return data;
    }

    public void setData(GraphData<PropertyType, AggKey> data) {
        this.data = data;
    }

    @Override
    public String getEventKey() {
        return null;
    }

    public void setEventKey(String eventKey) {


    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
