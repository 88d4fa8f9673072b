// Stand-in for com.japisoft.formula.FunctionResolver (JFormula), written from its callers in this tree.
package com.japisoft.formula;

/**
 * Answers a function call of a {@link Formula}. A resolver that does not know the function
 * throws {@link FunctionResolverException}; the formula then asks its next resolver.
 */
public interface FunctionResolver {

	Variant getValue(String function, ListOfArgument args);
}
