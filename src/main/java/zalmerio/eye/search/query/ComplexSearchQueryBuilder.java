/*
 * Renders a ComplexSearchQuery as one query string: the search string comes first, then each
 * computation query's term, joined by " | ". build() clears the buffer and state, then walks the
 * computation queries in order. Entry 0 is treated as a view if it reports view-changes-only;
 * every other entry is a function, and build() records whether it is the first and last function.
 * The protected add methods act as hooks: subclasses can read the shared state during each call,
 * and can override isNeedOperationsUpdate to emit each operation's term instead of the whole
 * computation term.
 */
package zalmerio.eye.search.query;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.operation.SearchComputationOperation;

public class ComplexSearchQueryBuilder {

    /**
     * Per-entry flags that build() sets before each add call, so overriding hooks know the
     * position and kind of the entry being written.
     */
    protected static class ComplexQueryBuildState {
        public boolean isFirstFunction = false;
        public boolean isLastFunction = false;
        public boolean isView = false;
        public int index = 0;
    }

    protected ComplexSearchQuery complexQuery = null;

    public ComplexSearchQueryBuilder() {
    }

    public ComplexSearchQueryBuilder(ComplexSearchQuery complexQuery) {
        withComplexQuery(complexQuery);
    }

    public ComplexSearchQueryBuilder withComplexQuery(ComplexSearchQuery complexQuery) {
        this.complexQuery = complexQuery;
        return this;
    }

    protected StringBuilder builder = new StringBuilder();
    protected ComplexQueryBuildState state = new ComplexQueryBuildState();

    public String build() {
        // Both are replaced so that calling build() again does not add to output from an earlier
        // call.
        builder = new StringBuilder();
        state = new ComplexQueryBuildState();
        // A null query, or one that is not complex, gives the empty string.
        if (complexQuery != null && complexQuery.isComplexQuery()) {
            addSearchQuery();
            List<ComputationComplexQuery> computationQueries = complexQuery.getComputationQueries();
            // Marks the first entry that is not a view. For example, with [view, f1, f2], f1 gets
            // isFirstFunction true and f2 gets isLastFunction true.
            boolean isFirstFunction = true;
            for (int i = 0; i < computationQueries.size(); i++) {
                var query = computationQueries.get(i);
                state.index = i;

                // A view is recognised only at index 0; a view-changes-only entry at any later
                // index is handled as a function.
                if (i == 0 && query.isViewChangesOnly()) {
                    state.isView = true;
                    addViewComputationQuery(query);
                } else {
                    state.isView = false;
                    state.isFirstFunction = isFirstFunction;
                    isFirstFunction = false;
                    state.isLastFunction = i == computationQueries.size() - 1;
                    addFunctionComputationQuery(query);
                }
            }
        }

        return builder.toString();
    }

    protected void addSearchQuery() {
        addSearchQuery(complexQuery.getSearchQuery().getSearchString());
    }

    protected void addSearchQuery(String query) {
        this.builder.append(query);
    }

    protected void addViewComputationQuery(ComputationComplexQuery query) {
        addComputationQuery(query);
    }

    protected void addFunctionComputationQuery(ComputationComplexQuery query) {
        addComputationQuery(query);
    }

    protected void addComputationQuery(ComputationComplexQuery query) {
        if (isNeedOperationsUpdate(query)) {
            addComputationQueryOperations(query);
        } else {
            addComputationQuery(query.getComputationTerm());
        }
    }

    /**
     * The default false makes each computation query emit its single combined term.
     */
    protected boolean isNeedOperationsUpdate(ComputationComplexQuery query) {
        return false;
    }

    protected void addComputationQueryOperations(ComputationComplexQuery query) {
        ArrayList<SearchComputationOperation> operations = query.getOperations();
        for (SearchComputationOperation operation : operations) {
            addComputationQueryOperation(query, operation);
        }
    }

    protected void addComputationQueryOperation(ComputationComplexQuery query, SearchComputationOperation operation) {
        addComputationQuery(operation.getOperationTerm());
    }

    /**
     * The separator is added only after existing text. Search "a" with terms "b" and "c" gives "a
     * | b | c"; an empty search string gives "b | c".
     */
    protected void addComputationQuery(String computationQuery) {
        if (builder.length() > 0) {
            this.builder.append(" | ");
        }
        this.builder.append(computationQuery);
    }
}
