/*
 * Base for functions that map a weight to a factored weight; subclasses implement
 * getFactoredWeight, while by default the configuration reads nothing and writes an empty
 * WeightFactorFunction element.
 */
package zalmerio.eye.site.statistics.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * WeightFactorFunction computes a factored value for a given weight
 */

public abstract class WeightFactorFunction {

	public static final String WEIGHT_FACTOR_FUNCTION_TAG = "WeightFactorFunction";

	public abstract double getFactoredWeight(double weight);

	public void setConfiguration(Element elem) {

	}

	public Element getConfiguration(Document doc) {
		return doc.createElement(WEIGHT_FACTOR_FUNCTION_TAG);
	}
}
