/*
 * Expression evaluator whose variables are the search input columns. Each column's term becomes
 * one variable, indexed by the column's position, with the spaces in the term replaced. With no
 * columns, the expression gets no variables.
 */
package zalmerio.eye.search.computation.function.expression;

import java.util.ArrayList;

import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class SearchDataExpressionEveluator extends DataExpressionEveluator {

    protected SearchComputationColumnInfo[] columnsInfo = null;

    public SearchDataExpressionEveluator() {
        super();
    }

    public SearchDataExpressionEveluator(SearchComputationColumnInfo[] columnsInfo, String expression) {
        super();
        this.columnsInfo = columnsInfo;
        setExpression(expression);
    }

    @Override
    protected VariableInfo[] getVariableInfoFromExp(String expression) {
        ArrayList list = new ArrayList();
        if(columnsInfo != null && columnsInfo.length > 0) {
            for(int i =0; i < columnsInfo.length;i++) {
                // variable names carry "_SPACE_" in place of spaces in the term
                String termExp = columnsInfo[i].getTerm().replaceAll(" ", "_SPACE_");
                expression = expression.replaceAll(columnsInfo[i].getTerm(), termExp);
                // The variable gets index i, the column's position in columnsInfo, with an empty
                // third argument.
                VariableInfo info = new VariableInfo(termExp, i, "");
                list.add(info);
            }
        }
        return (VariableInfo[])list.toArray(new VariableInfo[list.size()]);
    }

}
