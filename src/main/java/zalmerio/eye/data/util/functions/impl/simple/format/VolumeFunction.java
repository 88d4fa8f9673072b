/*
 * Renders a numeric first argument as a byte-volume string through BytesSearchDataFormat. If init
 * or format throws, it falls back to the plain decimal text. Values that are not numeric come back
 * as their string form.
 */
package zalmerio.eye.data.util.functions.impl.simple.format;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.search.data.format.units.BytesSearchDataFormat;

public class VolumeFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public VolumeFunction() {
		super("volume", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			Variant mV = args.getArgumentAt(0);
			if (mV.isDouble()){
				double a = mV.getDoubleValue();
				// Holds the plain decimal text, such as 1024.0. The catch block assigns the same
				// text again if formatting fails.
				String str = String.valueOf(a);
				
				// A new formatter is created on each call, and init is called on it before format.
				BytesSearchDataFormat bytesSearchDataFormat = new BytesSearchDataFormat();
				try {
					bytesSearchDataFormat.init();
					// The second argument to format is passed as null. The result is cast to
					// String, so a non-string result throws ClassCastException, which the catch
					// below turns into the plain fallback.
					str  = (String)bytesSearchDataFormat.format(a, null);
				}catch(Exception e){
					log.error("Could not format to volume format",e);
					str  = String.valueOf(a);
				}
				return new Variant(str);
			}else{
				return new Variant(mV.toString());
			}
		} else {
			throw new FunctionResolverException("volume missing arguments - volume(decimal)");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		// Only the name volume is routed to evaluate; any other name throws.
		if (function.equals("volume")) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("volume function error - volume(decimal)");
		}
	}

}
