/*
 * Calls a Java method named at runtime and returns its result. The first argument is a class name,
 * the second a method name, and the rest are passed as parameters. evaluate loads the class
 * through this class's loader, findMethod picks a public method that fits the arguments' runtime
 * types, and invoke is called with a null target, so only static methods succeed. Any failure,
 * including a lookup miss or an exception thrown by the method, is logged and returns the null
 * constant.
 */
package zalmerio.eye.data.util.functions.impl.simple;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class InvokeFunction extends ZalmerioFunction implements FunctionResolver {

	long id = System.currentTimeMillis();

	public InvokeFunction() {
		super("invoke", 1);
		anyArguments = true;
	}

	public Variant evaluate(ListOfArgument args) {
		// Needs a class name, a method name and at least one parameter; with fewer arguments it
		// throws instead of logging.
		if (args.getArgumentCount() > 2) {
			Variant mv0 = args.getArgumentAt(0);
			String className = mv0.getStringValue();
			Variant mv1 = args.getArgumentAt(1);
			String methodName = mv1.getStringValue();
			Object[] objects = new Object[args.getArgumentCount()-2];
			Class<?> types[] = new Class[objects.length];
			// A null argument has no class, so Object stands in as its type; the arguments ("x",
			// null) give the types {String, Object}.
			for (int i=0; i<objects.length;i++){
				objects[i] = args.getArgumentAt(i+2).getObjectResult();
				if (objects[i]!=null){
					types[i] = objects[i].getClass();
				}else{
					types[i] = Object.class;
				}
			}
			try {
				Class aClass = this.getClass().getClassLoader().loadClass(className);
				// static method looked up by the runtime types of the arguments
				Method executionMethod = findMethod(aClass, methodName, types);
				Object obj = executionMethod.invoke(null, objects);
				return new Variant(obj);
			} catch (Throwable t) {
				log.error("Could not invoke method " + className + "." + methodName + " with " + objects.length + " params", t);
				return ZalmeRioFunctionConstants.NULL_VAR;
			}
			
		} else {
			throw new FunctionResolverException("invoke missing arguments - invoke(object,args)");
		}

	}

	/**
	 * Tries the exact signature first. On failure it scans the public methods for the same name
	 * and arity and returns the first one whose every parameter accepts the matching argument
	 * type. If none fits, the original NoSuchMethodException is rethrown.
	 */
	private static Method findMethod(Class<?> aClass, String methodName, Class<?>[] types) throws NoSuchMethodException {
		try {
			return aClass.getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			for (Method m : aClass.getMethods()) {
				Class<?>[] params = m.getParameterTypes();
				if (!m.getName().equals(methodName) || params.length != types.length) {
					continue;
				}
				boolean ok = true;
				for (int i = 0; i < params.length && ok; i++) {
					// Argument types always come from getClass, so they are never primitive;
					// wrapping a primitive parameter lets an Integer argument match an int
					// parameter.
					Class<?> p = params[i].isPrimitive() ? MethodType.methodType(params[i]).wrap().returnType() : params[i];
					ok = p.isAssignableFrom(types[i]);
				}
				if (ok) {
					return m;
				}
			}
			throw e;
		}
	}

	@Override
	public Variant getValue(String function, ListOfArgument args) {
		if (function.equals("invoke")) {
			return evaluate(args);
		} else {
			throw new FunctionResolverException("invoke function error");
		}
	}

}
