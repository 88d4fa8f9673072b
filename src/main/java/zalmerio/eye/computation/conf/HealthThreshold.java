/*
 * Describes one named health level, made of a description, an integer threshold and two image
 * paths, and maps it to and from a HealthThreshold XML element. setConfiguration fills every field
 * from attributes, giving missing strings the value "" and a missing threshold the value 0.
 * getConfiguration writes the fields back and skips the description and image attributes when they
 * are null.
 */
package zalmerio.eye.computation.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HealthThreshold 
{
	public static final String HEALTH_THRESHOLD_TAG = "HealthThreshold";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String THRESHOLD_ATT = "threshold";
	public static final String IMAGE_ATT = "image";
	public static final String BAR_IMAGE_ATT = "barImage";
	
	protected String name;
	protected String desc;
	protected int threshold;
	protected String imagePath;
	protected String barImagePath;
	
	public void setConfiguration(Element elem)
	{
		// A null element leaves every field unchanged.
		if(elem == null)
			return;
		
		name = XMLUtil.getAttribute(elem, NAME_ATT,"");
		desc = XMLUtil.getAttribute(elem, DESC_ATT,"");
		// This uses the int overload of getAttribute, so an absent threshold attribute yields 0.
		threshold = XMLUtil.getAttribute(elem, THRESHOLD_ATT,0);
		imagePath = XMLUtil.getAttribute(elem, IMAGE_ATT,"");
		barImagePath = XMLUtil.getAttribute(elem, BAR_IMAGE_ATT, "");
	}
	
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(HEALTH_THRESHOLD_TAG);
		
		// The name and threshold are written on every call, while the description and image
		// attributes are optional. The threshold is written as decimal text, so 75 becomes "75".
		e.setAttribute(NAME_ATT, name);
		// These null checks only matter for objects filled through the setters, because
		// setConfiguration never stores null in these fields.
		if(desc != null)
		e.setAttribute(DESC_ATT, desc);
		e.setAttribute(THRESHOLD_ATT, String.valueOf(threshold));
		if(imagePath != null)
			e.setAttribute(IMAGE_ATT, imagePath);
		if(barImagePath != null)
			e.setAttribute(BAR_IMAGE_ATT, barImagePath);
		
		return e;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getBarImagePath() {
		return barImagePath;
	}

	public void setBarImagePath(String barImagePath) {
		this.barImagePath = barImagePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
}
