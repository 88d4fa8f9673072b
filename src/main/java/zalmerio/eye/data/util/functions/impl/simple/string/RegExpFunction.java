/*
 * Implements a regexp formula function that pulls text out with a regular expression and returns a
 * default value when nothing matches or any step fails. The arguments are read by position: text,
 * pattern, then an optional default, group index and a flag that chooses between finding a match
 * anywhere and matching the whole text. getValue passes calls named "regexp" to evaluate.
 */
package zalmerio.eye.data.util.functions.impl.simple.string;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class RegExpFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();
	public RegExpFunction() {
		super("regexp",2); 
		anyArguments = true;
	}
	
	public Variant evaluate(ListOfArgument args) {
		if (args.getArgumentCount() > 1) {
			Variant varText = args.getArgumentAt(0);
			String text = varText.getStringValue();
			
			Variant varRegExp = args.getArgumentAt(1);
			String regExp = varRegExp.getStringValue();
			
			// Without a third argument the fallback is the shared NULL_VAR constant.
			Variant varDefault = ZalmeRioFunctionConstants.NULL_VAR;
			if (args.getArgumentCount() > 2) {
				Variant varTmp = args.getArgumentAt(2);
				varDefault = varTmp;
			}
			
			// -1 means the group is chosen automatically, and a fourth argument that is not
			// numeric leaves it at -1.
			int groupIndex = -1;
			if (args.getArgumentCount() > 3) {
				Variant varGroupIndex = args.getArgumentAt(3);
				if (varGroupIndex.isDouble()) {
					// The cast truncates fractional indices, so 1.9 selects group 1.
					groupIndex = (int) varGroupIndex.getDoubleValue();
				}
			}
			
			boolean doFind = true;
			if (args.getArgumentCount() > 4) {
				Variant varDoFind = args.getArgumentAt(4);
				if (varDoFind.isBoolean()) {
					doFind = varDoFind.getBooleanValue();
				}
			}
			
			try
			{
				// MULTILINE makes ^ and $ match at line breaks, and DOTALL lets . match across
				// them.
				Pattern pat = Pattern.compile(regExp,Pattern.MULTILINE|Pattern.DOTALL);
				Matcher matcher = pat.matcher(text);
				String res = null;
				// find accepts a match anywhere in the text, while matches requires the entire
				// text to match.
				boolean match = doFind ? matcher.find() : matcher.matches(); 
				if (match) {
					if (groupIndex == -1) {
						// first non-null capturing group, otherwise the whole match
						int groupCount = matcher.groupCount();
						// For "a(x)?(b)" on "ab", group 1 is null, so group 2 ("b") is returned.
						for (int i=0; i<groupCount && res == null; i++) {
							res = matcher.group(i+1);
						}
						if (res == null) {
							res = matcher.group(0);
						}
					}
					else {
						// An unmatched group gives null here, which leads to the default. An index
						// out of range throws, and the catch below also turns that into the
						// default.
						res = matcher.group(groupIndex);
					}
				}
				
				if (res == null) {
					return varDefault;
				}
				return new Variant(res);
			}catch (Exception e) {
				// An invalid pattern also ends up here, because Pattern.compile throws
				// PatternSyntaxException.
				return varDefault;
			}	
		}
		throw new FunctionResolverException("regexp missing arguments - regexp(text,regexp),regexp(text,regexp,default,groupIndex),regexp(text,regexp,default,groupIndex,doFind)");
	}

	@Override
	public Variant getValue(String function, ListOfArgument args) {

		if ( function.equals("regexp") ) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("regexp function error");
		}
	}
}
