/*
 * Loads two color lists from a Colors element and writes them back in the same shape. Priority
 * colors are placed by their order attribute, and merge background colors are kept in document
 * order. getPriorColorsForNumber samples the priority list into a shorter palette that keeps its
 * first and last color.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultColorConfig implements XmlCofingFile  {
	
	
	public static final String DEF_COLORS_TAG = "Colors";
	
	public static final String PRIOR_DEF_COLO_TAG = "PriorColor";
	
	public static final String PRIOR_ORDER_ATT = "order";
	
	public static final String MERGE_DEF_COLOR_TAG = "MeregColor";
	
	public static final String COLOR_ATT = "color";
	
	String[] defPriorColors = null;
	
	String[] defMergeBackg = null;
	
	public DefaultColorConfig (){
		
	}
	
	public String[] getDefMergeBgColors() {
		return defMergeBackg;
	}

	public String[] getDefPriorColors(){
		return defPriorColors;
	}
	
	public String[] getPriorColorsForNumber(int size){
		if (size <= 0){
			return new String[0];
		}
		
		String[] colors = new String[size];
		// defPriorColors must already be loaded and non-empty. Example: with 10 colors and size 4,
		// gap is 2, giving [c0, c2, c4, c9]. With size 1 the last color overwrites the first. If
		// size is larger than the list, gap is 0 and every middle slot repeats c0.
		colors[0] = defPriorColors[0];
		colors[size-1] = defPriorColors[defPriorColors.length-1];
		
		int gap = defPriorColors.length / size;
		
		int t = 1; 
		int i = gap;
		
		while( t < colors.length-1) {		
			colors[t] = defPriorColors[i];
			t++;
			i += gap;
		}
		return (colors);
	}
	
	@Override
	public void setConfiguration(Element elem){
		try {
			Element ce =(Element) elem.getElementsByTagName(DEF_COLORS_TAG).item(0);
			// Without a Colors element, both arrays keep their previous values.
			if (ce == null) return;
			NodeList list = ce.getElementsByTagName(PRIOR_DEF_COLO_TAG);
			
			defPriorColors = new String[list.getLength()];
			Element e = null;
			if (list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					e = (Element)list.item(i);
					// Order values must run from 0 to count-1. A missing, non-numeric or
					// out-of-range order throws, which is caught below. That leaves some priority
					// slots null and the merge colors unchanged.
					int index = Integer.parseInt(e.getAttribute(PRIOR_ORDER_ATT));
					defPriorColors[index] = e.getAttribute(COLOR_ATT);
				}
			}
			
			list = ce.getElementsByTagName(MERGE_DEF_COLOR_TAG);
			
			defMergeBackg = new String[list.getLength()];
			
			if (list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					defMergeBackg[i] = ((Element)list.item(i)).getAttribute(COLOR_ATT);
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public Element getConfiguration(Document doc){
		
		Element colorelem = doc.createElement(DEF_COLORS_TAG);
		if (defPriorColors != null){
			Element pcolor = null;
			for (int i = 0; i < defPriorColors.length;i++){
				pcolor = doc.createElement(PRIOR_DEF_COLO_TAG);
				// The written order is the array index, so reloading the element rebuilds the same
				// positions.
				pcolor.setAttribute(PRIOR_ORDER_ATT, String.valueOf(i));
				pcolor.setAttribute(COLOR_ATT,defPriorColors[i]);
				colorelem.appendChild(pcolor);
			}
		}
		if (defMergeBackg != null){
			Element mcolor = null;
			for (int i = 0;i < defMergeBackg.length; ++i){
				mcolor = doc.createElement(MERGE_DEF_COLOR_TAG);
				mcolor.setAttribute(COLOR_ATT, defMergeBackg[i]);
				colorelem.appendChild(mcolor);
			}
		}
		
		return colorelem;
	}	


}
