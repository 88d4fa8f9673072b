/*
 * Computes a running average over an aggregation group. The total and count are stored in the
 * parent formula under symbols suffixed with this function's key and unique ID. Each normal row
 * adds a value and an optional weight. In merge mode the stored total and count of the merged
 * partition are added to this instance's own, and the combined average is returned.
 */
package zalmerio.eye.data.util.functions.impl.agg;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * This aggregate function calculates the average of all row in the aggregation group.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AggAvgFunction extends ZalmerioAggFunction {
    // These are instance copies of the latest total and count, and merge mode adds them to the
    // values read from the formula.
    protected double total = 0;
    protected double count = 0;

    public AggAvgFunction() {
        super("aggAvg");
    }

    @Override
    protected void init() {
        // setParentFormula calls this, so both suffixed symbols start at zero for each newly
        // attached formula.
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
            // If count is zero the result is 0 instead of NaN. For example, total 10 and count 4
            // give 2.5.
            double result = (count > 0) ? total / count : 0;
            return new Variant(result);
        } else {
            if (args.getArgumentCount() > 0) {
                Variant v = args.getArgumentAt(0);
                // A non-numeric first argument changes nothing, so the average computed from the
                // instance fields is returned again.
                if (v.isDouble()) {
                    double value = v.getDoubleValue();
                    // The count increment defaults to 1, and a numeric second argument replaces
                    // it. For example, aggAvg(30, 3) adds 30 to total and 3 to count.
                    double tmp = 1;
                    if (args.getArgumentCount() > 1) {
                        Variant v1 = args.getArgumentAt(1);
                        if (v1.isDouble())
                            tmp = v1.getDoubleValue();
                    }
                    // The stored symbol is read, not the field, so the formula carries the sum
                    // between rows. A stored 20 plus 30 gives 50.
                    total = getAggValueForSymbol("total", ((double) 0), true) + value;
                    setAggValueForSymbol("total", total, true);
                    count = getAggValueForSymbol("count", ((double) 0), true) + tmp;
                    setAggValueForSymbol("count", count, true);
                }
                double result = (count > 0) ? total / count : 0;
                return new Variant(result);
            } else
                throw new FunctionResolverException("aggAvg missing arguments - aggAvg(decimal), aggAvg(decimal,count");
        }
    }
}
