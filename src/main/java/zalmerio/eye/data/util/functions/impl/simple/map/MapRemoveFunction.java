/*
 * Deletes one key from a map for the formula engine. evaluate removes the second argument's key
 * from the map in the first argument, changing that map in place, and returns the removed value.
 * getValue forwards only calls named mapremove. With one argument or a null key the result is
 * NULL_VAR, and with none the call throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.map;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class MapRemoveFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MapRemoveFunction(){
        super("mapremove",1);
        anyArguments = true;
    }

    public Variant evaluate(ListOfArgument arguments) {
        if(arguments.getArgumentCount()>0){
            Variant v = arguments.getArgumentAt(0);

            Map map = null;
            if (!isNULL(v)) {
                Object obj = v.getObjectResult();
                if (obj != null && obj instanceof Map) {
                    map = (Map) obj;
                }
            }
            // A non-map first argument becomes a throwaway empty map, so the removal finds nothing
            // and the caller's value is untouched.
            if (map == null) {
                map = new HashMap();
            }

            if(arguments.getArgumentCount()>1){
                v = arguments.getArgumentAt(1);

                Object key = v.getObjectResult();
                Variant var = null;
                if(key!=null){
                    Object r = map.remove(key);
                    // map.remove gives null when the key was absent, so the result is then a
                    // Variant built from null rather than NULL_VAR.
                    return new Variant(r);
                }
            }
            return ZalmeRioFunctionConstants.NULL_VAR;
        }else
        throw new FunctionResolverException("mapremove missing arguments - mapremove(map,key)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mapremove")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mapremove function error - mapremove(map,key)");
    }

}
