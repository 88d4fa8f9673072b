// Stand-in for com.japisoft.formula.lib.LibManager (JFormula), written from its callers in this tree.
package com.japisoft.formula.lib;

/**
 * Holds the one library shared by all formulas of the process. It starts empty: the program
 * installs its own functions into it.
 */
public final class LibManager {

	private static final Lib LIB = new AbstractLib() {
	};

	private LibManager() {
	}

	public static Lib getLib() {
		return LIB;
	}
}
