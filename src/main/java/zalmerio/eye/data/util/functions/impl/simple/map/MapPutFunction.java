/*
 * Adds entries to a map for the formula engine and returns that map. evaluate writes into the map
 * given as the first argument, changing the caller's map in place, and getValue forwards only
 * calls named mapput. The second argument picks the form: a map is merged whole, a list maps each
 * element to one shared value, and any other non-null key is paired with the third argument. A
 * null key, or a plain key without a third argument, leaves the map unchanged; no arguments
 * throws.
 */
package zalmerio.eye.data.util.functions.impl.simple.map;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class MapPutFunction extends ZalmerioFunction implements FunctionResolver{

    long id = System.currentTimeMillis();

    public MapPutFunction(){
        super("mapput",1);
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
            // When the first argument is not a map, entries go into this fresh map, which is what
            // the call then returns.
            if (map == null) {
                map = new HashMap();
            }

            if(arguments.getArgumentCount()>1){
                v = arguments.getArgumentAt(1);

                Object key = v.getObjectResult();
                if(key!=null){
                    
                    if(key instanceof Map){
                        Map sourceMap = (Map)key;
                        // Merging ignores any third argument, and existing entries with the same
                        // keys are overwritten.
                        map.putAll(sourceMap);
                    }else{
                        if(arguments.getArgumentCount()>2){
                            v = arguments.getArgumentAt(2);
                            Object val = v.getObjectResult();

                            // a list of keys maps every key to the same value
                            if(key instanceof List){
                                List keys = (List)key;
                                for(int i=0;i<keys.size();i++){
                                    Object oneKey = keys.get(i);
                                    // Elements that are still formula Variants are unwrapped so
                                    // the raw value becomes the key; for example mapput(m, keys,
                                    // 1) with keys holding "a" and "b" maps both to 1.
                                    if(oneKey instanceof Variant){
                                        oneKey = ((Variant)oneKey).getObjectResult();
                                    }
                                    map.put(oneKey, val);
                                }
                            }else
                            map.put(key, val);
                        }
                    }
                }
            }

            return new Variant(map);
        }else
        throw new FunctionResolverException("mapput missing arguments - mapput(map,key,value), mapput(map,map)");
    }

    @Override
    public Variant getValue(String name, ListOfArgument arguments) {
        if(name.equals("mapput")){
            return evaluate(arguments);
        }else
        throw new FunctionResolverException("mapput function error - mapput(map,key,value), mapput(map,map)");
    }

}
