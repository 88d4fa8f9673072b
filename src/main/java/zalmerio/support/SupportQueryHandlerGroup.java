/*
 * A handler that holds child handlers and nested groups by key and runs a query through them,
 * gathering their results into a MultiSupportResult. Configuration recurses into nested
 * HandlerGroup elements and builds plain handlers from Handler elements. Cloning copies the whole
 * tree, so each clone's children are separate objects.
 */
package zalmerio.support;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SupportQueryHandlerGroup extends SupportQueryHandler{


	public static final String HANDLER_GROUP_TAG = "HandlerGroup";
	
	protected HashMap children = new HashMap();
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		// Nested groups are added before plain handlers, so a handler whose key equals a group's
		// key replaces that group in the map.
		List list = XMLUtil.getChildsElementsByTagName(elem, HANDLER_GROUP_TAG);
		if(list != null)
			for(int i=0;i<list.size();i++){
				Element e = (Element)list.get(i);
				if(e!= null){
					SupportQueryHandlerGroup g = new SupportQueryHandlerGroup();
					g.setConfiguration(e);
					addChild(g);
				}
			}
		
		list = XMLUtil.getChildsElementsByTagName(elem, HANDLER_TAG);
		if(list != null)
			for(int i=0;i<list.size();i++){
				Element e = (Element)list.get(i);
				if(e!= null){
					// Configurator.createInstance builds the handler object from the element, and
					// one that yields null is skipped.
					SupportQueryHandler h = (SupportQueryHandler)Configurator.createInstance(e);
					if(h != null){
						h.setConfiguration(e);
						addChild(h);
					}
				}
			}
		
		
	}
	
	public Element getConfiguration(Document doc){
		return super.getConfiguration(doc);
	}
	
	
	
	public void processSupportQuery(SupportQuery query){
		if(query == null)
			return;
		MultiSupportResult multiResult = new MultiSupportResult();
		// A multi-query is routed by key: each sub-query goes to the child with that key, and its
		// result is stored under the result's own key. Any other query is given to every child in
		// name order, with results stored under each child's key.
		if(query instanceof MultiSupportQuery){
			MultiSupportQuery multiQuery = (MultiSupportQuery)query;
			HashMap queries = multiQuery.getQueries();
			Iterator it = queries.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				SupportQueryHandler h = getHandlerByKey(key);
				SupportQuery q = multiQuery.getQueryByKey(h.getKey());
				h.process(q);
				multiResult.addResult(h.getQueryResult());
			}
		}else{
			SupportQueryHandler handlers[] = getHandlers();
			for(int i=0;i< handlers.length;i++){
				handlers[i].process(query);
				multiResult.addResult(handlers[i].getKey(),handlers[i].getQueryResult());
			}
		}
		// Replaces the single SupportResult that process created through initResult.
		this.queryResult = multiResult;
	}
	
	
	public SupportQueryHandler getHandlerByKey(String key){
		return (SupportQueryHandler)children.get(key);
	}
	
	
	public void addChild(SupportQueryHandler handler){
		if(handler!= null)
			children.put(handler.getKey(), handler);
	}

	public HashMap getChildren() {
		return children;
	}

	public void setChildren(HashMap children) {
		this.children = children;
	}
	
	public SupportQueryHandler[] getHandlers(){
		if(children == null)
			return null;
		List list = new LinkedList(children.values());
		// Sorted by name with null entries first, so plain queries run in a stable order.
		Collections.sort(list, new Comparator(){

			public int compare(Object o1, Object o2) {
				if(o1 == o2)
					return 0;
				if(o1 == null)
					return -1;
				if(o2 == null)
					return 1;
				SupportQueryHandler h1 = (SupportQueryHandler)o1;
				SupportQueryHandler h2 = (SupportQueryHandler)o2;
				return h1.getName().compareTo(h2.getName());
			}
			
		});
		
		return (SupportQueryHandler[])list.toArray(new SupportQueryHandler[list.size()]);
	}
	
	
	/**
	 * Each child is cloned into a new map, recursing through nested groups, so processing a clone
	 * leaves the registered tree untouched.
	 */
	public Object clone(){
		SupportQueryHandlerGroup result = (SupportQueryHandlerGroup)super.clone();
		if(result != null){
			HashMap map = new HashMap();
			Iterator it = children.keySet().iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				map.put(id, ((SupportQueryHandler)children.get(id)).clone());
			}
			result.setChildren(map);
		}
		return result;
	}
	
	
	public SupportQuery createSupportQuery(){
		MultiSupportQuery query = new MultiSupportQuery();
		query.setQueryKey(getKey());
		SupportQueryHandler handlers[] = getHandlers();
		// Each child's query is added under that query's key, so a child group contributes a
		// nested MultiSupportQuery.
		for(int i=0;i< handlers.length;i++){
			SupportQuery q = handlers[i].createSupportQuery();
			
			if(q != null){
				query.addQuery(q);
			}
		}
		this.supportQuery = query;
		return supportQuery;
	}

	protected void updateSupportData() {
		// n/a		
	}
	
}
