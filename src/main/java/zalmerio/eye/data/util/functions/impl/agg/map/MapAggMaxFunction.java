/*
 * Tracks the largest value per key for the formula function mapAggMax(key,value), keeping results
 * in the maxMap instance field across calls. A key given as a List applies the same value to each
 * of its elements. In the merge pass, a partial map read from the maxMap symbol is folded in with
 * Math.max per key, and the combined map is stored back under that symbol before the pass ends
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

public class MapAggMaxFunction extends ZalmerioAggFunction{

	protected Map maxMap = new HashMap();

	long id =System.currentTimeMillis();
	
	public MapAggMaxFunction() {
		super("mapAggMax");
	}

	@Override
	protected void init() {
		// Seeds the maxMap symbol with an empty map, which the merge pass later removes and reads.
		setAggValueForSymbol("maxMap", new Variant(new HashMap()), true);
	}
	
	@Override
	public Variant getValue(ListOfArgument args) {
		
		// merge pass: fold the partial map into this function's map
		if (isMergeEveluate()) {
			
			// The symbol is removed first and then read with an empty map as the default.
			removeAggValueForSymbol("maxMap",true);
			
			Map tmpMaxMap = (Map)getAggValueForSymbol("maxMap", new Variant(new HashMap()), true).getObjectResult();
							
			Iterator iter = tmpMaxMap.keySet().iterator();
			
			while(iter.hasNext()) {
				
				Object key = iter.next();
				Double max = (Double)tmpMaxMap.get(key);
				
				if (maxMap.containsKey(key)) {
					// Example: existing 7 and partial 4 keep 7; a key with no existing entry takes
					// the partial maximum as it is.
					max = new Double(Math.max((Double)maxMap.get(key) ,max));							
				}
				maxMap.put(key, max);
				
			}
						
			setAggValueForSymbol("maxMap", new Variant(maxMap), true);
			throw new FunctionResolverException("mapAggMax missing arguments - mapAggMax(key,value)");
		}
		
		// Fewer than two arguments, a null key or a value that is not a double leave maxMap
		// unchanged.
		if(args.getArgumentCount() > 1) {
						
			Variant v =args.getArgumentAt(0);
			
			Object obj = (isNULL(v) ? null : v.getObjectResult());
		      		      
			Variant value = args.getArgumentAt(1);
			
			if ((obj!=null) &&(value.isDouble())) {

				double val = value.getDoubleValue();
	            if (obj instanceof List) {
	            	
	            	List list = ((List)obj);
	            	
	            	for (int i = 0; i < list.size(); i++) {
	            		Object listObj = list.get(i);
	                    
	                    // Unwrapping Variant elements makes list keys match keys passed singly.
	                    if (listObj instanceof Variant)  listObj = ((Variant)listObj).getObjectResult();
	            		
	            		
						// The first value for a key becomes its maximum, and later values replace
						// it only if larger, so 3, 9, 5 leave 9.
						Double max = (Double)maxMap.get(listObj);
						
						if (max != null) {
							max = new Double(Math.max(max,val));
							maxMap.put(listObj, max);
						} else {
							max = new Double(val);
							maxMap.put(listObj, max);							
						}
	            		
	            	}
	            	
	            } else {
	            	
					Double max = (Double)maxMap.get(obj);
					
					if (max != null) {
						max = new Double(Math.max(max,val));
						maxMap.put(obj, max);
					} else {
						max = new Double(val);
						maxMap.put(obj, max);							
					}
	            
	            }
			}
		}
	      
		// The full map is returned on each call, not only the key just updated.
		return new Variant(maxMap);
	}

}
