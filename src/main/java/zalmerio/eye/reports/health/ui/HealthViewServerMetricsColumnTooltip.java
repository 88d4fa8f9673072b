/*
 * Carries the multi-host computation results that a server metrics column tooltip reads, through a
 * single property with no logic beyond its getter and setter.
 */
package zalmerio.eye.reports.health.ui;

import zalmerio.eye.computation.impl.MultiHostComputationResults;

/**
 * Class to hold server metrics column tooltip information
 */

public class HealthViewServerMetricsColumnTooltip {

    protected MultiHostComputationResults multiHostComputationResults;

    public MultiHostComputationResults getMultiHostComputationResults() {
        return multiHostComputationResults;
    }

    public void setMultiHostComputationResults(MultiHostComputationResults multiHostComputationResults) {
        this.multiHostComputationResults = multiHostComputationResults;
    }


}
