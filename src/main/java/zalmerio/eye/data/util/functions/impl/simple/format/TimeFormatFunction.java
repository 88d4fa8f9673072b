/*
 * Converts between epoch milliseconds and date text in both directions, using SimpleDateFormat
 * with an optional pattern argument. The default pattern is MM/dd/yyyy HH:mm:ss.SSS. A number is
 * formatted to text and a string is parsed to milliseconds. Any other value, or text that fails to
 * parse, is returned as its string form.
 */
package zalmerio.eye.data.util.functions.impl.simple.format;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class TimeFormatFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public TimeFormatFunction() {
		super("timeFormat", -1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			Variant mV = args.getArgumentAt(0);
			String format = "MM/dd/yyyy HH:mm:ss.SSS";
			// A rejected value returns before the pattern argument is read.
			if (this.isNULL(mV)){
				return ZalmeRioFunctionConstants.NULL_VAR;
			}
			if (args.getArgumentCount() > 1){
				Variant fV = args.getArgumentAt(1);
				if (fV.isString()) {
					format = fV.getStringValue();
				}
			}
			if (mV.isDouble()) {
				double a = mV.getDoubleValue();
				// The cast truncates any fraction, so 1500.9 is treated as 1500 ms; formatting
				// uses the JVM's default time zone.
				Date d = new Date((long) a);
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				String str = dateFormat.format(d);

				return new Variant(str);
			} else if (mV.isString()) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				try {
					// DateFormat.parse reads from the start of the text and does not require the
					// whole string to be consumed, so trailing characters can be ignored.
					Date d = dateFormat.parse(mV.getStringValue());
					return new Variant(d.getTime());
				} catch (Exception e){
					// When parsing fails, the original text is returned rather than the null
					// constant.
					return new Variant(mV.toString());
				}
			} else {
				return new Variant(mV.toString());
			}

		} else {
			throw new FunctionResolverException("timeFormat missing arguments - timeFormat(number,dateFormat)");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		if (function.equals("timeFormat")) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("timeFormat function error");
		}
	}

}
