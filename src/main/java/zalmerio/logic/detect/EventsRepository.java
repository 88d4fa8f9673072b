/*
 * Stores log events wrapped in EventWrapper, grouped into lists by a string key, plus at most one
 * dangling event per key that has no list, and a one-to-one pairing between keys. Callers register
 * events while scanning, then call sortAllEventsByTime so each key's list is ordered by
 * EventsTimeComparator; addIdMapping links two keys so getIdMapping can resolve either one to the
 * other.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.log.LogRecord;

public class EventsRepository {
	
	/**
	 * Each key maps to a non-empty List of EventWrapper: registerEvent adds right after creating a
	 * list, and removeEvent drops the key once its list empties.
	 */
	protected HashMap idToEvents ;
	/**
	 * id1ToId2 and id2ToId1 hold the same pairs in opposite directions, so a key can be looked up
	 * from either side.
	 */
	protected HashMap id1ToId2 ;
	protected HashMap id2ToId1 ;
	protected HashMap danglingEvents ;
	
	protected ArrayList evtByTime = null ;
	protected EventsTimeComparator evtTimeComparator = new EventsTimeComparator();

	
	public EventsRepository (){
		
		 idToEvents =new HashMap();  // key1 to wrappers
		 id1ToId2 = new HashMap();
		 id2ToId1 = new HashMap();	
		 danglingEvents = new HashMap();
		 evtByTime = new ArrayList();
	}

		
	public  void registerEvent (EventWrapper evt , String key){
		if (key== null || evt ==null) return ;
		List list = getEventsById(key);		
		if (list == null){
			list = new LinkedList();
			idToEvents.put(key,list);					
		}		
		list.add(evt);
	}
	
	/**
	 * Replaces each list with a sorted resizable list, so events can still be added or removed
	 * after this call.
	 */
	public void sortAllEventsByTime (){
		Set set = getAllregisteredIds();
		Iterator iter = set.iterator();
		// Putting a new value under an existing key does not change the map's structure, so
		// replacing lists while iterating the key set is allowed.
		while (iter.hasNext()){
			String id = (String) iter.next();
			List events = getEventsById(id);
			events = sortEventsByTime(events);
			idToEvents.put(id,new ArrayList(events));
		}		
	}
	
	public List sortEventsByTime (List _events ){
		if (_events==null || _events.size()==0)
			return _events;
		
		// Sorting a copied array and wrapping it with Arrays.asList gives a fixed-size list backed
		// by that array, while the input list keeps its old order.
		EventWrapper[] evtArr = (EventWrapper [])_events.toArray(new EventWrapper[_events.size()]);
		Arrays.sort(evtArr,evtTimeComparator);
		return Arrays.asList(evtArr);
	}	
	
	public void removeEvent (EventWrapper evt , String key){
		if (evt ==null || key == null ) return ;
		List list = getEventsById(key);	
		// With no event list for the key, the call drops any dangling event stored under it,
		// whatever evt is.
		if (list ==null) {
			danglingEvents.remove(key);
			return ;
		}
		
		list.remove(evt);
		
		if (list.size()==0)
			idToEvents.remove(key);
	}
	
	public  boolean addIdMapping (String key1 , String key2 ){
		if (key1==null || key2==null)
			return false ;
		
		
		// A key already used on either side of any pair is refused, so each key belongs to at most
		// one pair; after a-b, adding b-c or c-a returns false.
		if (id1ToId2.get(key1) != null || id1ToId2.get(key2) != null || id2ToId1.get(key1) != null || id2ToId1.get(key2) != null){				
			return false;
		}
		
		id1ToId2.put(key1,key2);
		id2ToId1.put(key2,key1);
		
		return true; 
		
		
	}

	public  boolean isKeyExsit (String key ){
		if (key ==null)
			return false ;
		
		return idToEvents.containsKey(key);
	}
	
	public  String getIdMapping (String key ){
		if (key ==null)
			return null ;
		
		String mappedKey = (String)id1ToId2.get(key);
		if (mappedKey==null){
			mappedKey = (String)id2ToId1.get(key);			
		}
		
		return mappedKey ;
	}
	/**
	 * Joins the keys with underscores, so {"a", "b", "c"} gives "a_b_c" and a single key gives
	 * itself.
	 */
	public  String buildKeyForCombination (String[] keys ){
		if ( keys ==null || keys.length == 0 )
			return null ;
			
		StringBuffer buffer = new StringBuffer ();		
		for (int i = 0 ; i <keys.length ; i ++){
			buffer.append(keys[i]);
			
			if (i!= keys.length-1)
				buffer.append("_");				
		}
		
		return buffer.toString();
	}
	
	public List getEventsById (String key){
		if (key== null) return null ;		
		return  (List)idToEvents.get(key);
	}
	
	public boolean registerDangling(EventWrapper evt , String key){
		
		if (evt ==null || key == null ) return false;
		
		// A dangling event is accepted only when the key has no event list and no dangling event
		// yet, so the first one stored is kept.
		if (getEventsById(key)!=null) return false ;
		EventWrapper e = (EventWrapper)danglingEvents.get(key);
		if (e != null){
			return false;
		}
		danglingEvents.put(key,evt);
		return true ;
	}
	
	
	
	public Set getAllregisteredIds (){
		return idToEvents.keySet();
	}
	
	public static class EventsTimeComparator implements Comparator {	
			public int compare (Object o1 , Object o2 ){
				if ( o1==null && o2 == null) return 0 ;
				
				if (o1 ==null ) return -1 ;
				if (o2 == null) return 1;
				
				if (o1 instanceof EventWrapper && o2 instanceof EventWrapper){
					EventWrapper e1 = (EventWrapper)o1;
					EventWrapper e2 = (EventWrapper)o2;
					
					LogRecord r1 = e1.getRecord() ;
					LogRecord r2 = e2.getRecord() ;
					
					long rd1 = r1.getRecordDate();
					long rd2 = r2.getRecordDate();
					
					// When both records have a record date other than -1, the later one sorts
					// after, e.g. 5000 against 3000 returns 1; otherwise records for which
					// isSpecialType(2) holds sort first.
					if (rd1 != -1 && rd2 != -1){					
						if (rd1 > rd2) return 1 ;
						else if (rd1 < rd2) return -1 ;
						else return 0;
					}else {						
						//we have no reference date , use some other time
						if (r1.isSpecialType(2) && r2.isSpecialType(2)){
							return 0 ;
						}if (r1.isSpecialType(2)){
							return -1 ;
						}if (r2.isSpecialType(2)){
							return 1 ;
						}else {						
							// Each record's last Date field by position serves as its time, and a
							// record with no Date field sorts first.
							Object[] obj1 = r1.getAllFields();
							Object[] obj2 = r2.getAllFields();
							
							Date d1 = null;
							Date d2 = null ;
							for (int i = 0 ; i < obj1.length ; i++){
								if (obj1[i] instanceof Date){
									d1 = (Date)obj1[i];
								}
							}
							
							for (int i = 0 ; i < obj2.length ; i++){
								if (obj2[i] instanceof Date){
									d2 = (Date)obj2[i];
								}
							}
							
							if (d1 == null && d2 == null){
								return 0 ;
							}
							
							if (d1 == null ){
								return -1 ;
							}
							
							if (d2 == null ){
								return 1 ;
							}
							
							return d1.compareTo(d2);
						}							
					}				
				}
					
				return 0;
			}
	}
}
