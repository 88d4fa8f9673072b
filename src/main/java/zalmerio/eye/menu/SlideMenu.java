package zalmerio.eye.menu;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * <b class="tags">Overleview</b>
 * <p>
 * This class responds for loading/building all Zalmerio menu tree.
 * </P>
 *
 *<b class="tags">Usage</b>
 *<p>
 *  1. Getting SlideMenu instance:
 *  <pre>
 *     SlideMenu sm = SlideMenu.getInstance();
 *  </pre>
 *  2. Load entire menu data configuration : 
 *    <pre>   
 *     UserSecurity user = getUserSecurity(...);
 *     List  groups = sm.getMenuGroupList(user);
 *  </pre>
 *  <b>Note</b> in case user = null , all site menu groups except group "6" will be selected , 
 *       if user != null this will retrieve only menu items which the user has security to ( according to security settings ). 
 */
public class SlideMenu {

	public static String SLIDE_TAG = "SlideMenu";
	//user can override this path.
	public String rootFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/menus/sliding.xml";
	List groups = null;
 

	/**
	 * Each instance loads the menu once with no user at construction; getMenuGroupList reloads it
	 * for the given user, so the file is read twice.
	 */
	private SlideMenu() {
		super();
		loadAll(null);
	}

	private void loadAll( UserSecurity user ){
		
		Element elem = createRootElement();
		
		groups = new LinkedList();
		
		NodeList ilist = elem.getElementsByTagName(MenuGroup.MENU_GROUP_TAG);
		Element ie = null;
		MenuGroup ig = null;
		
		for(int i=0; i < ilist.getLength(); i++){
			ie = (Element)ilist.item(i);
			
			ig = new MenuGroup();
			ig.setConfiguration(ie, user);
			
			// A group is kept only if it has items and is not disabled while the license is in
			// demo mode; with no user, group "6" is also left out.
			if(ig.items.size() > 0 && !(ZalmerioLicenseManager.getInstance().isDemo() && ig.isDisableInDemo() ) ){
				if (user == null) {
					if (ig.id.equals("6") == false)
						groups.add(ig);
				} else {
					groups.add(ig);
				}
			}
		}
	}

	public List getMenuGroupList(UserSecurity user){
		loadAll(user);
		return groups;
	}	
	/**
	 * get Instance.
	 *
	 */
	public static SlideMenu getInstance(){
		return new SlideMenu();
	}
	
	/**
	 * Returns the first SlideMenu element of the file, or null if the file cannot be read, does
	 * not parse, or has no such element. The stream is always closed. A null here makes loadAll
	 * fail on getElementsByTagName.
	 */
	public Element createRootElement(){
		FileInputStream fi = null;
		Document doc = null;
		try{
			fi = new FileInputStream(rootFilePath);
		    doc = XMLUtil.parseXML(fi);
		    if(doc==null){
		    	return null;
		    }
		    NodeList list = doc.getElementsByTagName(SLIDE_TAG);
		    return (Element)list.item(0);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fi!=null){
				try{fi.close();}catch(Exception ex){}
			}
		}
		return null;
	}

}
