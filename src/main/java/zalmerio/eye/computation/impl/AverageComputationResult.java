/*
 * Keeps a running average together with the number of samples behind it. Two such results merge
 * into a count-weighted average, and both values are stored as the XML attributes "avg" and
 * "count".
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

public class AverageComputationResult extends ComputationResult {
    private static final long serialVersionUID = 1276783762801015560L;
    public static final String AVG_ATT = "avg";
    public static final String COUNT_ATT = "count";
    protected double avg = 0.0;
    protected long count = 0;

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public void resetData(){
        super.resetData();
        this.avg = 0.0;
        this.count = 0;
    }
    @Override
    protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
        // Both arguments must be AverageComputationResult, or the casts throw ClassCastException.
        // The first argument is updated in place.
        AverageComputationResult avgResult = (AverageComputationResult)result;
        AverageComputationResult avgMergeResult = (AverageComputationResult)mergeResult;
        double avg = avgResult.getAvg();
        double mergeAvg = avgMergeResult.getAvg();
        long count = avgResult.getCount();
        long mergeCount = avgMergeResult.getCount();
        long newCount = count + mergeCount;
        // With no samples on either side the result is left unchanged, which avoids dividing by
        // zero.
        if(newCount == 0) return;
        // For example, avg 2.0 over 3 samples merged with avg 4.0 over 1 sample gives (6.0+4.0)/4
        // = 2.5 with count 4.
        double newAvg = (avg*count + mergeAvg*mergeCount)/newCount;
        avgResult.setAvg(newAvg);
        avgResult.setCount(newCount);
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(AVG_ATT, String.valueOf(this.getAvg()));
        elem.setAttribute(COUNT_ATT, String.valueOf(this.getCount()));
        return elem;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // Reads back the two attributes written by getConfiguration, passing 0 as the default for
        // each.
        this.setAvg(XMLUtil.getAttribute(elem, AVG_ATT, 0));
        this.setCount(XMLUtil.getAttribute(elem, COUNT_ATT, 0));
    }
}
