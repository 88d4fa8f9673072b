/*
 * Looks up one list element by position for the formula engine. getValue accepts only the name
 * listget and passes the arguments to evaluate, which reads the list from the first argument and
 * the position from the second. Any miss yields the shared NULL_VAR: a non-list, a missing or
 * non-numeric index, or an out-of-range position. Only a call with no arguments throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.list;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.List;
import java.util.Vector;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class ListGetFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public ListGetFunction(){
        super("listget",1);
        anyArguments = true;    
    }

    public Variant evaluate(ListOfArgument arguments) {
        if(arguments.getArgumentCount()>0){
            Variant v = arguments.getArgumentAt(0);

            List obj = null;
            if (!isNULL(v)) {
                Object res = v.getObjectResult();
                if (res != null && res instanceof List) {
                    obj = (List) res;
                }
            }
            // A null or non-list first argument becomes an empty list, so every index is out of
            // range and the call ends in NULL_VAR.
            if (obj == null) {
                obj = new Vector();
            }

            if(arguments.getArgumentCount()>1){
                v = arguments.getArgumentAt(1);
                if(v.isDouble()){
                    // The cast truncates toward zero, so 1.9 reads as 1 and -0.5 reads as 0.
                    int index = (int)v.getDoubleValue();
                    if(index>=0 && index<obj.size()){
                        return new Variant(obj.get(index));
                    }
                }
            }
            return ZalmeRioFunctionConstants.NULL_VAR;
        }else
        throw new FunctionResolverException("listget missing arguments - listget(map,key)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("listget")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("listget function error - listget(map,key)");
    }

}
