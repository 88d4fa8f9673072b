/*
 * Extends the base Configurator with a numeric weight. The weight is written to and read from the
 * weight attribute of a ComputationDef XML element, alongside whatever the base class stores.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ComputationDefUnit extends Configurator implements Serializable{

	static final long serialVersionUID = -8211751693108394920L;
	
	public static final String COMPUTATION_TAG = "ComputationDef";
	
	public static final String WEIGHT_ATT = "weight";
	
	/**
	 * -1.0 is the initial weight and also the default passed when the attribute is read back in
	 * setConfiguration.
	 */
	protected double weight = -1.0;
	
	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
	
	@Override
	public String getTagName() {
		
		return COMPUTATION_TAG;
	}

	@Override
	public Element getConfiguration(Document doc) {
		
		Element elem = super.getConfiguration(doc);
		
		// The weight is stored as String.valueOf text, so 2.5 becomes "2.5", ready to be parsed
		// back into a double on load.
		elem.setAttribute(WEIGHT_ATT, String.valueOf(getWeight()));
		
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		
		super.setConfiguration(elem);
		
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT, -1.0));
	}	
}
