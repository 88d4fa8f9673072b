package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * Zalmerio abstract function class for creating zalmerio based functions
 * All xpologs functions should extend this class
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public abstract class ZalmerioAggFunction implements FunctionResolver {
    // Shared by all instances; only getGlobalCounter touches it, and that method is synchronized.
    protected static long globalCounter = 0;//TODO: verify multi threads

    protected Formula parentFormula = null;
    protected String uniqueID = "";
    protected String functionKey = null;

    public ZalmerioAggFunction() {
        super();
    }

    public ZalmerioAggFunction(String functionKey) {
        super();
        setFunctionKey(functionKey);
    }

    protected void init() {
    }

    // Pre-increments, so the first ID handed out is 1, never 0.
    protected synchronized static long getGlobalCounter() {
        return ++globalCounter;
    }

    protected void createUniqueID() {
        uniqueID = String.valueOf(getGlobalCounter());
    }

    // Looks up symbol, or symbol plus the key-and-ID suffix when addSuffix is true. Returns
    // defaultValue when there is no parent formula, the lookup gives null, or the lookup throws.
    protected Variant getAggValueForSymbol(String symbol, Variant defaultValue, boolean addSuffix) {
        if (parentFormula != null) {
            try {
                Variant _res = parentFormula.getValueForSymbol(symbol + (addSuffix ? getVariableSuffix() : ""));
                if (_res != null)
                    return _res;
                else
                    return defaultValue;
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // Does nothing without a parent formula; exceptions from the formula are ignored.
    protected void removeAggValueForSymbol(String symbol, boolean addSuffix) {
        if (parentFormula != null)
            try {
                parentFormula.removeSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""));
            } catch (Exception e) {
            }
    }

    // The typed overloads pass null as the default so a missing symbol can be told apart and
    // replaced by the caller's primitive default.
    protected double getAggValueForSymbol(String symbol, double defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null)
            return defaultValue;
        else
            return result.getDoubleValue();
    }

    protected boolean getAggValueForSymbol(String symbol, boolean defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null)
            return defaultValue;
        else
            return result.getBooleanValue();
    }

    protected String getAggValueForSymbolStr(String symbol, String defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null)
            return defaultValue;
        else
            return result.getStringValue();
    }

    // Every setter does nothing while parentFormula is null, so state is kept only once a formula
    // is attached.
    protected void setAggValueForSymbol(String symbol, double value, boolean addSuffix) {
        if (parentFormula != null)
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
    }

    protected void setAggValueForSymbol(String symbol, boolean value, boolean addSuffix) {
        if (parentFormula != null)
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
    }

    protected void setAggValueForSymbol(String symbol, String value, boolean addSuffix) {
        if (parentFormula != null)
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
    }

    protected void setAggValueForSymbol(String symbol, Variant value, boolean addSuffix) {
        if (parentFormula != null)
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
    }

    /**
     * @return The parent formula associated to this function
     */
    public Formula getParentFormula() {
        return parentFormula;
    }

    /**
     * @param parentFormula Set a parent formula to this function. This method is used internally by the Formula class.
     */
    public void setParentFormula(Formula parentFormula) {
        // init runs after the formula is set, so the state seeded in subclass init methods lands
        // in this formula.
        this.parentFormula = parentFormula;
        init();
    }

    @Override
    public Variant getValue(String function, ListOfArgument args) {
        // Case-insensitive: with key "aggSum", a call as "AGGSUM" also resolves here.
        if (functionKey != null && functionKey.equalsIgnoreCase(function)) {
            return getValue(args);
        } else {
            // An unset or empty key gets its own message that names this class instead of the
            // requested function.
            if (functionKey == null || functionKey.length() == 0)
                throw new FunctionResolverException("There is no function class to the following function " + this.getClass().getName());
            else
                throw new FunctionResolverException("incorrect function " + function);
        }
    }

    /**
     * This method is called by the Formula class. called during the evaluation of an aggregation formula
     *
     * @param args A list of aggregation argument
     * @return The formula evaluation result.
     */
    public abstract Variant getValue(ListOfArgument args);

    /**
     * @return The function key used to call this function
     */
    public String getFunctionKey() {
        return functionKey;
    }

    /**
     * @param functionKey Set the function key
     */
    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    /**
     * @return The variable suffix used to refer context variable symbols
     */
    public String getVariableSuffix() {
        // The suffix keeps each function's state symbols apart. Key "aggSum" with ID "3" gives
        // "aggSum3", so "total" is stored as "totalaggSum3". An empty ID gives just "aggSum".
        StringBuffer buffer = new StringBuffer();
        String funcKey = getFunctionKey();
        if (funcKey != null && funcKey.length() > 0)
            buffer.append(funcKey);
        String id = getUniqueID();
        if (id != null && id.length() > 0)
            buffer.append(id);
        return buffer.toString();
    }

    /**
     * @return Return the unique ID for this formula.
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Set the unique ID for this formula
     *
     * @param uniqueID The unique ID is used when the data are grouped/aggregate or merged
     *                 As an example : A formula ma contain the following formulas. "1 + aggCount() + aggCount()".  All the aggCount()
     *                 Fields must be independent for the including aggregation. So for distinct the 2 aggCount you have to create
     *                 2 different values for the unique ID
     */
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    protected boolean isMergeEveluate() {
        // Read without a suffix, so one flag is shared by every function in the formula. When it
        // is absent the result is false.
        return getAggValueForSymbol(ZalmeRioFunctionConstants.XPLG_MERGE_VARIABLE, false, false);
    }

    protected boolean isNULL(Variant variant) {
        if (variant != null)
            return variant.equals(ZalmeRioFunctionConstants.NULL_VAR);
        return false;
    }

    protected boolean isNULL(String symbol) {
        // Reads the symbol without a suffix; returns false when the symbol is missing.
        Variant variant = getAggValueForSymbol(symbol, null, false);
        return isNULL(variant);
    }

}
