/*
 * Computes the natural logarithm of the first argument for the formula engine and returns it as
 * text. getValue forwards only calls named mathLog, and a call with no arguments throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.math;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class MathLogFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MathLogFunction(){
        super("mathLog",1);
        anyArguments = true;
    }

    public Variant evaluate(ListOfArgument arguments) {
        if(arguments.getArgumentCount()>0){
            Variant v = arguments.getArgumentAt(0);
            if (v.isDouble()) {
                double d = v.getDoubleValue();
                // Math.log follows IEEE rules, so 1.0 gives "0.0", 0.0 gives "-Infinity" and a
                // negative input gives "NaN" rather than an error.
                String str = String.valueOf(Math.log(d));
                return new Variant(str);
            } else {
                // Non-numeric input passes through as its string form.
                return new Variant(v.toString());
            }
        }else
        throw new FunctionResolverException("mathLog function error - mathLog(decimal)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mathLog")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mathLog function error - mathLog(decimal)");
    }

}
