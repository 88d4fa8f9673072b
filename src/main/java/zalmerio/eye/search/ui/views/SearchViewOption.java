/*
 * Represents one selectable view option, with a type, id, name, selected flag, group key and
 * trigger list, and converts it to and from a SearchViewOption XML element. Writing always sets
 * the selected attribute and sets the others only when non-null. It nests a
 * SearchViewOptionTriggers element when at least one trigger writes configuration. Reading sets
 * the attributes, then creates each listed trigger from its class attribute, lets it configure
 * itself, and appends it. The group key is not part of the XML.
 */
package zalmerio.eye.search.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.search.ui.views.triggers.SearchViewOptionTrigger;
import zalmerio.eye.util.XMLUtil;

public class SearchViewOption implements Cloneable {
	
	protected static final Logger log = Logger.getLogger(SearchViewOption.class);
	
	public static final String TAG_SEARCH_VIEW_OPTION = "SearchViewOption";
	public static final String TAG_SEARCH_VIEW_OPTION_TRIGGERS = "SearchViewOptionTriggers";
	
	public static final String ATT_TYPE = "type";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";	
	public static final String ATT_SELECTED = "selected";
	
	private String type;
	private String id;
	private String name;
	private boolean selected;
	private String groupKey;
	
	private List<SearchViewOptionTrigger> triggers;
	
	public SearchViewOption() {
		
	}
	
	public SearchViewOption(String type, String id, String name, boolean selected) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.selected = selected;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(TAG_SEARCH_VIEW_OPTION);
		if(type!=null) {
			elem.setAttribute(ATT_TYPE, type);
		}
		if(id!=null) {
			elem.setAttribute(ATT_ID, id);
		}
		if(name!=null) {
			elem.setAttribute(ATT_NAME, name);
		}		
		elem.setAttribute(ATT_SELECTED, String.valueOf(selected));
		
		//Write option triggers
		Element triggersElem = getTriggersConfiguration(doc);
		if(triggersElem!=null) {
			elem.appendChild(triggersElem);
		}
		
		return elem;
	}

	private Element getTriggersConfiguration(Document doc) {
		Element elem = null;
		// The wrapper element is created lazily, so if every trigger returns null, no wrapper is
		// made and getConfiguration adds nothing.
		if(triggers!=null && triggers.size()>0) {			
			for (int i = 0; i < triggers.size(); i++) {
				Element triggerElem = triggers.get(i).getConfiguration(doc);
				if(triggerElem!=null) {
					if(elem==null) {
						elem = doc.createElement(TAG_SEARCH_VIEW_OPTION_TRIGGERS);
					}
					elem.appendChild(triggerElem);
				}
			}
		}
		return elem;
	}

	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, ATT_TYPE, null));
		setId(XMLUtil.getAttribute(elem, ATT_ID, null));
		setName(XMLUtil.getAttribute(elem, ATT_NAME, null));
		// A missing selected attribute reads as false.
		setSelected(XMLUtil.getAttribute(elem, ATT_SELECTED, false));
		
		setTriggersConfiguration(elem);
	}

	private void setTriggersConfiguration(Element elem) {
		// Only the first SearchViewOptionTriggers element found is used, and only its
		// SearchViewOptionTrigger children are read.
		Element triggersElem = XMLUtil.getFirstElementByTagName(elem, TAG_SEARCH_VIEW_OPTION_TRIGGERS);
		if(triggersElem!=null) {
			List<Element> triggerElems = XMLUtil.getChildsElementsByTagName(triggersElem, "SearchViewOptionTrigger");
			if(triggerElems!=null) {
				for (int i = 0; i < triggerElems.size(); i++) {
					Element triggerElem = triggerElems.get(i);
					// The empty default sends a missing class attribute into the error branch.
					// That entry is logged and skipped, and the remaining entries still load.
					String className = XMLUtil.getAttribute(triggerElem, "class","");
					if(className!=null && className.length()>0) {
						SearchViewOptionTrigger trigger = (SearchViewOptionTrigger)ClassResourceManager.createObject(className);
						if(trigger!=null) {
							trigger.setConfiguration(triggerElem);							
							// Triggers are appended, so reading configuration into an option that
							// already has triggers keeps the old ones as well.
							addTrigger(trigger);
						} else {
							log.error("Unable to create option trigger for class name " + className);
						}
					} else {
						log.error("No class name was found for option trigger");
					}
				}
			}
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}	
	
	/**
	 * Copies only the selected flag from the other option; identity, group key and triggers stay
	 * as they are.
	 */
	public void update(SearchViewOption other) {
		selected = other.isSelected();
	}
	
	
	public List<SearchViewOptionTrigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<SearchViewOptionTrigger> triggers) {
		this.triggers = triggers;
	}
	
	public void addTrigger(SearchViewOptionTrigger trigger) {
		if(triggers==null) {
			triggers = new ArrayList<SearchViewOptionTrigger>();
		}
		triggers.add(trigger);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly. The trigger list is copied so that adding to the
		// clone's list leaves this option's list alone, but the trigger objects themselves are
		// shared.
		SearchViewOption result = (SearchViewOption)super.clone();
		if(this.triggers!=null) {
			List<SearchViewOptionTrigger> triggers = new ArrayList<SearchViewOptionTrigger>(this.triggers);
			result.triggers = triggers;
		}
		
		return result;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

}
