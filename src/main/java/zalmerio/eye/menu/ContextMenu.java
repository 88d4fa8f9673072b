/*
 * Reads popup menu definitions from an XML file under the context directory and renders them as
 * jsDOMenu JavaScript. Callers set the file with setFilePath or setFileName, then call loadPopups
 * to fill popupMenues. getPopupsScript then walks each popup, and getPopUpForItems recurses into
 * groups to build submenus. savePopups writes popupMenues back to the same path.
 */
package zalmerio.eye.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

public class ContextMenu {
	protected Logger log = Logger.getLogger(getClass());
	
	public static String  CONTEXT_DIR_PATH=Configuration.ZALMERIO_ROOT_PATH+"conf/menus/context/";
	protected PopupMenues popupMenues=null;
	protected String filePath;
		
	public ContextMenu(){
		
	}


	public ContextMenu(String file){
		
	}

	
	/**
	 * popupMenues is replaced by an empty set before any checks, so a null path, a missing file or
	 * a parse failure leaves no popups rather than the previous ones.
	 */
	protected void loadPopups(UserEnvironment env){
		UserContext context=env==null ? null :env.getUserContext();
		UserSecurity user=context==null ? null :context.getUser();
		popupMenues=new PopupMenues();
		if(filePath==null) return;
			File f=new File(filePath);
			if(!f.exists()) return;
			try {
			Document doc = XMLUtil.parseXML(filePath);		
				if (doc == null)return;
				Element e=XMLUtil.getElementByTagName(doc.getDocumentElement(), PopupMenues.POPUP_MENUES_TAG);
				
				if(e!=null){
					popupMenues.setConfiguration(e,user);
				}
			} catch (Exception e1) {
			log.error("Failed to load popups", e1);
			}	
	}
	
	public void savePopups(){
		if(popupMenues==null) return;
		// Wraps the popups in a ContextMenu root, which is the document element that loadPopups
		// searches under.
		final String ROOT_TAG="ContextMenu";
		try {
			Document doc=XMLUtil.buildXml();
			Element e=popupMenues.getConfiguration(doc);
			Element elem=doc.createElement(ROOT_TAG);
			if(e!=null){
			    elem.appendChild(e);
			}
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(filePath));
		} catch (Exception e1) {
			log.error("Failed to save popups", e1);
		}
	}
	
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		
	}
	public void setFileName(String name){
		if(name==null) return;
				
		// For example, the name grid maps to CONTEXT_DIR_PATH followed by grid.xml.
		setFilePath(CONTEXT_DIR_PATH+name+".xml");
		
	}
	
	

	public String getPopupsScript(){
		StringBuffer buffer=new StringBuffer();
		PopupMenu[] popups= popupMenues==null ? new PopupMenu[0] : popupMenues.getPopups();
		 int defMenuWidth= popupMenues==null ? -1 :popupMenues.getDefaultMenuWidth();
		 // A missing or non-positive default width becomes 150, and each popup's own width
		 // overrides it when positive.
		 defMenuWidth=defMenuWidth<=0 ? 150 : defMenuWidth;
		for(int i=0;i<popups.length;i++){
			List items= popups[i].getItems();
			// A popup without items produces no script.
			if(items.size()==0) continue;
			int menuWidth=popups[i].getMenuWidth();
			menuWidth=menuWidth<=0 ? defMenuWidth : menuWidth;
			buffer.append(getPopUpForItems((MenuItem[]) items.toArray(new MenuItem[items.size()]), popups[i].getPopupId(), menuWidth));
		}
		return buffer.toString();
	}
	
    /**
     * Emits a variable named by id that holds a new jsDOMenu with one menuItem per entry, then
     * recurses for each MenuGroup entry that has items.
     */
    protected String getPopUpForItems(MenuItem[] items, String id,int menuWidth){
		
        List groupsList=new ArrayList();
        
		StringBuffer buffer=new StringBuffer();

		buffer.append(id).append(" = new jsDOMenu(").append(String.valueOf(menuWidth)).append(",\"\",\"absolute\");\n");
		buffer.append("with(").append(id).append("){\n");

		for(int j=0;j<items.length;j++){
		    MenuItem item=items[j];
		    buffer.append("addMenuItem(new menuItem(\"")
		    .append(item.name).append("\", \"")
		    .append(item.id).append("\", \"")
		    .append(getLink(item))
		    .append("\"));\n");
		    if(item instanceof MenuGroup){
				groupsList.add(item);
			}
		}
		
		buffer.append("}\n");
		
		for (int j = 0; j < groupsList.size(); j++) {
			MenuGroup group = (MenuGroup) groupsList.get(j);
			MenuItem[] groupItems = group.getAllItems();

			if (groupItems.length == 0)	continue;
			
			// Submenu ids nest with underscores, so group 5 inside popup1 becomes popup1_5.
			String groupId=id+"_"+group.id;
			// The submenu's script is appended before the setSubMenu call so that its variable is
			// defined when it is referenced.
			buffer.append(getPopUpForItems(groupItems,groupId,menuWidth));
			buffer.append(id).append(".items.").append(group.id).append(".setSubMenu(").append(groupId).append(");");
		}

		buffer.append("\n");
		return buffer.toString();
    }
    
    protected String getLink(MenuItem item){
    	String result="";
    	String link=item.link;
    	// Links that start with javascript pass through unchanged; any other link becomes a
    	// searchText call with the link and target, where a null target becomes an empty string.
    	if(link.startsWith("javascript")){
    		result=link;
    	}else{
    		result="javascript:searchText('"+link+"','"+(item.target==null ? "" : item.target)+"')";
    	}
    	return result;
    }


	public PopupMenues getPopupMenues() {
		return popupMenues;
	}


	public void setPopupMenues(PopupMenues popupMenues) {
		this.popupMenues = popupMenues;
	}


}
