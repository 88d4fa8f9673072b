/*
 * Expands a comma-separated key list into single keys, splitting a bracketed suffix that is joined
 * by underscores. For "abc[1]_[2],d", the prefix "abc" is joined to "[1]" and "[2]", which adds
 * abc[1], abc[2] and d.
 */
package zalmerio.ext.citigroup.logic.tasks;

import java.util.List;

import zalmerio.logic.brain.computation.FunctionsKeysRoutineHandler;

public class AllKeysRoutineHandler extends FunctionsKeysRoutineHandler {
	
	protected void addKeysFromKey(List list, String key){
		String[] keys =	key.split(",");
		for (int i=0; i < keys.length; i++){
			int index = keys[i].indexOf("[");
			// If there is no bracket, or the bracket sits at position 0 or 1, the whole key is
			// added unchanged.
			if (index > 1){
				String innerKey = keys[i].substring(index, keys[i].length());
				String[]  innerKeys = innerKey.split("_");
				if (innerKeys.length > 1){
					String startKey = keys[i].substring(0, index);
					for ( int j=0; j < innerKeys.length; j ++){
						// Pieces of two characters or fewer, such as "[]", are dropped.
						if (innerKeys[j].length() > 2){
							list.add(startKey + innerKeys[j]);
						}
					}
				} else{
					list.add(keys[i]);
				}
			} else
				list.add(keys[i]);
		}
	}
}
