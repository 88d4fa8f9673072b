/*
 * Holds the display data for one menu entry: link, open and closed images, slide menu id, popup
 * key and tooltip. It maps this data to and from a MemberMenuData XML element. setConfiguration
 * and getConfiguration use the same attribute names, so a saved element can be read back. type and
 * extData live only in memory and travel through clone, not through XML.
 */
package zalmerio.eye.menu;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class MenuData implements XmlCofingFile, Serializable,Cloneable {
	
	 private static final long serialVersionUID = 3602255671184699210L;
	 public final static String MENU_DATA_TAG="MemberMenuData";
	 
	 public final static String LINK_ATT="link";
	 public final static String IMG_OPEN_ATT="imgOpen";
	 public final static String IMG_CLOSE_ATT="imgClose";
	 public final static String SMENU_ID_ATT="smenuId";	  
	 public final static String  POPUP_KEY_ATT ="popupKey";	
	 public final static String  TOOLTIP_ATT ="tooltip";	 
	 
	  /**
	   * Every field starts as an empty string, so the getters return empty text rather than null
	   * for values that were never set.
	   */
	  protected String link="";
	  protected String imgopen="";
	  protected String imgcls="";
	  protected String smid="";
	  protected String popupKey="";
	  
	  protected String type="";
	  protected String extData="";
	  protected String tooltip="";	  
	  
	  public String getLink(){
	    return link;
	  }
	  
	  public String getImageOpen(){
	    return imgopen;
	  }
	  
	  public String getImageClose(){
	    return imgcls;
	  }
	public String getSlideMenuId() {
		return smid;
	}
	 
	  
	public void setLink(String _link) {
		link=_link;		
	}
	
	public void setImageOpen(String _imgopen) {
		imgopen=_imgopen;
		
	}
	
	public void setImageClose(String _imgclose) {
		imgcls=_imgclose;
		
	}
	
	public void setSlideMenuId(String _smid) {
		smid=_smid;
		
	}


	
	public void setPopupKey(String popupKey) {
		this.popupKey = popupKey;
	}
	
	
	public String getPopupKey(){
		return popupKey;
	}



	public void setConfiguration(Element elem){
		// DOM getAttribute returns an empty string for a missing attribute, so each absent
		// attribute becomes an empty value after trimming.
		link=elem.getAttribute(LINK_ATT).trim();
		imgopen=elem.getAttribute(IMG_OPEN_ATT).trim();
		imgcls=elem.getAttribute(IMG_CLOSE_ATT).trim();
		smid=elem.getAttribute(SMENU_ID_ATT).trim();
		popupKey=XMLUtil.getAttribute(elem, POPUP_KEY_ATT,"").trim();
		tooltip=elem.getAttribute(TOOLTIP_ATT).trim();
	}
	
	public Element getConfiguration(Document doc){
		Element elem=doc.createElement(MENU_DATA_TAG);
		elem.setAttribute(LINK_ATT,getLink());
		elem.setAttribute(IMG_OPEN_ATT,getImageOpen());
		elem.setAttribute(IMG_CLOSE_ATT,getImageClose());
		elem.setAttribute(SMENU_ID_ATT,getSlideMenuId());
		elem.setAttribute(POPUP_KEY_ATT,popupKey);	
		elem.setAttribute(TOOLTIP_ATT,getTooltip());
		return elem;
	}
	
	
	
	 
	 
	 public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}

	
	 /**
	  * Makes a shallow copy through Object.clone, so the copy shares the same string values. If
	  * cloning throws, the method returns null.
	  */
	 public Object clone(){
		 MenuData md=null;
		 try{
			 md=(MenuData)super.clone();
		 }catch(Exception e){}
		 return md;
		 
	 }

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

}
