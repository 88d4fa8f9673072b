// Stand-in for com.japisoft.formula.FunctionResolverException (JFormula), written from its callers in this tree.
package com.japisoft.formula;

/**
 * Thrown by a function or a resolver that cannot answer a call, and by {@link Formula} for a
 * syntax error (its message then holds "syntax error").
 */
public class FunctionResolverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FunctionResolverException(String message) {
		super(message);
	}
}
