/*
 * Converts its first argument to a numeric Variant. Strings are parsed with Double.parseDouble,
 * numeric values pass through unchanged, and anything else, including text that does not parse or
 * a value isNULL rejects, yields the null constant. Extra arguments are ignored.
 */
package zalmerio.eye.data.util.functions.impl.simple.format;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class NumberFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public NumberFunction() {
		super("number", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			Variant mV = args.getArgumentAt(0);
			if (!this.isNULL(mV) ){
				if (mV.isString()) {
					try{						
						// "1e3" gives 1000.0, while "12abc" throws NumberFormatException; the
						// exception is swallowed, so control falls through to the null constant.
						double d = Double.parseDouble(mV.getStringValue());
						return new Variant(d);
					}catch(Exception e){}
					
				} else if (mV.isDouble()) {
					return mV;
				}
			}
			return ZalmeRioFunctionConstants.NULL_VAR;
		} else {
			throw new FunctionResolverException("double missing arguments - double(text)");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		// Only the name number is routed to evaluate; any other name throws.
		if (function.equals("number")) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("get function error - get(map,key)");
		}
	}

}
