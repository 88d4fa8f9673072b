/*
 * Result object for graph operations, holding an ok flag, an optional error message, a search
 * query and a leaf flag. The static factories are the short forms: ok() sets isOk true and leaves
 * everything else unset, and error() sets isOk false with the message. searchQuery() stores the
 * query with isOk and isLeaf both true, while notLeaf() sets isOk false and leaves isLeaf false.
 * Any field a constructor or setter does not touch keeps its Java default, false or null.
 */
package zalmerio.middleware.bl.graph.pojo;

public class GraphResponse {

    private boolean isOk;

    private String errorMessage;

    private String searchQuery;
    private boolean isLeaf;

    public GraphResponse() {
        this(true);
    }

    public GraphResponse(boolean isOk) {
        this.isOk = isOk;
    }

    /**
     * Chains through this() to the one-argument constructor, so isOk is true before the query is
     * stored and the leaf flag is set.
     */
    public GraphResponse(String searchQuery) {
        this();
        this.searchQuery = searchQuery;
        isLeaf = true;
    }

    public GraphResponse(boolean isOk, String errorMessage) {
        this.isOk = isOk;
        this.errorMessage = errorMessage;
    }

    /**
     * super() here is Object's constructor, so isLeaf keeps its default of false.
     */
    public GraphResponse(boolean isOk, String errorMessage, String searchQuery) {
        super();
        this.isOk = isOk;
        this.errorMessage = errorMessage;
        this.searchQuery = searchQuery;
    }

    public GraphResponse(boolean isOk, String errorMessage, String searchQuery, boolean isLeaf) {
        super();
        this.isOk = isOk;
        this.errorMessage = errorMessage;
        this.searchQuery = searchQuery;
        this.isLeaf = isLeaf;
    }

    public static GraphResponse ok() {
        return new GraphResponse();
    }

    public static GraphResponse error(String errorMessage) {
        return new GraphResponse(false, errorMessage);
    }

    public static GraphResponse searchQuery(String searchQuery) {
        return new GraphResponse(searchQuery);
    }

    /**
     * Reuses the ok-flag constructor with false, which leaves errorMessage and searchQuery null
     * and isLeaf false.
     */
    public static GraphResponse notLeaf() {
        return new GraphResponse(false);
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }
}
