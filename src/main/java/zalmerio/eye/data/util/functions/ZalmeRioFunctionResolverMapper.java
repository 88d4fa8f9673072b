/*
 * Acts as one formula FunctionResolver that routes each call, by function name, to the
 * ZalmerioFunction registered under that name.
 */
package zalmerio.eye.data.util.functions;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

/**
 * Resolves formula functions by mapping each function name to its implementation.
 **/
public class ZalmeRioFunctionResolverMapper implements FunctionResolver {

	protected HashMap map = new HashMap();

	public ZalmeRioFunctionResolverMapper()  {

	}

	/**
	 * Only functions that also implement FunctionResolver are registered; a later function with
	 * the same name replaces the earlier one.
	 */
	public void setZalmeRioFunctions( ZalmerioFunction[] functions ) {
		if (functions != null)  {
		    for (int i=0;i<functions.length;i++) {
	            ZalmerioFunction zalmerioFunction = functions[i];
				if (zalmerioFunction instanceof FunctionResolver)
				    map.put(zalmerioFunction.getFunctionName(), zalmerioFunction);
		    }
		}
	}

	/**
	 * The lookup is an exact, case-sensitive HashMap match; an unknown name throws
	 * FunctionResolverException.
	 */
	public Variant getValue(String function, ListOfArgument args) {
		FunctionResolver func = (FunctionResolver)map.get(function);
		if (func != null)
			return func.getValue(function, args);
		throw new FunctionResolverException("No function was resolved - "+function);
	}
}
