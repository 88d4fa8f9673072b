/*
 * Pairs a filter query with a priority, a label and a color index, and builds once, in the
 * constructor, a quoted pair of the query and the color index. Instances sort by priority in
 * ascending order through compareTo.
 */
package zalmerio.eye.site.ui.charts.view.data.sankey;

public class QueryColorWrapper implements Comparable<QueryColorWrapper>
{

    private String filterQuery ;
    private int priority ;
    private String label ;
    private String eventQueryPart;
    private String colorIndex;

    private static final String quotationMark = "\"";

    public QueryColorWrapper(String filterQuery, int priority, String label, String colorIndex) {

        this.filterQuery = filterQuery;
        this.priority = priority;
        this.label = label;
        this.colorIndex = colorIndex;

        // Built only here, so later calls to setFilterQuery or setColorIndex leave it unchanged;
        // query a>1 with index 3 gives "a>1","3".
        this.eventQueryPart = quotationMark + this.filterQuery + quotationMark + "," + quotationMark + this.colorIndex + quotationMark ;

    }

    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getEventQueryPart() {
        return eventQueryPart;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(String colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Lower priority values sort first, e.g. 1 before 5, and equal priorities compare as 0
     * whatever their labels or queries.
     */
    @Override
    public int compareTo(QueryColorWrapper other) {
        return Integer.compare(this.priority, other.priority);
    }
}
