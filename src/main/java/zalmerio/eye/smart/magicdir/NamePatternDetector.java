/*
 * Passes each input record through one shared NamePattern and maps its getRegExp value to the
 * record in a case-insensitive TreeMap. The map is a field, so results from repeated calls
 * accumulate and every output holds this same map.
 */
package zalmerio.eye.smart.magicdir;

import java.util.Comparator;
import java.util.TreeMap;

import zalmerio.eye.util.NamePattern;

public class NamePatternDetector {

	/**
	 * Keys differing only in case collide, and the later record replaces the earlier value.
	 */
	private TreeMap map = new TreeMap(new Comparator(){
		public int compare(Object o1, Object o2) {
			return ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
		}		
	});


	public NamePatternDetector() {

	}

	public NamePatternOutput process(NamePatternInput input) {
		NamePatternOutput output = new NamePatternOutput();			
		String s ;
		NamePattern np = new NamePattern();
		int number = input.getRecordsCount();

		for (int i = 0; i < number; i++) {
			s = (String) input.getRecordAt(i);
			np.update(s);
			map.put(np.getRegExp(),s);
			
		}
		output.setResult(map);
		
		return output;
	}
}
