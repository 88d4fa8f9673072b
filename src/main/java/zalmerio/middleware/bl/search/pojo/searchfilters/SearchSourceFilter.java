package zalmerio.middleware.bl.search.pojo.searchfilters;

import zalmerio.middleware.bl.search.pojo.enums.SourceType;

/**
 * Filter that limits the search to one source (log, folder, application or server).
 */
public class SearchSourceFilter extends SearchFilter {

    private SourceType sourceType;

    /**
     * Type name of the source, such as "Log" or "Module"
     */
    private String type;

    /**
     * Source id
     */
    private String id;

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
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
