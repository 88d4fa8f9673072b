package zalmerio.eye.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * PopUp menu container. Can be considered as a repository of actions for a given element/object.
 *
 * <P> This elemnt is similar to menu, which appears when right click is performed by the user.
 * 
 */
public class PopupMenu implements Cloneable {

   
	/**
	 * The element tag name that refers to the menu object.
	 * Used when saving the object into XML.
	 */
	public static String POPUP_MENU_TAG="PopupMenu";
	
	/**
	 * The attribute that refers to the unique id of this popup object.
	 * Used when saving the object into XML.
	 */
	public static String ID_ATT="id";
	
	/**
	 * The attribute that refers to the width of this menu.
	 * Used when saving the object into XML.
	 */
	public static String MENU_WIDTH_ATT="menuWidth";
	
	/**
	 * The list of everything a user can see on popup menu.
	 * This can also includes groups and sublists.
	 */
    protected ArrayList items=new ArrayList(); 
    
    /**
     * The unique id of this popup.
     */
    protected String popupId="";
    
    /**
     * The width of the menu in pixels.
     */
    protected int menuWidth=-1;
    
    /**
     * Default constructor
     */
    public PopupMenu(){}
    
    /**
     * Returns the collection of the printable items. This can be considered as the list of menu actions a user see when right click is performed.
     * 
     * @return the collection of the printable items.
     */
    public List getItems(){
    	return items;
    }
    
    /**
     * Returns the unique id of this popup.
     * 
     * @return the unique id of this popup.
     */
    public String getPopupId(){
    	return popupId;
    }
    
    /**
     * Returns the menu width of this popup.
     * 
     * @return the menu width of this popup.
     */
    public int getMenuWidth(){
    	return menuWidth;
    }
    
    /**
     * Set a configuration of the menu.
     * 
     * @param e XML element of the configuration values.
     * @param user the user object which can be used to secure some values, such as permissions, launch conditions, etc..
     * @param env the user environment passed on to the menu items.
     */
    public void setConfiguration(Element e,UserSecurity user,UserEnvironment env){
    	this.popupId=XMLUtil.getAttribute(e, ID_ATT, "");
    	this.menuWidth=XMLUtil.getAttribute(e, MENU_WIDTH_ATT, -1);
    	
    	List list=XMLUtil.getChildsElements(e);
    	
    	for(int i=0;i<list.size();i++){
    		Element elem=(Element)list.get(i);
    		MenuItem item=null;
    		// A MenuGroup tag is added as one nested item, while a MenuItem whose class key
    		// produces a MenuGroup is flattened: its children are added directly.
    		if(elem.getTagName().equals(MenuGroup.MENU_GROUP_TAG)){
    			MenuGroup group=new MenuGroup();
    			group.setConfiguration(elem,user,env);
    			item=group;
    			addConfigurationItem(item,user);
    		}else if(elem.getTagName().equals(MenuItem.MENU_ITEM_TAG)){
    			item=new MenuItem();
    			
    			String classKey=elem.getAttribute("classKey");
    			if(classKey!=null && classKey.length()>0){
    				// If the class key cannot be instantiated, the plain MenuItem is kept.
    				MenuItem newItem=(MenuItem)Configurator.createInstance(classKey);
    				if(newItem!=null)
    					item=newItem;
    			}
    			
    			item.setConfiguration(elem,user,env);
    			if(item instanceof MenuGroup){
    				MenuGroup group=(MenuGroup)item;
    				MenuItem [] items=group.getItems();
    				if(items!=null){
    					for(int j=0;j<items.length;j++){
    						MenuItem mi=items[j];
    						addConfigurationItem(mi,user);
    					}
    				}
    			}else{
    				addConfigurationItem(item,user);
    				
    			}
    			
    		}
    	}
    }
    
    /**
     * Filters an item before adding: unlicensed components are dropped unless running in demo mode
     * with the item flagged disable-in-demo, items for another build type are dropped, then
     * visibility and user permission are checked.
     */
    protected void addConfigurationItem(MenuItem item,UserSecurity user){
    	if(item!=null){
			// Bit 1 is always set; bit 2 is added only when a user is present, so visibility
			// checks can differ for anonymous loads.
			long mask=1L;
			mask|=(user==null)?0L:2L;
			
			if(item.componentVerify!=null && !SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(item.componentVerify)){
				if(!ZalmerioLicenseManager.getInstance().isDemo() ||
						!item.isDisableInDemo()
				)
					return;
			}
			if(item.buildType!=null){
				if(!SiteManagment.getInstance().isUsingBuildType(item.buildType))
					return;
			}
			
			if(item.isComponentVisible(mask) && (user==null || user.isHavePermission(item.getActionId()))){
				items.add(item);
			}
		}
    }
    
    /**
     * Returns a XML element of the configuration.
     * 
     * @param doc the parent document to use when creating new elements.
     * @return a XML element of the configuration.
     */
    public Element getConfiguration(Document doc){
    	Element elem=doc.createElement(POPUP_MENU_TAG);
    	elem.setAttribute(ID_ATT, popupId);
    	elem.setAttribute(MENU_WIDTH_ATT,String.valueOf(menuWidth));
    	
    	for(int i=0;i<items.size();i++){
    		MenuItem item=(MenuItem)items.get(i);
    		Element e=item.getConfiguration(doc);
    		if(e!=null)
    			elem.appendChild(e);
    	}
    	return elem;
    }
    
    /**
     * Adds a new item to the menu list.
     * If an item with the same id is already exists then it is replaced.
     * 
     * @param item the item to add.
     * @see zalmerio.eye.menu.MenuItem
     */
    public void addItem(MenuItem item){
    	// Replacement is by id and keeps the original position; items with null ids are never
    	// replaced, only appended.
    	for(int i=0;i<items.size();i++){
			MenuItem obj=(MenuItem)items.get(i);
			if(obj.id!=null && item.id!=null && obj.id.equals(item.id)){
				items.set(i, item);
				return;
			}
		}    	
    	items.add(item);
    }
    
    /**
     * Returns an instance of the item according to it's id.
     * 
     * @param itemId members' item id to look for.
     * 
     * @return an item instance by the specified id. null is returned if item wasn't found.
     * @see zalmerio.eye.menu.MenuItem
     */
    public MenuItem getItem(String itemId){
    	if(itemId==null)
    		return null;
    	for(int i=0;i<items.size();i++){
			MenuItem obj=(MenuItem)items.get(i);
			if(obj.id!=null && obj.id.equals(itemId)){
				return obj;
			}
		}
    	return null; 
    }
    
    /**
     * Removes a menu item with the specifed id.
     * The menu is not impacted in case an item is not found.
     * 
     * @param itemId menu item id to remove.
     */
    public void removeItem(String itemId){
    	if(itemId==null)
    		return; 
    	for(int i=0;i<items.size();i++){
			MenuItem obj=(MenuItem)items.get(i);
			if(obj.id!=null && obj.id.equals(itemId)){
				items.remove(i);
				return;
			}
		}
    }
    
    /**
     * Merges two PopupMenu objects into one.
     * 
     * @param popup second PopupMenu to merge with.
     * @param override replaces items of this menu with the items of the passed menu
     * that have the same id.
     * @param addSep adds a separator item between the content of the original PopupMenu and the PopupMenu passed as an argument in merge.
     * 
     * @return a merged PopupMenu.
     */
    public PopupMenu mergePopup(PopupMenu popup,boolean override,boolean addSep){
    	// The merge works on a deep clone, so this menu's own list is unchanged.
    	PopupMenu result=(PopupMenu)this.clone();
    	if(result==null)
    		return null;
    	
    	if(popup!=null)
    		result.items=new ArrayList(Arrays.asList(mergePopup((MenuItem [])result.items.toArray(new MenuItem[result.items.size()]),
    				(MenuItem [])popup.items.toArray(new MenuItem[popup.items.size()]),override,addSep)));
    	
    	return result;
    }
    
    /**
     * Merges two arrays of MenuItem together.
     * 
     * @param sourceItems the source MenuItem array to merge.
     * @param targetItems the target MenuItem array to merge.
     * @param override replaces source items with the target items that have the same id.
     * @param addSep adds a separator item between the original array and passed array.
     * 
     * @return a merged array of MenuItem objects.
     */
    public MenuItem [] mergePopup(MenuItem [] sourceItems,MenuItem [] targetItems,boolean override,boolean addSep){
    	
    	// Source order is kept; new target items are appended after at most one separator, added
    	// just before the first item missing from the source.
    	LinkedList list=new LinkedList();
    	
    	HashMap map=new HashMap();
    	
    	for(int i=0;i<sourceItems.length;i++){
    		list.add(sourceItems[i]);
    		// Items with equal ids collapse to the last one in the map; the separator's empty id
    		// makes separators match each other.
    		map.put(sourceItems[i].id, sourceItems[i]);
    	}
    	
    	boolean doSep=addSep;
    	for(int i=0;i<targetItems.length;i++){
    		if(map.containsKey(targetItems[i].id)){
    			// Matching groups merge recursively; this mutates the source group instance
    			// itself, which in mergePopup(PopupMenu) is the clone's copy.
    			if(targetItems[i] instanceof MenuGroup){
    				MenuGroup sourceGroup=(MenuGroup)map.get(targetItems[i].id);
    				MenuGroup targetGroup=(MenuGroup)targetItems[i];
    				
    				sourceGroup.items=new LinkedList(Arrays.asList(mergePopup((MenuItem[])sourceGroup.items.toArray(new MenuItem[sourceGroup.items.size()]), 
    		    			(MenuItem[])targetGroup.items.toArray(new MenuItem[targetGroup.items.size()]),override,addSep)));
    				
    			}else if(override){
	    			// Override replaces in place, so position follows the source item rather than
	    			// the target.
	    			int index=list.indexOf(map.get(targetItems[i].id));
	    			if(index>=0){
	    				list.set(index, targetItems[i]);
	    				map.put(targetItems[i].id, targetItems[i]);
	    			}
    			}
    		}else{
    			if(doSep){
    				list.add(createSepItem());
    				doSep=false;
    			}
    			list.add(targetItems[i]);
    		}
    	}
    	return (MenuItem [])list.toArray(new MenuItem[list.size()]);    	
    }
    
    /**
     * DEEP clones PopupMenu object.
     * 
     * @return a deeply cloned instance of the object.
     */
    public Object clone(){
    	PopupMenu result=null;
    	try{
    		result=(PopupMenu)super.clone();
    		result.items=((ArrayList)items.clone());
    		for(int i=0;i<result.items.size();i++){
    			MenuItem item=(MenuItem)result.items.get(i);
    			result.items.set(i, item.clone());
    		}
    	}catch(Exception ex){}
    	return result;
    }
    
    /**
     * Set up a new menu id.
     * 
     * @param popupId the new menu id value.
     */
    public void setPopupId(String popupId){
    	this.popupId=popupId;
    } 
    
    /**
     * Set up a new menu width.
     * 
     * @param menuWidth the new menu width.
     */
    public void setMenuWidth(int menuWidth){
    	this.menuWidth=menuWidth;
    }
    
    /**
     * Creates separator menuItem.
     * 
     * @return separator menuItem.
     */
    public static MenuItem createSepItem(){
    	// A separator is recognised by the name "-" and has an empty id.
    	MenuItem result=new MenuItem();
    	result.name="-";
    	result.id="";
    	return result;
    }
}
