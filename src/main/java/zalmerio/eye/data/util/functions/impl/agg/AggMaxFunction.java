package zalmerio.eye.data.util.functions.impl.agg;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * This aggregate function calculates the max value for each row of a group for specific column.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AggMaxFunction extends ZalmerioAggFunction {
    // The lowest finite double is the starting value, so any first number becomes the max. An
    // empty group reports -Double.MAX_VALUE.
    protected double max = -Double.MAX_VALUE;

    public AggMaxFunction() {
        super("aggMax");
    }

    @Override
    protected void init() {
        setAggValueForSymbol("max", -Double.MAX_VALUE, true);
    }

    @Override
    public Variant getValue(ListOfArgument args) {
        if (isMergeEveluate()) {
            // After the removal the read below falls through to the shared formula of the merged
            // partition, so the merge result is the larger of both maxes.
            removeAggValueForSymbol("max", true);
            double d = getAggValueForSymbol("max", -Double.MAX_VALUE, true);
            max = Math.max(max, d);
            setAggValueForSymbol("max", max, true);
            return new Variant(max);
        } else {
            if (args.getArgumentCount() > 0) {
                Variant mV = args.getArgumentAt(0);
                // Non-numeric arguments are skipped, and the previous max is returned.
                if (mV.isDouble()) {
                    double d = mV.getDoubleValue();
                    double current = getAggValueForSymbol("max", -Double.MAX_VALUE, true);
                    max = Math.max(d, current);
                    setAggValueForSymbol("max", max, true);
                } else {
                    max = getAggValueForSymbol("max", -Double.MAX_VALUE, true);
                }

                return new Variant(max);
            } else
                throw new FunctionResolverException("aggMax missing arguments - aggMax(decimal)");
        }
    }
}
