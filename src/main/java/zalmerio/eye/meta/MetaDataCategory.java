/*
 * Represents one node of a category tree, with an id, a name, a parent and an ordered member list,
 * and converts it to and from nested Category XML elements recursively.
 */
package zalmerio.eye.meta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MetaDataCategory {
    public static final String CATEGORY_TAG = "Category";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    
    public static final String ROOT_CATEGORY_ID = "root";
    
	protected String id = null;
	protected String name = null;
	private MetaDataCategory parent;
	private List members = new LinkedList();
	private int level = 0;
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CATEGORY_TAG);		
		elem.setAttribute(ID_ATT, id);
		elem.setAttribute(NAME_ATT, name);
		for (int i=0;i<members.size();i++){
			MetaDataCategory member = (MetaDataCategory) members.get(i);
			Element e = member.getConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}
		
	/**
	 * Replaces the members and reads id and name; DOM gives an empty string for a missing
	 * attribute. It builds a child for each Category element that XMLUtil returns for elem, links
	 * that child back to this node and registers every node in map. Children are put before their
	 * parent, and a later put replaces an earlier one with the same id.
	 */
	public void setConfiguration(Element elem,int level,HashMap map){
		members = new LinkedList();
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		List list = XMLUtil.getChildsElementsByTagName(elem,CATEGORY_TAG);
		for (int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);	
			MetaDataCategory cat = new MetaDataCategory();
			cat.setConfiguration(e,level+1,map);
			cat.setLevel(level);
			cat.setParent(this);
			members.add(cat);
		}
		map.put(id, this);
	}	
	
	public void addMember(MetaDataCategory cat){
		members.add(cat);
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List getMembers() {		
		return getMembers(false);
	}
	
	/**
	 * Flattens the subtree in pre-order by inserting each child's own flattened list right after
	 * it. Example: members [A, B], where A has [A1, A2]: A at index 0 gets [A1, A2] inserted at 1,
	 * so i moves to 3, where B sits, giving [A, A1, A2, B]. Without recurse, the live member list
	 * is returned, so changing that list changes the tree.
	 */
	public List getMembers(boolean recurse) {
		if (!recurse){
			return members;
		}
		List result = new LinkedList(members);
		Iterator it = members.iterator();
		MetaDataCategory child;
		int i=0;
		while(it.hasNext()){
			child = (MetaDataCategory)it.next();
			List list = child.getMembers(recurse);
			if(list != null && !list.isEmpty()){				
				result.addAll(i+1,list);
				i+=list.size();
			} 
			i++;
		}
		return result;
	}

	public void setMembers(List members) {
		this.members = members;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public MetaDataCategory getParent() {
		return parent;
	}
	public void setParent(MetaDataCategory parent) {
		this.parent = parent;
	}
}
