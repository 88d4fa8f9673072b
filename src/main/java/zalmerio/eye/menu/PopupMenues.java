package zalmerio.eye.menu;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * PopUp menues container.
 * Container that holds a list of PopupMenu objects, which can be indexed by their id property.
 * 
 */
public class PopupMenues implements Cloneable {

	/**
	 * The element tag name that refers to the menu object.
	 * Used when saving the object into XML.
	 */
	public static String POPUP_MENUES_TAG="PopupMenues";
	
	/**
	 * The attribute that refers to the default menu width for the popup.
	 * Used when saving the object into XML.
	 */
	public static String DEF_MENU_WIDTH_ATT="defaultMenuWidth";
	
	/**
	 * The collection of the menues.
	 */
	protected ArrayList popups=new ArrayList();
	
	/**
	 * The default width of the menu.
	 */
	protected int defMenuWidth=-1;
	
	/**
	 * Returns an array of the menu's objects.
	 * 
	 * @return an array of the menu's objects.
	 */
    public PopupMenu [] getPopups(){
    	return (PopupMenu[])popups.toArray(new PopupMenu[popups.size()]);
    }
    
    /**
     * Removes a menu from collection that properly matches properties with the passed polupId.
     * 
     * @param popupId the Id of the menu to removes.
     */
    public void removePopupMenu(String popupId){
    	// A null id removes nothing; only the first match is removed.
    	for(int i=0;popupId!=null && i<popups.size();i++){
			PopupMenu popMenu=(PopupMenu)popups.get(i);
			if(popMenu.getPopupId()!=null && popMenu.getPopupId().equals(popupId)){
				popups.remove(i);
				return;
			}
		}
    }
    
    /**
     * Finds and returns a menu object from collection that properly matches Id property with a parameter popuId.
     * 
     * @param popupId the menu Id to look for.
     * 
     * @return a menu from collection that properly matches Id property with a parameter popuId. 
     */
    public PopupMenu getPopupById(String popupId){

    	// Iterates a snapshot array, so a null argument simply finds nothing.
    	PopupMenu [] popups=getPopups();
    	for(int i=0;i<popups.length;i++)
    		if(popups[i].popupId!=null && popups[i].popupId.equals(popupId))
    			return popups[i];
    	return null;
    }
    
    /**
     * Adds a new menu object into collection, or replaces an object with the
     * same Id property with a parameter menu. 
     * 
     * @param menu a PopupMenu object to add.
     */
    public void addPopup(PopupMenu menu){
    	// A menu with a null id is always appended, never replacing another.
    	for(int i=0;menu.getPopupId()!=null && i<popups.size();i++){
			PopupMenu popMenu=(PopupMenu)popups.get(i);
			if(popMenu.getPopupId()!=null && popMenu.getPopupId().equals(menu.getPopupId())){
				popups.set(i, menu);
				return;
			}
		}
    	popups.add(menu);
    }
    
    /**
     * Returns a default menu width which is used when popup menu is created.
     * 
     * @return a default menu width which is used when popup menu is created.
     */
    public int getDefaultMenuWidth(){
    	return defMenuWidth;
    }
    
    /**
     * Set's a new configuration.
     * Old objects are cleared, and new ones are added based on passed configuration. 
     * 
     * @param e XML element of configuration.
     * @param user the UserSecurity object which is used to verify permissions and some other properties.
     */
    public void setConfiguration(Element e,UserSecurity user){
    	setConfiguration(e,user,null);
    }
    
    /**
     * Set's a new configuration.
     * Old objects are cleared, and new ones are added based on passed configuration. 
     * 
     * @param e XML element of configuration.
     * @param user the UserSecurity object which is used to verify permissions and some other properties.
     * @param env UserEnvironment object
     */
    public void setConfiguration(Element e,UserSecurity user,UserEnvironment env){
    	// Previous menus are discarded before parsing, so a failure part way leaves only the menus
    	// read so far.
    	popups.clear();
    	// -1 is the default width when the attribute is absent.
    	defMenuWidth=XMLUtil.getAttribute(e, DEF_MENU_WIDTH_ATT, -1);
    	
    	List list=XMLUtil.getChildsElementsByTagName(e,PopupMenu.POPUP_MENU_TAG);
    	Element ie=null;
    	PopupMenu popup=null;
    	for(int i=0;i<list.size();i++){
    		ie=(Element)list.get(i);
    		popup=new PopupMenu();
    		popup.setConfiguration(ie,user,env);
    		popups.add(popup);
    	}  
    }
    
    /**
     * Return an XML configuration element of this object.
     * 
     * @param doc parent document object used to create new elements.
     * 
     * @return an XML configuration element of this object.
     */
    public Element getConfiguration(Document doc){
    	Element elem=doc.createElement(POPUP_MENUES_TAG);
    	elem.setAttribute(DEF_MENU_WIDTH_ATT, String.valueOf(defMenuWidth));
    	
    	for(int i=0;i<popups.size();i++){
    		PopupMenu popup=(PopupMenu)popups.get(i);
    		Element e=popup.getConfiguration(doc);
    		if(e!=null)
    			elem.appendChild(e);
    	}
    	return elem;
    }
    
    /**
     * Clones this container; the popup menus themselves are shared with the copy.
     * 
     * @return a cloned PopupMenues container.
     */
    public Object clone(){
    	PopupMenues result=null;
    	try{
    		result=(PopupMenues)super.clone();
    		// Shallow copy: the list is new but PopupMenu instances are shared with the original.
    		result.popups=((ArrayList)popups.clone());
    	}catch(Exception ex){}
    	return result;
    }
}
