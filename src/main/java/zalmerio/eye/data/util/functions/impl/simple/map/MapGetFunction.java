/*
 * Reads a value from a map for the formula engine, with an optional default. evaluate takes the
 * map from the first argument, the key from the second and the fallback from the third, and
 * getValue forwards only calls named mapget. A missing key, a null key, a non-map first argument
 * or a stored null value all yield the third argument when given, and NULL_VAR otherwise. With one
 * argument the result is NULL_VAR, and with none the call throws.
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

public class MapGetFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MapGetFunction(){
        super("mapget",1);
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
            // Substituting an empty map makes every lookup miss, so a bad first argument falls
            // through to the default.
            if (map == null) {
                map = new HashMap();
            }

            if(arguments.getArgumentCount()>1){
                v = arguments.getArgumentAt(1);

                Object key = v.getObjectResult();
                Variant var = null;
                if(key!=null){
                    Object r = map.get(key);
                    if(r!=null)
                        var = new Variant(r);
                }
                // fall back to the optional default argument
                if(var==null){
                    if(arguments.getArgumentCount()>2){
                        // The default comes back as the caller's own Variant, unconverted; for
                        // example mapget(m,"a",5) with no "a" in m returns the Variant for 5.
                        var = arguments.getArgumentAt(2);
                    }else
                    var = ZalmeRioFunctionConstants.NULL_VAR;
                }

                return var;
            }
            return ZalmeRioFunctionConstants.NULL_VAR;
        }else
        throw new FunctionResolverException("mapget missing arguments - mapget(map,key)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mapget")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mapget function error - mapget(map,key)");
    }

}
