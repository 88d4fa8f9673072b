/*
 * Lists the keys of a map for the formula engine. evaluate reads a map from the first argument and
 * returns its keys as a new list, and getValue forwards only calls named mapkeys. Arguments after
 * the first are ignored, and a call with none throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.map;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class MapKeysFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MapKeysFunction(){
        super("mapkeys",1);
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
            // A null or non-map argument is treated as an empty map, giving an empty list rather
            // than an error.
            if (map == null) {
                map = new HashMap();
            }

            // Copying into a Vector detaches the result, so later changes to the map do not alter
            // the returned list; key order follows the map's iteration order.
            Vector vec = new Vector(map.keySet());
            return new Variant(vec);            
        }else
        throw new FunctionResolverException("mapkeys missing arguments - mapkeys(map)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mapkeys")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mapkeys function error - mapkeys(map)");
    }

}
