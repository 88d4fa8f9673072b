/*
 * Lets formula expressions call js(source, arg1, arg2, ...), where the first argument is either
 * inline script text or a script file path, and the remaining arguments are passed as strings to
 * that script's execute function. evaluate splits the arguments, and apply looks up or builds a
 * cached ExpressionJSScriptInfo keyed by path or script text, then invokes execute. A cached
 * engine is rebuilt once the configured cache time has passed. Any failure while building or
 * running the script is logged and gives a null result instead of an exception.
 */
package zalmerio.eye.data.util.functions.impl.simple;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class JSFunction extends ZalmerioFunction implements FunctionResolver{

	public static final String FUNCTION_NAME ="js";
	
	public static final String FUNC_NAME = "execute";
	/**
	 * Engines are keyed by file path, or by the whole script text when it is inline; all keys
	 * share the single lastUpdated timestamp below.
	 */
	protected Map<String, ExpressionJSScriptInfo> jsScriptInfoMap = new HashMap<>();
	
	protected long lastUpdated = -1;
	protected long id = System.currentTimeMillis();
    
	public JSFunction() {
		super(FUNCTION_NAME, -1);
		this.anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		int argumentCount = args.getArgumentCount();

		if (argumentCount > 0) {
			Variant variant = args.getArgumentAt(0);
			String arg = variant.getStringValue();
			String jsFilePath = null;
			String jsScript = null;
			// A '{' anywhere marks inline code, so "function execute(a){return a;}" runs as a
			// script while "scripts/x.js" is treated as a path.
			boolean hasCurly = arg.contains("{");
			if (hasCurly) {
				jsScript = arg;
			} else {
				jsFilePath = arg;
			}

			List<String> argsForJS = new ArrayList<>();
			// Arguments from index 1 onward are turned into strings, so the script only ever
			// receives strings, in their original order.
			for (int i = 1; i < argumentCount; i++) {
				variant = args.getArgumentAt(i);
				arg = variant.getStringValue();
				argsForJS.add(arg);
			}

			String res = apply(jsScript, jsFilePath, argsForJS);
			return new Variant(res);
		} else {
			throw new FunctionResolverException("js missing arguments - js(\"path/to/myscript.js\", arg1, column.Thread, arg3)");
		}
	}

	private String apply(String script, String jsFilePath, List<String> argsForJS) {
		try {
			// Exactly one of jsFilePath and script is non-null here, and evaluate makes that
			// choice.
			String cacheKey = jsFilePath != null ? jsFilePath : script;
			ExpressionJSScriptInfo jsScriptInfo = this.jsScriptInfoMap.get(cacheKey);

			// An entry is rebuilt when it is missing or when the time since the last rebuild of
			// any entry exceeds the configured seconds times 1000; with the default of 60, that is
			// 60000 ms.
			if (jsScriptInfo == null || ((System.currentTimeMillis() - this.lastUpdated) > Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("log.data.expression.js.timeToCacheInSeconds", 60L) * 1000L)) {
				ExpressionJSScriptInfo expressionJSScriptInfo = new ExpressionJSScriptInfo();
				// A failed init throws here, and the catch below turns that into a logged error
				// and a null result.
				if (!expressionJSScriptInfo.init(script, jsFilePath)) {
					throw new IllegalArgumentException("Could not init script with path " + jsFilePath);
				}
				jsScriptInfo = expressionJSScriptInfo;
				this.jsScriptInfoMap.put(cacheKey, jsScriptInfo);
				this.lastUpdated = System.currentTimeMillis();
			}

			// A script without an execute function returns null without invoking anything.
			if (!jsScriptInfo.isFuncExists(FUNC_NAME)) {
				return null;
			}
			Object res = jsScriptInfo.invokeFunction(FUNC_NAME, argsForJS.toArray());
			return res == null ? null : res.toString();
		} catch (Throwable t) {
			log.error("Could not apply js function from script path = " + jsFilePath, t);
		}
		return null;
	}
	
	@Override
	public Variant getValue(String function, ListOfArgument args) {
		// Only the name "js" is resolved; any other function name is rejected.
		if (function.equals(FUNCTION_NAME)) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("js function error, needs to have a js'(...)' function in the script");
		}
	}
	
	public static class ExpressionJSScriptInfo extends ZalmerioScriptInfo {
		/**
		 * Runs the shared common script first, so the user script can rely on its definitions,
		 * then evaluates either the inline text or the file contents.
		 */
		public boolean init(String script, String jsFilePath) {
			boolean res = false;
			try {
				engine = createScriptEngine(null);
				String commonScript = ZalmerioScriptEngine.getInstance().getCommonScript();
				engine.eval(commonScript);
				if (script != null) {
					engine.eval(script);
				} else {
					// Relative paths are resolved against Configuration.ZALMERIO_ROOT_PATH. A
					// missing file skips evaluation but still returns true, so apply later finds
					// no execute function and returns null.
					File jsFile = Paths.get(jsFilePath).isAbsolute() ? new File(jsFilePath) : FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), jsFilePath).getAbsoluteFile();
					if (jsFile.exists()) {
						String jsScriptFromFile = FileUtil.getFileContent(jsFile.getAbsolutePath());
						engine.eval(jsScriptFromFile);
					}
				}
				res = true;
			} catch (Exception e) {
				log.error("Could not create script to execute. script = " + script, e);
			}
			return res;
		}
	}
	
}
