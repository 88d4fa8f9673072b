/*
 * Classifies a complex search query with a label string. get() can first resolve saved searches,
 * then picks one computation query according to the strategy. From that query it returns
 * "noIndex", or the first configured operation type the query contains, or else "anomaly",
 * "compare", "complex" or "simple". Any Throwable gives "na". get() may reassign the strategy and
 * complexSearchQuery fields, so a later call on the same instance works on the substituted query.
 */
package zalmerio.eye.search.query;

import lombok.Builder;
import lombok.Data;
import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;

@Data
@Builder
public class QueryTypeGetter {
    /**
     * Read once when the class loads; the array order sets precedence. With the default list, a
     * query with both transaction and cluster operations returns "transaction".
     */
    protected static String[] operationTypes =
            Configuration
                    .getInstance()
                    .getPropertiesManager()
                    .getPropertyAsStringArray(
                            "complexQuery.searchLimitation.complex.operations",
                            String.join(",",
                                    "trix",
                                    "transaction",
                                    "analytics",
                                    "cluster",
                                    "groupBy"
                            ))
            ;
    private ComplexSearchQuery complexSearchQuery;
    private QueryExtractionStrategy strategy;
    private boolean handleUsingIndex;
    private boolean handleSavedSearch;

    public String get() {
        try {
            if (
                    handleSavedSearch &&
                    complexSearchQuery.isUsingSavedSearches()
            ) {
                SavedSearch
                        firstSavedSearchForQuery =
                        SavedSearchCoreHelper.getFirstSavedSearchForQuery(complexSearchQuery);

                // A saved search counts as cached when it generates data, and then the label is
                // "savedSearch" straight away.
                var isSavedSearchCached = firstSavedSearchForQuery != null && firstSavedSearchForQuery.isGenerateData();

                if (isSavedSearchCached) {
                    return "savedSearch";
                }

                var resultComplexQuery = complexSearchQuery.getResultComplexQuery();

                // Classification continues only when a result query exists and the property is
                // enabled. It then runs on the result query with FIRST_NON_VIEW; otherwise the
                // label is "savedSearch".
                if (
                        resultComplexQuery != null &&
                        Configuration
                                .getInstance()
                                .getPropertiesManager()
                                .getPropertyAsBoolean("complexQuery.searchLimitation.savedSearch.useOrigQuery", false)
                ) {
                    strategy = QueryExtractionStrategy.FIRST_NON_VIEW;
                    complexSearchQuery = resultComplexQuery;
                } else {
                    return "savedSearch";
                }
            }

            ComputationComplexQuery query;

            // A null strategy or a null query makes this throw NullPointerException, which the
            // catch below turns into "na".
            query =
                    switch (strategy) {
                        case FIRST_VIEW -> complexSearchQuery.getFirstViewQuery();
                        case LAST_VIEW -> complexSearchQuery.getLastViewQuery();
                        case FIRST_NON_VIEW -> complexSearchQuery.getFirstNonViewQuery();
                        case LAST_NON_VIEW -> complexSearchQuery.getLastNonViewQuery();
                    };

            if (query != null) {
                // A single operation with useIndex false is enough for "noIndex", and this check
                // runs before any operation type is matched.
                if (
                        handleUsingIndex &&
                        query.getOperations() != null &&
                        query.getOperations().stream().anyMatch(o -> !o.isUseIndex())
                ) {
                    return "noIndex";
                }

                SearchComputationOperation searchComputationOperation = null;

                // The first configured type found in the selected query wins, even if later types
                // are also present.
                for (String operationType : operationTypes) {
                    searchComputationOperation = query.getOperationByType(operationType);
                    if (searchComputationOperation != null) {
                        return operationType;
                    }
                }

                // These checks look at the whole complex query, not at the selected computation
                // query.
                if (complexSearchQuery.isAnomalyQuery()) {
                    return "anomaly";
                }
                if (complexSearchQuery.isCompare()) {
                    return "compare";
                }
                if (complexSearchQuery.isComplexQuery()) {
                    return "complex";
                }

                return "simple";
            } else {
                return "simple";
            }
        } catch (Throwable t) {
            return "na";
        }
    }
}
