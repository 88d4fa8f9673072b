// Stand-in for com.japisoft.formula.lib.standard.AbstractFunction (JFormula), written from its callers in this tree.
package com.japisoft.formula.lib.standard;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * A named function of a library. Unless {@code anyArguments} is set, a call must give exactly the
 * declared number of arguments (an arity below zero accepts any number).
 */
public abstract class AbstractFunction {

	protected String name;

	protected int arity;

	protected Class[] argTypes;

	/**
	 * When true, the number of arguments is not checked before {@link #evaluate(ListOfArgument)}.
	 */
	protected boolean anyArguments = false;

	public AbstractFunction(String name, int arity) {
		this.name = name;
		this.arity = arity;
	}

	public AbstractFunction(String name, Class[] argTypes) {
		this(name, argTypes == null ? -1 : argTypes.length);
		this.argTypes = argTypes;
	}

	public String getFunctionName() {
		return name;
	}

	/**
	 * Checks the arguments against the declared arity and types, then evaluates.
	 */
	public Variant call(ListOfArgument args) {
		if (!anyArguments) {
			if (arity >= 0 && args.getArgumentCount() != arity) {
				throw new FunctionResolverException(name + " expects " + arity + " argument(s), found " + args.getArgumentCount());
			}
			if (argTypes != null) {
				for (int i = 0; i < argTypes.length; i++) {
					if (!args.getArgumentAt(i).isOfType(argTypes[i])) {
						throw new FunctionResolverException(name + " argument " + (i + 1) + " is not a " + argTypes[i].getSimpleName());
					}
				}
			}
		}
		return evaluate(args);
	}

	public abstract Variant evaluate(ListOfArgument args);
}
