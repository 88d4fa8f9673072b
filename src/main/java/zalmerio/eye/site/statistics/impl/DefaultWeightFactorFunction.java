/*
 * Identity weight function: getFactoredWeight returns the weight unchanged, and the configuration
 * round trip defers to the base class, only tagging the written element with this class's key.
 */
package zalmerio.eye.site.statistics.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;

public class DefaultWeightFactorFunction extends WeightFactorFunction
{
	public double getFactoredWeight(double weight)
	{
		return weight;
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.site.statistics.impl.DefaultWeightFactorFunction");
		return elem;
	}
}
