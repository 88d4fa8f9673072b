/*
 * Records search model that sets the index data flag in its constructor, as the index summary
 * model does, and adds no fields.
 */
package zalmerio.eye.search.shredder.models;

/**
 * External search records model.
 */
public class ExternalSearchRecordsDataModel extends ExternalSearchDataModel {

    private static final long serialVersionUID = -1680311134665410813L;

    public ExternalSearchRecordsDataModel() {
        setHasIndexData(true);
    }
}
