// Stand-in for com.japisoft.formula.Formula (JFormula), written from its callers in this tree.
package com.japisoft.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.japisoft.formula.lib.LibManager;
import com.japisoft.formula.lib.standard.AbstractFunction;

/**
 * An expression with its own symbols (variables) and function resolvers.
 * <p>
 * The text is a list of statements, one a line (or separated by ";"); {@link #evaluate()} runs
 * them in order and returns the value of the last one run. A statement is an assignment
 * {@code name = expression} (or {@code :=}), a conditional
 * {@code if condition [then] statement [else statement]}, or an expression. Expressions know
 * numbers, strings in double or single quotes, {@code true}/{@code false}, lists {@code [a, b]},
 * symbols (letters, digits, "_", "." and a "#" reference such as {@code filter#3} or
 * {@code filter#"name"}), function calls {@code name(a, b)} and {@code if(condition, a, b)},
 * and the operators (lowest first) {@code or || |}, {@code and && &}, {@code not !},
 * {@code = == != <> < > <= >=}, {@code + -}, {@code * / %}, unary {@code -}, {@code ^}.
 * "+" joins the texts when either side is a string; within an expression "=" compares.
 * <p>
 * A function call is answered by the resolvers added to this formula (in the order added), then
 * by those of the formula whose context it shares, then by the library of
 * {@link LibManager#getLib()}. A symbol not set here is read from the shared formula.
 */
public class Formula {

	private final String expression;

	private FormulaParser.Program program;

	private final Map<String, Variant> symbols = new LinkedHashMap<String, Variant>();

	private final List<FunctionResolver> resolvers = new ArrayList<FunctionResolver>();

	private Formula shared = null;

	/**
	 * Parses the expression now: a syntax error is thrown here.
	 */
	public Formula(String expression) {
		this(expression, true);
	}

	/**
	 * @param parseNow when false the expression is parsed on first use (evaluate or symbol
	 *                 listing), and a syntax error is thrown there.
	 */
	public Formula(String expression, boolean parseNow) {
		this.expression = expression == null ? "" : expression;
		if (parseNow) {
			getProgram();
		}
	}

	private FormulaParser.Program getProgram() {
		if (program == null) {
			program = new FormulaParser(expression).parse();
		}
		return program;
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * Runs the statements and returns the value of the last one run ({@link Variant#EMPTY} if
	 * none ran).
	 */
	public Variant evaluate() {
		return getProgram().evaluate(this);
	}

	/**
	 * The symbols the expression names (assigned or read, not function names), in order of
	 * appearance; a symbol named twice is listed twice.
	 */
	public Enumeration getSymbolsFromExpression() {
		List<String> list = new ArrayList<String>();
		getProgram().collectSymbols(list);
		return Collections.enumeration(list);
	}

	/**
	 * The symbols that have a value in this formula (not those of the shared formula).
	 */
	public Enumeration getSymbolNames() {
		return Collections.enumeration(new ArrayList<String>(symbols.keySet()));
	}

	public void setSymbolValue(String name, Variant value) {
		symbols.put(name, value == null ? Variant.EMPTY : value);
	}

	public void setSymbolValue(String name, double value) {
		symbols.put(name, new Variant(value));
	}

	public void setSymbolValue(String name, boolean value) {
		symbols.put(name, new Variant(value));
	}

	public void setSymbolValue(String name, String value) {
		symbols.put(name, new Variant(value));
	}

	public void removeSymbolValue(String name) {
		symbols.remove(name);
	}

	/**
	 * The value of the symbol here, or else in the shared formula.
	 *
	 * @throws IllegalArgumentException when no formula on the way has a value for it
	 */
	public Variant getValueForSymbol(String name) {
		Set<Formula> seen = new HashSet<Formula>();
		for (Formula f = this; f != null && seen.add(f); f = f.shared) {
			Variant v = f.symbols.get(name);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown symbol " + name);
	}

	public void addFunctionResolver(FunctionResolver resolver) {
		if (resolver != null) {
			resolvers.add(resolver);
		}
	}

	/**
	 * Lets this formula read the symbols and call the functions of the given formula when it
	 * has none of its own. Assignments stay in this formula.
	 */
	public void setShareFormulaContext(Formula formula) {
		this.shared = formula == this ? null : formula;
	}

	/**
	 * Calls a function by name, see the class comment for the order of lookup.
	 */
	Variant callFunction(String name, ListOfArgument args) {
		FunctionResolverException first = null;
		Set<Formula> seen = new HashSet<Formula>();
		for (Formula f = this; f != null && seen.add(f); f = f.shared) {
			for (int i = 0; i < f.resolvers.size(); i++) {
				FunctionResolver resolver = f.resolvers.get(i);
				if (resolver instanceof AbstractFunction
						&& !name.equalsIgnoreCase(((AbstractFunction) resolver).getFunctionName())) {
					continue;
				}
				try {
					return resolver.getValue(name, args);
				} catch (FunctionResolverException e) {
					if (first == null) {
						first = e;
					}
				}
			}
		}
		AbstractFunction function = LibManager.getLib().getFunction(name);
		if (function != null) {
			return function.call(args);
		}
		if (first != null) {
			throw first;
		}
		throw new FunctionResolverException("Unknown function " + name);
	}

	@Override
	public String toString() {
		return expression;
	}
}
