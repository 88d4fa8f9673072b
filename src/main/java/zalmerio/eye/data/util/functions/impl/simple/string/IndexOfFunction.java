/*
 * Implements a formula function that gives the position of a search term in a text, ignoring case
 * unless a third boolean argument is true. getValue passes calls named "indexOf" to evaluate,
 * which reads its arguments by position.
 */
package zalmerio.eye.data.util.functions.impl.simple.string;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class IndexOfFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();
	public IndexOfFunction() {
		super("indexOf",1); 
		anyArguments = true;
	}
	
	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 1) {
			Variant varText = args.getArgumentAt(0);
			String text = varText.getStringValue();
			
			Variant varSearch= args.getArgumentAt(1);
			String searchStr = varSearch.getStringValue();
			
			// The default is to ignore case, and a third argument that is not a boolean is ignored
			// rather than rejected.
			boolean caseSensitive = false;
			if (args.getArgumentCount() > 2) {
				Variant varCaseSensitive = args.getArgumentAt(2);
				if (varCaseSensitive.isBoolean()) {
					caseSensitive = varCaseSensitive.getBooleanValue();
				}
			}
			
			if (!caseSensitive) {
				text = text.toLowerCase();
				searchStr = searchStr.toLowerCase();
			}
			// String.indexOf gives -1 when the term is absent, so indexOf("Hello","LL") yields 2
			// by default but -1 when caseSensitive is true.
			int res = text.indexOf(searchStr);
			return new Variant(res);
		}
		throw new FunctionResolverException("indexOf missing arguments - indexOf(text,searchTerm),indexOf(text,searchTerm,caseSensitive)");
	}

	@Override
	public Variant getValue(String function, ListOfArgument args) {

		if ( function.equals("indexOf") ) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("indexOf function error");
		}
	}
}
