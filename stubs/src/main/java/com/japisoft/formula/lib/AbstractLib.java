// Stand-in for com.japisoft.formula.lib.AbstractLib (JFormula), written from its callers in this tree.
package com.japisoft.formula.lib;

import java.util.concurrent.ConcurrentHashMap;

import com.japisoft.formula.lib.standard.AbstractFunction;

/**
 * A library that holds the functions installed into it, by function name. A function installed
 * under a name already taken replaces the earlier one.
 */
public abstract class AbstractLib implements Lib {

	private final ConcurrentHashMap<String, AbstractFunction> functions = new ConcurrentHashMap<String, AbstractFunction>();

	public void install(AbstractFunction function) {
		functions.put(function.getFunctionName(), function);
	}

	public AbstractFunction getFunction(String name) {
		return name == null ? null : functions.get(name);
	}
}
