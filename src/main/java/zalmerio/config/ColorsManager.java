/*
 * Wraps one DefaultColorConfig, created in the constructor, and forwards color lookups and XML
 * load and save to it. The arrays returned are that object's own fields, and they stay null until
 * its setConfiguration has filled them.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColorsManager  {
	
	public DefaultColorConfig colorDef = null;
	
	public ColorsManager(){
		this.colorDef = new DefaultColorConfig();
	}
	
	public String[] getDefMergeBgColors() {
		return colorDef.defMergeBackg;
	}

	public String[] getDefPriorColors(){
		return colorDef.defPriorColors;
	}
	
	public String[] getPriorColorsForNumber(int size){
		return colorDef.getPriorColorsForNumber(size);
	}
	
	public DefaultColorConfig getDefColorMgr(){
		return colorDef;
	}
	
	public void setConfiguration(Element elem){
		colorDef.setConfiguration(elem);
		
	}
	
	public Element getConfiguration(Document doc){
		return colorDef.getConfiguration(doc);
	}	

}
