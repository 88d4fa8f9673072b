/*
 * Sums values per key for the formula function mapAggSum(key,value), keeping results in the sumMap
 * instance field across calls. A key given as a List adds the same value to each of its elements.
 * In the merge pass, a partial map read from the sumMap symbol is added key by key into sumMap,
 * and the result is stored back under that symbol before the pass ends with an exception.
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

public class MapAggSumFunction extends ZalmerioAggFunction {

	protected Map sumMap = new HashMap();

	long id =System.currentTimeMillis();
	
	public MapAggSumFunction() {
		super("mapAggSum");
	}

	@Override
	protected void init() {
		// Seeds the sumMap symbol with an empty map, which the merge pass later removes and reads.
		setAggValueForSymbol("sumMap", new Variant(new HashMap()), true);		
	}
	
	@Override
	public Variant getValue(ListOfArgument args) {
			
		// merge pass: fold the partial map into this function's map
		if (isMergeEveluate()) {
			
			// The symbol is removed first and then read with an empty map as the default.
			removeAggValueForSymbol("sumMap",true);
			
			Map tmpSumMap = (Map)getAggValueForSymbol("sumMap", new Variant(new HashMap()), true).getObjectResult();
							
			Iterator iter = tmpSumMap.keySet().iterator();
			
			while(iter.hasNext()) {
				
				Object key = iter.next();
				Double sum = (Double)tmpSumMap.get(key);
				
				if (sumMap.containsKey(key)) {
					// Example: existing sum 8 and partial sum 5 give 13; a key with no existing
					// entry takes the partial sum as it is.
					sum = new Double((Double)sumMap.get(key)+sum);
				}
				
				sumMap.put(key, sum);				
				
			}
						
			setAggValueForSymbol("sumMap", new Variant(sumMap), true);
			throw new FunctionResolverException("mapAggSum missing arguments - mapAggSum(key,value)");
		}
				
		// Fewer than two arguments, a null key or a value that is not a double leave sumMap
		// unchanged.
		if(args.getArgumentCount() > 1) {
			
			Variant v =args.getArgumentAt(0);
			
			Object obj = (isNULL(v) ? null : v.getObjectResult());
		    			
			Variant value = args.getArgumentAt(1);
			
			if ((obj!=null) && (value.isDouble())) {

				double val = value.getDoubleValue();
	            if (obj instanceof List) {
	            	
	            	List list = ((List)obj);
	            	
	            	// For keys [a, b] and value 3, both a and b gain 3, so a value is counted once
	            	// per list element.
	            	for (int i = 0; i < list.size(); i++) {
	            		
	            		Object listObj = list.get(i);
	                    
	                    if (listObj instanceof Variant)  listObj = ((Variant)listObj).getObjectResult();
						
	            		// A missing key starts at the value itself, and later values add to it, so
	            		// 2, 5, 1 give 8.
	            		Double sum = (Double)sumMap.get(listObj);
						
						if (sum != null) {
							sum = new Double(sum + val);
							sumMap.put(listObj, sum);
						} else {
							sumMap.put(listObj, new Double(val));							
						}
	            		
	            	}
	            	
	            } else {
	            	
	            	Double sum = (Double)sumMap.get(obj);
	            	
					if (sum != null) {
						sum = new Double(sum + val);
						sumMap.put(obj, sum);
					} else {
						sumMap.put(obj, new Double(val));							
					}
	            }
			}
		}
	      
		// The full map is returned on each call, not only the key just updated.
		return new Variant(sumMap);
	}
}
