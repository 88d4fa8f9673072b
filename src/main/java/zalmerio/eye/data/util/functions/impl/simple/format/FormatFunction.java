/*
 * Formats a numeric first argument with DecimalFormat, using the pattern from an optional string
 * second argument or #.## by default. Values that are not numeric come back as their string form.
 * getValue repeats the same logic inline rather than calling evaluate, so a change to one path has
 * to be made in both.
 */
package zalmerio.eye.data.util.functions.impl.simple.format;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.text.DecimalFormat;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class FormatFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public FormatFunction() {
		super("format", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			Variant mV = args.getArgumentAt(0);
			if (mV.isDouble()){
				double a = mV.getDoubleValue();
				// With #.## at most two fraction digits are kept and trailing zeros dropped, so
				// 3.14159 gives 3.14 and 2.0 gives 2.
				String format = "#.##";
				if (args.getArgumentCount() > 1){
					Variant fV = args.getArgumentAt(1);
					// A second argument that is not a string is ignored, and the default pattern
					// is kept.
					if (fV.isString()) {
						format = fV.getStringValue();
					}
				} 
				// An invalid pattern makes DecimalFormat throw IllegalArgumentException, which is
				// not caught here.
				DecimalFormat decFormat = new DecimalFormat(format);
				String str = decFormat.format(a);
				return new Variant(str);
			}else{
				return new Variant(mV.toString());
			}
		} else {
			throw new FunctionResolverException("format missing arguments - format(decimal), format(decimal,#.##");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		if (function.equals("format")) {
			// Same steps as evaluate: a numeric value is formatted, anything else is turned to
			// text, and no arguments throws.
			if (args.getArgumentCount() > 0) {
				Variant mV = args.getArgumentAt(0);
				if (mV.isDouble()){
					double a = mV.getDoubleValue();
					String format = "#.##";
					if (args.getArgumentCount() > 1){
						Variant fV = args.getArgumentAt(1);
						if (fV.isString()) {
							format = fV.getStringValue();
						}
					} 
					DecimalFormat decFormat = new DecimalFormat(format);
					String str = decFormat.format(a);
					return new Variant(str);
				}else{
					return new Variant(mV.toString());
				}
			} else {
				throw new FunctionResolverException("format missing arguments - format(decimal), format(decimal,#.##");
			}
		} else {
			throw new FunctionResolverException("format function error - format(decimal), format(decimal,#.##");
		}
	}

}
