/*
 * Tracks the smallest value per key for the formula function mapAggMin(key,value), keeping results
 * in the minMap instance field across calls. A key given as a List applies the same value to each
 * of its elements. In the merge pass, a partial map read from the minMap symbol is folded in with
 * Math.min per key, and the combined map is stored back under that symbol before the pass ends
 * with an exception.
 */
package zalmerio.eye.data.util.functions.impl.agg.map;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

public class MapAggMinFunction extends ZalmerioAggFunction {

	protected Map minMap = new HashMap();

	long id =System.currentTimeMillis();
	
	public MapAggMinFunction() {
		super("mapAggMin");
	}

	@Override
	protected void init() {
		// Seeds the minMap symbol with an empty map, which the merge pass later removes and reads.
		setAggValueForSymbol("minMap", new Variant(new HashMap()), true);
	}
	
	@Override
	public Variant getValue(ListOfArgument args) {
		
		// merge pass: fold the partial map into this function's map
		if (isMergeEveluate()) {
			
			// The symbol is removed first and then read with an empty map as the default;
			// tmpMaxMap holds partial minimums despite its name.
			removeAggValueForSymbol("minMap",true);
			
			Map tmpMaxMap = (Map)getAggValueForSymbol("minMap", new Variant(new HashMap()), true).getObjectResult();
							
			Iterator iter = tmpMaxMap.keySet().iterator();
			
			while(iter.hasNext()) {
				
				Object key = iter.next();
				Double min = (Double)tmpMaxMap.get(key);
				
				if (minMap.containsKey(key)) {
					// Example: existing 2 and partial 5 keep 2; a key with no existing entry takes
					// the partial minimum as it is.
					min = new Double(Math.min((Double)minMap.get(key) ,min));							
				}
				
				minMap.put(key, min);
				
			}
						
			setAggValueForSymbol("minMap", new Variant(minMap), true);
			throw new FunctionResolverException("mapAggMin missing arguments - mapAggMin(key,value)");
		}
		
		// Fewer than two arguments, a null key or a value that is not a double leave minMap
		// unchanged.
		if(args.getArgumentCount() > 1) {
						
			Variant v =args.getArgumentAt(0);
			
			Object obj = (isNULL(v) ? null : v.getObjectResult());
		       		      
			Variant value = args.getArgumentAt(1);
			
			if ((obj!=null) && (value.isDouble())) {

				double val = value.getDoubleValue();
	            if (obj instanceof List) {
	            	
	            	List list = ((List)obj);
	            	
	            	for (int i = 0; i < list.size(); i++) {
	            		Object listObj = list.get(i);
	                    
	                    // Unwrapping Variant elements makes list keys match keys passed singly.
	                    if (listObj instanceof Variant)  listObj = ((Variant)listObj).getObjectResult();
	            		
	            		
						// The first value for a key becomes its minimum, and later values replace
						// it only if smaller, so 6, 1, 4 leave 1.
						Double min = (Double)minMap.get(listObj);
						
						if (min != null) {
							min = new Double(Math.min(min,val));
							minMap.put(listObj, min);
						} else {
							min = new Double(val);
							minMap.put(listObj, min);							
						}
	            		
	            	}
	            	
	            } else {
	            	
					Double min = (Double)minMap.get(obj);
					
					if (min != null) {
						min = new Double(Math.min(min,val));
						minMap.put(obj, min);
					} else {
						min = new Double(val);
						minMap.put(obj, min);							
					}
	            
	            }
			}
		}
	      
		// The full map is returned on each call, not only the key just updated.
		return new Variant(minMap);
	}

}
