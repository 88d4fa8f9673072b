package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * This class can be used to add custom functions.
 * Usage:
 * <p/>
 * {@code
 * ZalmeRioExtCustomFunction extCustom = new ZalmeRioExtCustomFunction(new ExtCustomFunction());
 * }
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "unused"})
public class ZalmeRioExtCustomFunction extends ZalmerioAggFunction {
    // Null until a resolver is given through the constructor or setCustomFunction; getValue
    // refuses to evaluate while it is null.
    protected FunctionResolver customFunction = null;

    public ZalmeRioExtCustomFunction() {
        super();
    }

    /**
     * @param customFunction A custom function class
     */
    public ZalmeRioExtCustomFunction(FunctionResolver customFunction) {
        // The key is "class." plus the resolver's class name, so a formula must call the function
        // by that name; matching in the base class ignores case.
        super("class." + customFunction.getClass().getName());
        this.customFunction = customFunction;
    }

    @Override
    public Variant getValue(ListOfArgument args) {
        // Reached with the no-argument constructor when setCustomFunction was never called, or was
        // called with null.
        if (customFunction == null)
            throw new FunctionResolverException("syntax error - There is no function class to the following function " + getFunctionKey());
        Variant result = customFunction.getValue(getFunctionKey(), args);
        // A null from the resolver becomes the shared NULL_VAR marker, so callers can test it with
        // isNULL instead of a null check.
        return result == null ? ZalmeRioFunctionConstants.NULL_VAR : result;
    }

    /**
     * @return The custom function
     */
    public FunctionResolver getCustomFunction() {
        return customFunction;
    }

    /**
     * @param customFunction A custom function class
     */
    public void setCustomFunction(FunctionResolver customFunction) {
        this.customFunction = customFunction;
        // Setting null clears the resolver but keeps the previous function key.
        if (customFunction != null)
            setFunctionKey("class." + customFunction.getClass().getName());
    }
}
