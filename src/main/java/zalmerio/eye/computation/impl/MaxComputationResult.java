/*
 * Tracks a running maximum next to the base result data. Merging two results keeps the larger
 * value. The value is written to and read from a "max" XML attribute beside the base
 * configuration.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

public class MaxComputationResult extends ComputationResult {


	private static final long serialVersionUID = -1345385338992502193L;
/**
 * Reset to 0.0 by resetData, so it is the floor that merged values must exceed.
 */
protected double max = 0.0;
  public static final String MAX_ATT = "max";

  public double getMax() {
    return max;
  }

  public void setMax(double max) {
    this.max = max;
  }

  public void resetData() {
    super.resetData();
    max = 0.0;
  }

  protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
    MaxComputationResult sumResult = (MaxComputationResult) result;
    MaxComputationResult sumMergeResult = (MaxComputationResult) mergeResult;
    // Only a strictly larger value replaces the target's. Merging -3.0 into a target still at 0.0
    // keeps 0.0, because -3.0 > 0.0 is false.
    if (sumMergeResult.getMax() > sumResult.getMax())
      sumResult.setMax(sumMergeResult.getMax());
  }

  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(MAX_ATT, String.valueOf(getMax()));
    return elem;
  }

  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    setMax(XMLUtil.getAttribute(elem, MAX_ATT, 0));
  }

}
