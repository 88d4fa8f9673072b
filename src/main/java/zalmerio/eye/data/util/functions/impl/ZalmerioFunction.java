/*
 * Base class for plain, non-aggregate formula functions built on the library's AbstractFunction.
 * Subclasses pass a name plus either an arity or argument types, and they get a logger and the
 * NULL-marker test.
 */
package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.Variant;
import com.japisoft.formula.lib.standard.AbstractFunction;

import org.apache.log4j.Logger;

/**
 * Basic Zalmerio function class
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public abstract class ZalmerioFunction extends AbstractFunction {
    // The logger is named after the runtime subclass, so each concrete function logs under its own
    // class name.
    protected org.apache.log4j.Logger log = Logger.getLogger(this.getClass().getName());

    public ZalmerioFunction(String name, int arity) {
        super(name, arity);
    }

    public ZalmerioFunction(String name, Class[] argTypes) {
        super(name, argTypes);
    }

    // Same NULL test as in ZalmerioAggFunction; null itself is not NULL.
    protected boolean isNULL(Variant variant) {
        if (variant != null)
            return variant.equals(ZalmeRioFunctionConstants.NULL_VAR);
        return false;
    }
}
