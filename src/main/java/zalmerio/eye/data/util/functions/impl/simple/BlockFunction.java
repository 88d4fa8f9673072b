/*
 * Wraps a sub-expression as a named function that a parent formula can call. The constructor takes
 * or parses a Formula, records each distinct symbol the expression references, and links the
 * block's context to the parent through setShareFormulaContext. Evaluating the block runs it, then
 * copies the value of every recorded symbol into the parent, so values set inside the block are
 * visible outside it. A failed evaluation is logged and yields the null constant; a null formula
 * raises a resolver exception.
 */
package zalmerio.eye.data.util.functions.impl.simple;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.ArrayList;
import java.util.Enumeration;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class BlockFunction extends ZalmerioFunction implements FunctionResolver {
	
	long	id	= System.currentTimeMillis();

	protected String		  funcName		 = null;

	protected String		  expression	 = "";

	protected Formula		  formula		 = null;

	protected Formula		  parent		 = null;

	protected String[]		  keys	  	 = new String[]{};

	/**
	 * Parses the expression text into a Formula and delegates to the constructor below, so a
	 * syntax error surfaces as the thrown exception.
	 */
	public BlockFunction(String funcName, String expression, Formula parent) throws Exception {
		this(funcName, new Formula(expression), parent);
	}

	public BlockFunction(String funcName, Formula formula, Formula parent) throws Exception {
		super(funcName, 1);
		this.anyArguments = true;
		this.funcName = funcName;
		this.parent = parent;
		this.formula = formula;
		
		// Duplicates are skipped so that keys holds each symbol once, in first-seen order; symbols
		// a, b, a give keys {a, b}.
		Enumeration e = formula.getSymbolsFromExpression();
		ArrayList<Object> list = new ArrayList<Object>();
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (!list.contains(obj)){
				list.add(obj);
			}
		}
		keys = list.toArray(new String[list.size()]);
		formula.setShareFormulaContext(parent);
	}

	/**
	 * The arguments are not read; the block is evaluated with whatever symbol values its context
	 * holds at call time.
	 */
	public Variant evaluate(ListOfArgument args) {
		if (formula != null) {
			try {
				Variant v = formula.evaluate();
				if (parent != null) {
					// copy the block's symbol values back into the parent formula
					Variant v1;
					for (int i=0;i<keys.length;i++){
						v1 = formula.getValueForSymbol(keys[i]);
						parent.setSymbolValue(keys[i], v1);
					}
				}
				return v;
			} catch (Exception e) {
				log.error("Failed to evaluate block function",e);
				return ZalmeRioFunctionConstants.NULL_VAR;
			}
		} else {
			throw new FunctionResolverException("block missing arguments");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		// Only the name given at construction is accepted; any other name, or a null funcName,
		// throws.
		if (this.funcName != null && function.equals(this.funcName)) {
			return this.evaluate(args);
		} else {
			throw new FunctionResolverException("block function error");
		}
	}

}
