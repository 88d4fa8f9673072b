/*
 * Keeps an ordered list of wizard steps read from an XML element, plus a cursor over them.
 * setConfiguration reads the controller's attributes and an optional default UIControllerItem,
 * then builds one ControllerItem per ControllerItem child; getConfiguration writes them back in
 * the same shape. setItems rebuilds an id-to-index map that getItemIndex, containsItemById,
 * updateItemId, addItem and removeItemById all depend on, so items must only be replaced through
 * it. The navigation methods move the position field and read the item at it, returning null once
 * the cursor leaves the array.
 */
package zalmerio.eye.site.controllers;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SiteWizardController extends Configurator{
	
	public static final String WIZARD_CONTROL_ELE="WizardController";
	public static final String ID_ATT="id";
	public static final String TITLE_ATT="title";
	public static final String TOP_IMG_ATT="topImg";
	public static final String EXIT_URL_ATT="exitUrl";
	public static final String CANCEL_URL_ATT="cancelUrl";
	
	/**
	 * Ordered steps; position and the values in idsToPage are indexes into this array.
	 */
	protected ControllerItem[] items;
	
	/**
	 * Maps an item id to its Integer index in items; setItems rebuilds it, so it goes stale if
	 * items is changed any other way.
	 */
	protected HashMap idsToPage=new HashMap();
	
	/**
	 * Index of the current item, or -1 when there are no items; navigation can also move it to -1
	 * or to the item count, and at either getCurrentItem yields null.
	 */
	protected int position=-1;
	
	protected String exitPage;
	
	protected String cancelPage;
	
//	props
	protected String id="";
	protected String title;
	protected String topImg;
	
	protected UIControllerItem defaultUIItem;
	
	protected HashMap attributes=new HashMap();
	
	public void setConfiguration(Element elem) {		
		super.setConfiguration(elem);
		setId(XMLUtil.getAttribute(elem, ID_ATT,null));
		setTitle(XMLUtil.getAttribute(elem, TITLE_ATT,null));
		setTopImg(XMLUtil.getAttribute(elem, TOP_IMG_ATT,null));
		setExitPage(XMLUtil.getAttribute(elem, EXIT_URL_ATT,null));
		setCancelPage(XMLUtil.getAttribute(elem, CANCEL_URL_ATT,null));
		// The default UI item has to be built before the items loop, because each item receives it
		// through setDefaultItem before its own configuration is read.
		setDefaultUIConfiguration(elem);
		List list=XMLUtil.getChildsElementsByTagName(elem, "ControllerItem");
		ControllerItem[] newItems=new ControllerItem[list.size()];
		for(int i=0;i<list.size();i++){
			Element e=(Element)list.get(i);
			if(e!=null){
				// A child without a classKey attribute gets a plain ControllerItem; otherwise
				// createInstance chooses the subclass from the element.
				newItems[i]=(XMLUtil.getAttribute(e, "classKey",null)==null)?
						new ControllerItem():(ControllerItem)ControllerItem.createInstance(e);
				if(newItems[i]!=null){
					newItems[i].setDefaultItem(getDefaultUIItem());
					newItems[i].setConfiguration(e);
				}
			}
		}
		setItems(newItems);		
	}
	
	protected void setDefaultUIConfiguration(Element elem){
		Element e=XMLUtil.getFirstElementByTagName(elem, "UIControllerItem");
		if(e!=null){
			defaultUIItem=(XMLUtil.getAttribute(e, "classKey",null)==null)?
					new UIControllerItem():(UIControllerItem)UIControllerItem.createInstance(e);
			if(defaultUIItem!=null){
				defaultUIItem.setConfiguration(e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem=super.getConfiguration(doc);
		elem.setAttribute(ID_ATT, getId());
		if(getTitle()!=null){
			elem.setAttribute(TITLE_ATT, getTitle());
		}
		if(getTopImg()!=null){
			elem.setAttribute(TOP_IMG_ATT, getTopImg());
		}
		if(getExitPage()!=null){
			elem.setAttribute(EXIT_URL_ATT, getExitPage());
		}
		if(getCancelPage()!=null){
			elem.setAttribute(CANCEL_URL_ATT, getCancelPage());
		}
		// Item elements are appended in array order, so reading them back keeps the step order;
		// items whose getConfiguration returns null are left out.
		for(int i=0;i<getItemsCount();i++){
			Element e=getItemAt(i).getConfiguration(doc);
			if(e!=null){
				elem.appendChild(e);
			}
		}
		updateDefaultUIConfiguration(doc,elem);
		return elem;
	}
	
	protected void updateDefaultUIConfiguration(Document doc,Element elem){
		if(defaultUIItem!=null){
			Element e=defaultUIItem.getConfiguration(doc);
			if(e!=null){
				elem.appendChild(e);
			}
		}
	}
	
	public String getTagName() {
		return WIZARD_CONTROL_ELE;
	}

	/**
	 * Replaces the list and resets position to 0, or to -1 when the array is null or empty, so a
	 * caller that wants to keep the cursor must set it again afterwards, as addItem and
	 * removeItemById do.
	 */
	public void setItems(ControllerItem[] items){
		this.items=items;
		idsToPage.clear();
		if(items!=null&&items.length>0){
			position=0;
			for(int i=0;i<items.length;i++){
				initPage(items[i].getId(),i);
			}
		}else{
			position=-1;
		}
	}
	
	/**
	 * Items with a null or empty id are not indexed and cannot be found by id; with duplicate ids
	 * the later index overwrites the earlier one.
	 */
	protected void initPage(String itemId,int index){
		if(itemId!=null&&itemId.length()>0){
			idsToPage.put(itemId, new Integer(index));
		}
	}
	
	public int getItemsCount(){
		return items==null?0:items.length;
	}
	
	public ControllerItem getItemAt(int index){
		return ((items!=null&&index>=0&&index<items.length))?items[index]:null;
	}
	
	public int getCurrentPosition(){
		return position;
	}
	
	public void setPosition(int position){
		this.position=position;
	}
	
	/**
	 * An id that is not indexed leaves the position unchanged.
	 */
	public void updateItemId(String itemId){
		int pos=getItemIndex(itemId);
		if(pos>=0){
			setPosition(pos);
		}
	}
	
	public int getItemIndex(String itemId){
		Integer positionInt=(Integer)idsToPage.get(itemId);
		if(positionInt!=null){
			return positionInt.intValue();
		}
		return -1;
	}
	
	public boolean containsItemById(String itemId){
		return idsToPage.containsKey(itemId);
	}
	
	/**
	 * Inserts the item right after the current one, or at the front when position is -1, and
	 * ignores null items, null ids and ids already present. Example: with items A,B,C and position
	 * 1, the new item goes to index 2 and C shifts to 3; setItems resets position to 0, and
	 * setPosition(pos-1) restores it to 1, so the new item becomes the forward item.
	 */
	public void addItem(ControllerItem item){
		if(item!=null&&item.getId()!=null&&!containsItemById(item.getId())){
			int pos=0;
			if(position>=0){
				pos=position+1;
			}
			ControllerItem[] newItems=new ControllerItem[items.length+1];
			System.arraycopy(items, 0, newItems, 0, pos);
			newItems[pos]=item;
			System.arraycopy(items, pos, newItems, pos+1, items.length-pos);
			setItems(newItems);
			setPosition(pos-1);
		}
	}
	
	/**
	 * Keeps the cursor on the same item when a step at or before it is removed. Example: A,B,C at
	 * position 2, removing B gives A,C and position 1, still C; removing the item at position 0
	 * leaves position 0, which now points at the following item.
	 */
	public void removeItemById(String id){
		if(id!=null&&containsItemById(id)){
			int currPos=position;
			int pos=getItemIndex(id);
			if(pos>=0){
				ControllerItem[] newItems=new ControllerItem[items.length-1];
				System.arraycopy(items, 0, newItems, 0, pos);
				System.arraycopy(items, pos+1, newItems, pos, (items.length-pos-1));
				setItems(newItems);
				if(currPos>=pos&&currPos>0){
					setPosition(currPos-1);
				}else{
					setPosition(currPos);
				}
			}
		}
	}
	
	public ControllerItem getCurrentItem(){
		return getItemAt(position);
	}
	
	public String getCurrentPage(){
		ControllerItem item=getCurrentItem();
		return (item==null)?null:item.getUrl();
	}
	
	public ControllerItem getBackwardItem(){
		return getItemAt(position-1);
	}
	
	public ControllerItem getForwardItem(){
		return getItemAt(position+1);
	}
	
	/**
	 * Stops advancing at getItemsCount(), so after the last step the position is one past the end
	 * and null is returned.
	 */
	public ControllerItem nextItem(){
		if(position<getItemsCount()){
			position++;
		}
		return getCurrentItem();
	}
	
	/**
	 * Can step down to -1, where null is returned.
	 */
	public ControllerItem prevItem(){
		if(position>=0){
			position--;
		}
		return getCurrentItem();
	}

	public String getCancelPage() {
		return cancelPage;
	}

	public void setCancelPage(String cancelPage) {
		this.cancelPage = cancelPage;
	}

	public String getExitPage() {
		return exitPage;
	}

	public void setExitPage(String exitPage) {
		this.exitPage = exitPage;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTopImg() {
		return topImg;
	}

	public void setTopImg(String topImg) {
		this.topImg = topImg;
	}

	public UIControllerItem getDefaultUIItem() {
		return defaultUIItem;
	}

	public void setDefaultUIItem(UIControllerItem defaultUIItem) {
		this.defaultUIItem = defaultUIItem;
	}
	
	public boolean isStart(){
		return position==0;
	}
	
	public boolean isLast() {
		return position==(getItemsCount()-1);
	}

	public HashMap getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}

}
