/*
 * Returns the element count of a list for the formula engine. getValue forwards only calls named
 * listsize to evaluate, which inspects the first argument and ignores any others. Calling with no
 * arguments throws FunctionResolverException.
 */
package zalmerio.eye.data.util.functions.impl.simple.list;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.List;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class ListSizeFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public ListSizeFunction(){
        super("listsize",1);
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
            // A null or non-list argument counts as empty, so listsize of a map or a number yields
            // 0.0 instead of failing.
            if (obj == null) {
                return new Variant(0.0);
            }

            return new Variant(obj.size());            
        }else
        throw new FunctionResolverException("listget missing arguments - listget(map,key)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("listsize")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("listget function error - listget(map,key)");
    }

}
