/*
 * Tracks a running minimum next to the base result data. Merging two results keeps the smaller
 * value. The value is written to and read from a "min" XML attribute beside the base
 * configuration.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

public class MinComputationResult extends ComputationResult {


	private static final long serialVersionUID = 3886144714321878431L;
/**
 * Reset to 0.0 by resetData, so merged values must fall below it to take effect.
 */
protected double min = 0.0;
  public static final String MIN_ATT = "min";

  public double getMin() {
    return min;
  }

  public void setMin(double min) {
    this.min = min;
  }

  public void resetData() {
    super.resetData();
    min = 0.0;
  }

  protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
    MinComputationResult sumResult = (MinComputationResult) result;
    MinComputationResult sumMergeResult = (MinComputationResult) mergeResult;
    // Only a strictly smaller value replaces the target's. Merging 5.0 into a target still at 0.0
    // keeps 0.0, because 5.0 < 0.0 is false.
    if (sumMergeResult.getMin() <sumResult.getMin())
      sumResult.setMin(sumMergeResult.getMin());
  }

  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(MIN_ATT, String.valueOf(getMin()));
    return elem;
  }

  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    setMin(XMLUtil.getAttribute(elem, MIN_ATT, 0));
  }

}
