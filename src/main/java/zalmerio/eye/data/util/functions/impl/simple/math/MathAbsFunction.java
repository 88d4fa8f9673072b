/*
 * Computes the absolute value of the first argument for the formula engine and returns it as text,
 * not as a number. getValue forwards only calls named mathAbs, and a call with no arguments
 * throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.math;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class MathAbsFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MathAbsFunction(){
        super("mathAbs",1);
        anyArguments = true;
    }

    public Variant evaluate(ListOfArgument arguments) {
        if(arguments.getArgumentCount()>0){
            Variant v = arguments.getArgumentAt(0);
            if (v.isDouble()) {
                double d = v.getDoubleValue();
                // For example -2.5 becomes the string "2.5", and 3.0 stays "3.0" with its decimal
                // point.
                String str = String.valueOf(Math.abs(d));
                return new Variant(str);
            } else {
                // A non-numeric argument is returned unchanged as its own string form.
                return new Variant(v.toString());
            }
        }else
        throw new FunctionResolverException("mathAbs missing arguments - mathAbs(decimal)");    
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mathAbs")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mathAbs function error - mathAbs(decimal)");    
    }

}
