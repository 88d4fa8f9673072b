/*
 * Computes a running sum over an aggregation group, kept in the parent formula under symbols
 * suffixed with the function key and unique ID. A count is also accumulated, weighted by an
 * optional second argument, but only the total is returned. In merge mode the stored total and
 * count of the merged partition are added to this instance's own.
 */
package zalmerio.eye.data.util.functions.impl.agg;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * This aggregate function calculates the sum value for each row of a group for specific column.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AggSumFunction extends ZalmerioAggFunction {
    protected double total = 0;
    protected double count = 0;

    public AggSumFunction() {
        super("aggSum");
    }

    @Override
    protected void init() {
        // setParentFormula calls this, so both suffixed symbols are zeroed for each newly attached
        // formula.
        setAggValueForSymbol("total", (double) 0, true);
        setAggValueForSymbol("count", (double) 0, true);
    }

    @Override
    public Variant getValue(ListOfArgument args) {
        if (isMergeEveluate()) {
            // After the removals the reads below fall through to the shared formula of the merged
            // partition, so the merge adds its totals onto this instance's own.
            removeAggValueForSymbol("total", true);
            removeAggValueForSymbol("count", true);


            total = getAggValueForSymbol("total", (double) 0, true) + total;
            setAggValueForSymbol("total", total, true);
            count = getAggValueForSymbol("count", (double) 0, true) + count;
            setAggValueForSymbol("count", count, true);

            return new Variant(total);
        } else {
            if (args.getArgumentCount() > 0) {
                Variant v = args.getArgumentAt(0);
                if (v.isDouble()) {
                    double value = v.getDoubleValue();
                    // The count increment defaults to 1, and a numeric second argument replaces
                    // it. For example, aggSum(12, 3) adds 12 to total and 3 to count.
                    double tmp = 1;
                    if (args.getArgumentCount() > 1) {
                        Variant v1 = args.getArgumentAt(1);
                        if (v1.isDouble())
                            tmp = v1.getDoubleValue();
                    }
                    // The stored symbol is read instead of the field, so the running sum lives in
                    // the formula between rows. A stored 20 plus 12 gives 32.
                    total = getAggValueForSymbol("total", ((double) 0), true) + value;
                    setAggValueForSymbol("total", total, true);
                    count = getAggValueForSymbol("count", ((double) 0), true) + tmp;
                    setAggValueForSymbol("count", count, true);
                }
                // A non-numeric first argument skips the update and returns the field's previous
                // total.
                return new Variant(total);
            } else
                throw new FunctionResolverException("aggSum missing arguments - aggSum(decimal)");
        }
    }
}
