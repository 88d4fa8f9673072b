/*
 * Tracks the smallest numeric argument in an aggregation group and stores it in the parent formula
 * under a symbol suffixed with the function key and unique ID. In merge mode this instance's entry
 * is removed, so the read falls through to the merged partition's minimum, and the lower of the
 * two is kept.
 */
package zalmerio.eye.data.util.functions.impl.agg;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * This aggregate function calculates the min value for each row of a group for specific column.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AggMinFunction extends ZalmerioAggFunction {
    // Double.MAX_VALUE marks an empty group, so the first numeric value always replaces it.
    protected double min = Double.MAX_VALUE;

    public AggMinFunction() {
        super("aggMin");
    }

    @Override
    protected void init() {
        setAggValueForSymbol("min", Double.MAX_VALUE, true);
    }

    @Override
    public Variant getValue(ListOfArgument args) {
        if (isMergeEveluate()) {
            removeAggValueForSymbol("min", true);
            double d = getAggValueForSymbol("min", Double.MAX_VALUE, true);
            min = Math.min(min, d);
            setAggValueForSymbol("min", min, true);
            return new Variant(min);
        } else {
            if (args.getArgumentCount() > 0) {
                Variant mV = args.getArgumentAt(0);
                // A non-numeric argument leaves everything unchanged, and the instance field is
                // returned.
                if (mV.isDouble()) {
                    double d = mV.getDoubleValue();
                    // For example, with a stored 4, an argument of 2.5 gives 2.5 and an argument
                    // of 9 keeps 4.
                    double current = getAggValueForSymbol("min", Double.MAX_VALUE, true);
                    min = Math.min(d, current);
                    setAggValueForSymbol("min", min, true);
                }

                return new Variant(min);
            } else
                throw new FunctionResolverException("aggMin missing arguments - aggMin(decimal)");
        }
    }
}
