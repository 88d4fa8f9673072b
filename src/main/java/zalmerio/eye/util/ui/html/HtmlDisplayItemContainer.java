/*
 * Composite item that keeps an ordered list of child items and passes update, configuration and
 * name collection on to each child in list order. setConfiguration first reads the container's own
 * attributes, then builds one child per HtmlDisplayItem child element through Configurator.
 * getConfiguration appends the children's elements after the container's own script and CSS
 * elements. clone copies each child, so the copy gets its own child list.
 */
package zalmerio.eye.util.ui.html;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class HtmlDisplayItemContainer extends HtmlDisplayItem{

	public static final String HTML_DISPLAY_ITEM_CONTAINER_TAG = "HtmlDisplayItemContainer";

	/**
	 * Children in order; addDisplayItem ignores new children while this list is null.
	 */
	protected List displayItems = new LinkedList();
	
	
	public HtmlDisplayItemContainer() {
		super();
	}
	
	
	/**
	 * Replaces the base behaviour: the container's own value is not refreshed, only each child's
	 * value.
	 */
	public void update(HtmlDisplayItemRepresentationRequest request) {
		if (displayItems != null) {
			for (int i=0; i<displayItems.size(); i++) {
				HtmlDisplayItem item = (HtmlDisplayItem)displayItems.get(i);
				item.update(request);
			}
		}
	}


	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		List displayItemsElements = XMLUtil.getChildsElementsByTagName(elem, HTML_DISPLAY_ITEM_TAG);
		if (displayItemsElements != null) {
			for (int i=0; i<displayItemsElements.size(); i++) {
				Element e = (Element)displayItemsElements.get(i);
				
				Object o =  Configurator.createInstance(e);
				// Elements that yield no instance, or an instance that is not an HtmlDisplayItem,
				// are skipped without error.
				if (o != null && o instanceof HtmlDisplayItem) {
					HtmlDisplayItem displayItem = (HtmlDisplayItem)o;
					displayItem.setConfiguration(e);
					
					addDisplayItem(displayItem);
				}
			}
		}
	}


	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem != null && displayItems != null) {
			for (int i=0; i<displayItems.size(); i++) {
				HtmlDisplayItem displayItem = (HtmlDisplayItem)displayItems.get(i);
				Element e = displayItem.getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		
		return elem;
	}
	
	
	
	public void addToList(List list) {
		super.addToList(list);
		
		if (displayItems != null) {
			for (int i=0; i<displayItems.size(); i++) {
				HtmlDisplayItem displayItem = (HtmlDisplayItem)displayItems.get(i);
				displayItem.addToList(list);
			}
		}
	}
	
	
	/**
	 * Clones each child through its own clone, so nested containers copy their whole subtree. Any
	 * exception is logged, and the result is returned as it stands, which may be null.
	 */
	public Object clone() {
		HtmlDisplayItemContainer container = null;
		try {
			container = (HtmlDisplayItemContainer)super.clone();
			List list = new LinkedList();
			for (int i=0; i<displayItems.size(); i++) {
				HtmlDisplayItem item = (HtmlDisplayItem)displayItems.get(i);
				list.add(item.clone());
			}
			
			container.setDisplayItems(list);
		} catch (Exception e) {
			log.error("Failed to clone container " + toString(), e);
		}
		
		return container;
	}
	
	
	public void addDisplayItem(HtmlDisplayItem displayItem) {
		if (displayItems != null) {
			displayItems.add(displayItem);
		}
	}
	
	
	public List getDisplayItems() {
		return displayItems;
	}
	
	
	/**
	 * Returns the children in list order, or null when the list is null.
	 */
	public HtmlDisplayItem[] getDisplayItemsArray() {
		if (displayItems != null) {
			return (HtmlDisplayItem[])displayItems.toArray(new HtmlDisplayItem[displayItems.size()]);
		}
		
		return null;
	}


	public void setDisplayItems(List displayItems) {
		this.displayItems = displayItems;
	}


}
