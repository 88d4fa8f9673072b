/*
 * Lists the values of a map for the formula engine. evaluate reads the map from the first argument
 * and returns its values as a new list, and getValue forwards only calls named mapvalues. Extra
 * arguments are ignored, and a call with none throws.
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

public class MapValuesFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MapValuesFunction(){
        super("mapvalues",1);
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
            // A null or non-map argument is treated as empty, so the result is an empty list.
            if (map == null) {
                map = new HashMap();
            }

            // Values are copied, duplicates included, in the map's iteration order, and the list
            // does not follow later changes to the map.
            Vector vec = new Vector(map.values());
            return new Variant(vec);
        }else
        throw new FunctionResolverException("mapvalues missing arguments - mapvalues(map)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mapvalues")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mapvalues function error - mapvalues(map)");
    }

}
