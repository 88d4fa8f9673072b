/*
 * Groups ParadigmInfoProperty objects by their key in a map of lists, keeping insertion order and
 * duplicates; a lookup returns a new array, which is empty rather than null for an unknown key.
 */
package zalmerio.logic.ui.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParadigmInfo {
	protected HashMap map = new HashMap();
	
	public void addParadigmInfoProperty(ParadigmInfoProperty property) {
		List list = (List) map.get(property.getKey());
		if(list == null) {
			list = new ArrayList();
			map.put(property.getKey(), list);
		}
		list.add(property);
	}
	
	public ParadigmInfoProperty[] getInfoProperties(String key) {
		List list = (List) map.get(key);
		if(list != null) {
			return (ParadigmInfoProperty[]) list.toArray(new ParadigmInfoProperty[list.size()]);
		}
		
		return new ParadigmInfoProperty[0];
	}
	
}
