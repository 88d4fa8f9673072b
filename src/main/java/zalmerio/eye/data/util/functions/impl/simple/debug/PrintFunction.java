/*
 * Debug function that, when its first argument's text equals "out" in any letter case, writes the
 * remaining arguments to standard output on one line and ends it with a newline. It returns the
 * first argument unchanged, so it can wrap a value inside a larger expression.
 */
package zalmerio.eye.data.util.functions.impl.simple.debug;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class PrintFunction extends ZalmerioFunction implements FunctionResolver {
	
	long	id	= System.currentTimeMillis();

	public PrintFunction() {
		super("print", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 0) {
			Variant mV = args.getArgumentAt(0);
			// A null first argument, or any action other than "out", prints nothing but is still
			// returned.
			String action = mV==null?null:mV.getStringValue();
			if (action != null){
				if (action.equalsIgnoreCase("out")){
					for (int i=1;i<args.getArgumentCount();i++){
						// Each argument is written using its string form with no separator, so
						// print("out", x, y) writes the text of x immediately followed by the text
						// of y.
						System.out.print(args.getArgumentAt(i));					
					}
					System.out.println();
				}
			}
			return mV;
		} else {
			throw new FunctionResolverException("debug missing arguments");
		}

	}

	@Override
	    public Variant getValue(String function, ListOfArgument args) {
		if (function.equals("print")){
			return this.evaluate(args);
		} else {
			throw new FunctionResolverException("debug function error");
		}
	}
}
