package zalmerio.logic.ui.util;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Parses a status string of DIM.VAL entries separated by '|'
 * into a map of dimension to a set of values.
 */
public class StatusMapHelper{
	public static final String entriesDel = "|";
	public static final String dimValDel = ".";

	public static HashMap getStatusMap(String statString){
		HashMap result = new HashMap();

		// The delimiters are regex metacharacters, so they are escaped; an entry without a '.'
		// makes entry[1] throw ArrayIndexOutOfBoundsException, and a null string throws
		// NullPointerException.
		String[] entries = statString.split(("\\"+entriesDel));
		for(int i=0; i<entries.length; i++){
			String[] entry = entries[i].split("\\"+dimValDel);
			String dim = entry[0];
			String val = entry[1];
			HashSet set;
			if(result.containsKey(dim)){
				set = (HashSet)result.get(dim);
			}else{
				set = new HashSet();
				result.put(dim, set);
			}
			// Duplicate values for one dimension collapse in the set, e.g. "A.1|A.1|B.2" gives
			// A={1}, B={2}.
			set.add(val);
		}
		return result;
	}
	public static boolean containSuccessStat(String statDimsWithSuccess, String statDim){
		if(statDimsWithSuccess == null){
			return false;
		}
		// Matches only where statDim follows a '|', so a dimension at the very start of the string
		// is not found.
		return statDimsWithSuccess.indexOf(entriesDel+statDim) != -1;
	}
}
