/*
 * Loads the sliding menu's groups from a system XML file and an optional sibling user file, then
 * filters them by license, deployment mode and user rights. Both files are read in full on every
 * getMenuGroupList call, which rebuilds the shared groups list. The path constructor leaves
 * loading to that call. createRootElement returns the first SlideMenu element of each file, and
 * each MenuGroup element under it becomes a MenuGroup configured for the user.
 */
package zalmerio.eye.menu;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

public class ComponentMenu{
	
	public static String SLIDE_TAG="SlideMenu";

	protected String filePath=Configuration.ZALMERIO_ROOT_PATH+"conf/menus/sliding.xml";
	
	/**
	 * Replaced by a new list on each load; it holds MenuGroup objects in file order, with the
	 * system file first.
	 */
	List groups=null;
	
	public  ComponentMenu(){
		loadAll(null);
	}
	
	
	public ComponentMenu(String filePath){
		setFilePath(filePath);		
	}
	
	private void loadAll(UserSecurity user){
	
		boolean isDemo=ZalmerioLicenseManager.getInstance().isDemo();
		boolean isAgentMode=Configuration.getInstance().isAgentMode();
		String systemFilePath=filePath;
		Element systemMenuRootElem=createRootElement(systemFilePath);

		String userFilePath=null;
		// For the default path, conf/menus/sliding.xml gives conf/menus/sliding.user.xml; a path
		// without .xml has no user file.
		int index=systemFilePath.indexOf(".xml");
		if(index!=-1){
			userFilePath=systemFilePath.substring(0,index)+".user.xml";
		}
		
		Element userMenuRootElem=createRootElement(userFilePath);
		
		groups=new LinkedList();
		
		List<Element> rootElements=new ArrayList<Element>();
		
		if(systemMenuRootElem!=null)rootElements.add(systemMenuRootElem);
		if(userMenuRootElem!=null)rootElements.add(userMenuRootElem);
		
		for(int i=0;i<rootElements.size();i++){
			Element elem=rootElements.get(i);
			NodeList groupNodes=elem.getElementsByTagName(MenuGroup.MENU_GROUP_TAG);	 
						
			Element groupElem=null;
			MenuGroup group=null;
			for(int j=0;j<groupNodes.getLength();j++){
			    groupElem=(Element)groupNodes.item(j);
			    group=new MenuGroup();
			    group.setConfiguration(groupElem,user);
			    if(isDemo && group.isDisableInDemo()){
			     continue;
			    }
			    
			    if(isAgentMode && group.isDisableInAgentMode()){
				     continue;
				}
			    boolean isLinked=(group.link!=null && group.link.length()>0 );
			    
			    // Groups that have items are kept, except group id 6 when there is no user; groups
			    // without items are kept only if they carry a link.
			    if(group.items.size()>0){
			    	if(user==null && group.id.equals("6")) continue;
			    	groups.add(group);
			    }else if(isLinked){
			    	if(user!=null){
			    		// The user is non-null in this branch, so the mask is 3, or 7 when
			    		// Configuration.isWar() returns false.
			    		long mask=1L;
			    		mask|=(user==null ? 0L : 2L);
			    		mask|=(Configuration.isWar() ? 0L : 4L);
						// A linked group shown to a user is added only if it passes every license,
						// build type, mode, visibility and permission test.
						if((group.componentVerify== null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(group.componentVerify)) && 
							 (group.componentId== null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(group.componentId)) &&
							 (group.buildType== null || SiteManagment.getInstance().isUsingBuildType(group.buildType)) &&
							 (!isDemo || !group.isDisableInDemo()) &&
							 (!isAgentMode || !group.isDisableInAgentMode()) &&
							  (group.isComponentVisible(mask)) && (user==null || user.isHavePermission(group.getActionId()))	){
							groups.add(group);
						}
			    	}else{
			    		groups.add(group);
			    	}
			    }
			   
			}
		}
	}
	
	
	public  List getMenuGroupList(UserSecurity user){
	   loadAll(user);
	   return groups;
	}
	
	
	
	public static ComponentMenu getInstance(){
		return new ComponentMenu();
	}
	
	public static ComponentMenu getInstance(String filePath){
		return new ComponentMenu(filePath);
	}
	
	public Element createRootElement(String filePath){
	    // A missing file, a parse failure or a file without a SlideMenu element yields null, and
	    // loadAll skips that file.
	    if(filePath==null || !new File(filePath).exists()) return null;
	    
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(filePath);
			Document doc = XMLUtil.parseXML(fi);
			if (doc == null)
				return null;

			NodeList list = doc.getElementsByTagName(SLIDE_TAG);
			return (Element) list.item(0);			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{if(fi!=null)fi.close();}catch(Exception e){}
		}
		return null;
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public void setFilePath(String filePath){
		// A null or empty path keeps the current path.
		if(filePath!=null && filePath.length()>0){
			this.filePath=filePath;
		}
	}
}
