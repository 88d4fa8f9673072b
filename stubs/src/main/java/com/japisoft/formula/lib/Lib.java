// Stand-in for com.japisoft.formula.lib.Lib (JFormula), written from its callers in this tree.
package com.japisoft.formula.lib;

import com.japisoft.formula.lib.standard.AbstractFunction;

/**
 * A library of functions that every {@link com.japisoft.formula.Formula} can call by name.
 */
public interface Lib {

	/**
	 * @return the function installed under this name, or null.
	 */
	AbstractFunction getFunction(String name);
}
