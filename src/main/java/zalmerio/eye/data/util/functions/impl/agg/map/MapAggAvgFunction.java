/*
 * Keeps a running per-key average for the formula function mapAggAvg(key,value). Each call adds
 * the value to a per-key total and count, then recomputes total/count, all in instance maps that
 * persist across calls. A key given as a List gives every element the same value. When
 * isMergeEveluate() is true, partial total and count maps are read from the aggregate symbols,
 * folded key by key into the instance maps, and written back under the same symbol names.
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

public class MapAggAvgFunction extends ZalmerioAggFunction {

	/**
	 * Per-key sum of values as Double; avgMap is always recomputed from this and countMap, never
	 * updated on its own.
	 */
	protected Map totalMap = new HashMap();
	protected Map countMap = new HashMap();
	protected Map avgMap = new HashMap();

	long id =System.currentTimeMillis();
	
	public MapAggAvgFunction() {
		super("mapAggAvg");
	}

	@Override
	protected void init() {
		
		// Seeds empty maps under the three symbol names that the merge pass removes, reads and
		// rewrites.
		setAggValueForSymbol("totalMap", new Variant(new HashMap()), true);
		setAggValueForSymbol("countMap", new Variant(new HashMap()), true);
		setAggValueForSymbol("avgMap", new Variant(new HashMap()), true);		
	}	
	
	@Override
	public Variant getValue(ListOfArgument args) {
			
		// merge pass: fold the partial maps into this function's maps
		if (isMergeEveluate()) {
			
			// Each symbol is removed before it is read back with an empty map as the default, and
			// rewritten once the loop finishes.
			removeAggValueForSymbol("totalMap",true);
			removeAggValueForSymbol("countMap",true);
			removeAggValueForSymbol("avgMap",true);
			
			Map tmpTotalMap = (Map)getAggValueForSymbol("totalMap", new Variant(new HashMap()), true).getObjectResult();
			Map tmpCountMap = (Map)getAggValueForSymbol("countMap", new Variant(new HashMap()), true).getObjectResult();
			Map tmpAvgMap = (Map)getAggValueForSymbol("avgMap", new Variant(new HashMap()), true).getObjectResult();
					
			Iterator iter = tmpTotalMap.keySet().iterator();
			
			while(iter.hasNext()) {
				
				Object key = iter.next();
				Double total = (Double)tmpTotalMap.get(key);
				
				// Averages are merged from totals and counts, not from partial averages, so uneven
				// group sizes weigh correctly: total 6 over count 2 plus partial total 10 over
				// count 4 gives 16/6, about 2.67, not the mean of 3 and 2.5.
				if (totalMap.containsKey(key)) {
					total= new Double((Double)totalMap.get(key)+total);							
				}
				
				totalMap.put(key, total);
				
				Double count = (Double)tmpCountMap.get(key);
				
				if (countMap.containsKey(key)) {
					count = new Double((Double)countMap.get(key)+count);							
				}
				
				countMap.put(key, count);
				avgMap.put(key, total/count);				
				
			}
			
			setAggValueForSymbol("totalMap", new Variant(totalMap), true);
			setAggValueForSymbol("countMap", new Variant(countMap), true);
			setAggValueForSymbol("avgMap", new Variant(avgMap), true);
			
			// the merge pass always ends with this exception
			throw new FunctionResolverException("mapAggAvg missing arguments - mapAggAvg(key,value)");
		}
		
		
		// Fewer than two arguments, a null key or a value that is not a double change nothing, and
		// the current average map is returned.
		if(args.getArgumentCount() > 1) {
								
			Variant v =args.getArgumentAt(0);
			
			Object obj = (isNULL(v) ? null : v.getObjectResult());
		      
			Variant value = args.getArgumentAt(1);
						      			
			if ((obj!=null) && (value.isDouble())) {

				double val = value.getDoubleValue();				
	            
				// A List key fans one value out: for keys [a, b] and value 5, both a and b get 5
				// added to their total and 1 to their count.
				if (obj instanceof List) {
	            	
	            	List list = ((List)obj);
	            	for (int i = 0; i < list.size(); i++) {

	            		Object listObj = list.get(i);
	                    
	                    // Variant elements are unwrapped so that list keys equal keys passed
	                    // singly as the first argument.
	                    if (listObj instanceof Variant)  listObj = ((Variant)listObj).getObjectResult();
						
	            		Double total = (Double)totalMap.get(listObj);
						
						// Both branches write the total, count and average for a key together.
						// Example: total 2 and count 1, then value 4, gives total 6, count 2 and
						// average 3.
						if (total != null) {
							
							Double count = (Double)countMap.get(listObj);
							total = new Double(total + val);
							count = new Double(count+1);
                            
							totalMap.put(listObj, total);
							countMap.put(listObj, count);
							avgMap.put(listObj, total/count);									
							
						} else {
							
							// For the first value of a key, the total is that value, the count is
							// 1 and the average equals the value.
							totalMap.put(listObj, new Double(val));
							countMap.put(listObj, new Double(1));
							avgMap.put(listObj, new Double(val));
							
						}
	            		
	            	}
	            	
	            } else {
	            	
            		Double total = (Double)totalMap.get(obj);
					
					if (total != null) {						
						Double count = (Double)countMap.get(obj);
						total = new Double(total + val);
						count = new Double(count+1);						                        
						totalMap.put(obj, total);
						countMap.put(obj, count);
						avgMap.put(obj, total/count);										
					} else {						
						totalMap.put(obj, new Double(val));
						countMap.put(obj, new Double(1));
						avgMap.put(obj, new Double(val));						
					}
	            
	            }
			}
		}
	      
		 // The whole map, with every key seen so far, is returned after each call.
		 return new Variant(avgMap);
	}

}
