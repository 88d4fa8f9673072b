/*
 * Returns the first argument that isNULL does not reject, scanning left to right, so dataget(a, b,
 * c) acts as a fallback chain. When every argument is rejected it returns the null constant; with
 * no arguments it throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.data;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class DataGetFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public DataGetFunction() {
		super("dataget", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			int count = args.getArgumentCount();
			Variant mV = null;
			Variant defaultMv = null;
			for (int i=0;i<count;i++){
				mV = args.getArgumentAt(i);
				// If a is rejected and b is not, b is returned and c is never examined.
				if (!this.isNULL(mV)){
					return mV;
				}	
			}
			return defaultMv==null?ZalmeRioFunctionConstants.NULL_VAR:defaultMv;
		} else {
			throw new FunctionResolverException("dataget missing arguments - dataget(data1[,data2...])");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		// Only the name dataget is routed to evaluate; any other name throws.
		if (function.equals("dataget")) {
			return this.evaluate(args);
		} else {
			throw new FunctionResolverException("dataget function error");
		}
	}

}
