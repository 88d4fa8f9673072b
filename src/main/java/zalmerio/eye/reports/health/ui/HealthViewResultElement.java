/*
 * Holds one computation result for the health view, together with a list of per-host results, a
 * display color and a visibility flag. The id, name and type are read through from the wrapped
 * ComputationResults, so those getters need it set first. clone gives a copy whose
 * ComputationResults is replaced by that object's own clone, while the host list, color and flag
 * are copied as plain field values.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;

public class HealthViewResultElement implements Cloneable {

    protected ComputationResults computationResults;
    /**
     * Starts empty rather than null, so addMultiHostComputationResults works without a prior
     * setter call; a clone shares this same list with its source.
     */
    protected List multiHostComputationResultsList = new ArrayList();
    protected Color color;

    protected boolean visible ;

    public String getId() {
        return computationResults.getId();
    }

    public String getName() {
        return computationResults.getName();
    }

    public String getType() {
        return computationResults.getType();
    }

    public ComputationResults getComputationResults() {
        return computationResults;
    }

    public void setComputationResults(ComputationResults computationResults) {
        this.computationResults = computationResults;
    }

    public List getMultiHostComputationResultsList() {
        return multiHostComputationResultsList;
    }

    public void setMultiHostComputationResultsList(List multiHostComputationResultsList) {
        this.multiHostComputationResultsList = multiHostComputationResultsList;
    }

    public void addMultiHostComputationResults(MultiHostComputationResults multiHostComputationResults) {
        this.multiHostComputationResultsList.add(multiHostComputationResults);
    }


    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object clone() {
        HealthViewResultElement resultElement = null;
        try {
            resultElement = (HealthViewResultElement) super.clone();
            // Skipped when unset, so cloning an element with no results keeps null in the copy.
            if (computationResults != null) {
                resultElement.setComputationResults((ComputationResults) this.computationResults.clone());
            }
        } catch (CloneNotSupportedException e) {
        }
        return resultElement ;
    }


}
