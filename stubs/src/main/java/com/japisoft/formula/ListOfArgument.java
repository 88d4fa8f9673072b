// Stand-in for com.japisoft.formula.ListOfArgument (JFormula), written from its callers in this tree.
package com.japisoft.formula;

import java.util.List;

/**
 * The evaluated arguments of one function call, in call order.
 */
public class ListOfArgument {

	private final Variant[] arguments;

	ListOfArgument(List<Variant> arguments) {
		this.arguments = arguments.toArray(new Variant[arguments.size()]);
	}

	public int getArgumentCount() {
		return arguments.length;
	}

	public Variant getArgumentAt(int index) {
		return arguments[index];
	}
}
