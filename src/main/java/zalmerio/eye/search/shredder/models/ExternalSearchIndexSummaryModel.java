/*
 * Search model that marks itself as holding index data when constructed and otherwise is the
 * common model unchanged.
 */
package zalmerio.eye.search.shredder.models;

/**
 * External summary index model.
 */
public class ExternalSearchIndexSummaryModel extends ExternalSearchDataModel {

    private static final long serialVersionUID = -8882343251134226516L;

    public ExternalSearchIndexSummaryModel() {
        setHasIndexData(true);
    }
}
