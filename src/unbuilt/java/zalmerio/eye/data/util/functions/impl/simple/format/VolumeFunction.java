/*
 * Formats a numeric formula argument as a byte-volume string through BytesSearchDataFormat. The
 * formula engine reaches it under the name volume through getValue, which delegates to evaluate.
 */
package zalmerio.eye.data.util.functions.impl.simple.format;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.search.data.format.units.BytesSearchDataFormat;

public class VolumeFunction extends ZalmerioFunction implements
		FunctionResolver {
	long id = System.currentTimeMillis();

	public VolumeFunction() {
		super("volume", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {

		if (args.getArgumentCount() > 0) {
			Variant arg1 = args.getArgumentAt(0);

			// Only double arguments are formatted. A fresh formatter is created and initialised on
			// every call, and any failure falls back to the plain decimal text.
			if (arg1.isDouble()) {
				double decimalNum = arg1.getDoubleValue();
				String result = String.valueOf(decimalNum);
				BytesSearchDataFormat bytesParser = new BytesSearchDataFormat();
				try {
					bytesParser.init();
					result = (String) bytesParser.format(Double.valueOf(decimalNum), null);
				} catch (Exception ex) {
					log.error("Could not format to volume format", ex);
					result = String.valueOf(decimalNum);
				}
				return new Variant(result);
			}
			
			// Non-numeric arguments pass through unchanged as their string form.
			return new Variant(arg1.toString());

		}
		// Reached only when no argument was given.
		throw new FunctionResolverException(
				"volume missing arguments - volume(decimal)");
	}

	@Override
	public Variant getValue(String name, ListOfArgument args) {
		if (name.equals("volume")) {
			return evaluate(args);
		}
		throw new FunctionResolverException(
				"volume function error - volume(decimal)");
	}

}
