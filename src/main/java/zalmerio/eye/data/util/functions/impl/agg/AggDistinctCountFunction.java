/*
 * Counts the distinct argument values in an aggregation group by adding each argument's object to
 * a HashSet held by the instance. In merge mode every element of the set stored in the merged
 * partition's formula is copied into this set, the union is stored back under the suffixed symbol,
 * and its size is returned.
 */
package zalmerio.eye.data.util.functions.impl.agg;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * This aggregate function calculates the distinct number of rows on the group for column.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AggDistinctCountFunction extends ZalmerioAggFunction {
    // Duplicates are counted once by equality. For example, arguments 5, 5, 7 give a size of 2.
    protected HashSet set = new HashSet<Object>();

    public AggDistinctCountFunction() {
        super("aggDistinctCount");
    }

    @Override
    protected void init() {
        setAggValueForSymbol("set", new Variant(new HashSet<Object>()), true);
        // Each attached formula gets a fresh instance set. Row evaluation only adds to this set,
        // and the formula's symbol is written only in merge mode.
        set = new HashSet<Object>();
    }

    @Override
    public Variant getValue(ListOfArgument args) {
        if (isMergeEveluate()) {
            removeAggValueForSymbol("set", true);
            // The entry was removed just above, so this reads the set stored in the shared formula
            // of the merged partition.
            Set tmp = (Set) getAggValueForSymbol("set", new Variant(new HashSet<Object>()), true).getObjectResult();
            Iterator iter = tmp.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                set.add(key);
            }
            setAggValueForSymbol("set", new Variant(set), true);
            // The size of the union is returned. For example, {a, b} merged with {b, c} gives 3.
            return new Variant(set.size());
        } else {
            if (args.getArgumentCount() > 0) {
                Variant mV = args.getArgumentAt(0);
                Object obj = mV.getObjectResult();
                set.add(obj);
                return new Variant(set.size());
            } else
                throw new FunctionResolverException("aggDistinctCount missing arguments - aggDistinctCount(value)");
        }
    }
}
