/*
 * Orders statistics time frame key strings built from segments joined by "*;*", each written as
 * name:integer. A key with fewer segments sorts first; otherwise segments are compared in order,
 * by name as text and then by integer value, and the first difference decides. A null sorts before
 * any key, and two nulls are equal.
 */
package zalmerio.eye.site.statistics.admin;

import java.util.Comparator;

import zalmerio.eye.util.ZalmerioUtil;

/*
 * Compartor of two statisitics time frames 
 */
public class TimeFrameKeyCompartor implements Comparator {

	public int compare(Object o1, Object o2) {

		if (o1 == null && o2 == null) {
			return 0;
		}
		
		if (o1 == null) {
			return -1;
		}
		
		if (o2 == null) {
			return 1;
		}
		
		String key1 = (String) o1;
		String key2 = (String) o2;
		
		String[] keyParts1 = ZalmerioUtil.split(key1, "*;*");
		String[] keyParts2 = ZalmerioUtil.split(key2, "*;*");
		
		if (keyParts1.length < keyParts2.length) {
			return -1;
		}

		if (keyParts1.length > keyParts2.length) {
			return 1;
		}
		
		for (int i = 0; i < keyParts1.length; i++) {
			
			String kv1 = keyParts1[i];
			// A segment with no colon makes indexOf return -1, so substring throws; a value that
			// is not an integer makes parseInt throw NumberFormatException.
			int ind = kv1.indexOf(":");
			String k1 = kv1.substring(0, ind);
			String v1 = kv1.substring(ind+1);
			int value1 = Integer.parseInt(v1);
			
			String kv2 = keyParts2[i];
			ind = kv2.indexOf(":");
			String k2 = kv2.substring(0,ind);
			String v2 = kv2.substring(ind+1);
			int value2 = Integer.parseInt(v2);
			
			if (k1.compareTo(k2) < 0) {
				return -1;
			}

			if (k1.compareTo(k2) > 0) {
				return 1;
			}
			
			// Values are compared as numbers, so "b:10" sorts after "b:9", although "10" sorts
			// before "9" as text.
			if (value1 > value2) {
				return 1;
			}
			
			if (value1 < value2) {
				return -1;
			}
		}
		
		return 0;			
	}
}
