/*
 * Carries a health view result and a health view model for a problem view as two independent,
 * settable fields; the result can also be supplied at construction, and clearModel drops only the
 * model.
 */
package zalmerio.eye.site.problem.results;

import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.problem.ProblemViewResult;

public class ProblemSystemHealthResult extends ProblemViewResult {
    protected HealthViewResult healthResult;
    protected HealthViewModel model;

    public ProblemSystemHealthResult() {
        super();
    }

    public ProblemSystemHealthResult(HealthViewResult healthResult) {
        // Assigns through the setter, so setHealthResult stays the one place that stores the
        // result.
        setHealthResult(healthResult);
    }

    public HealthViewResult getHealthResult() {
        return this.healthResult;
    }

    public void setHealthResult(HealthViewResult healthResult) {
        this.healthResult = healthResult;
    }

    public HealthViewModel getModel() {
        return this.model;
    }

    public void setModel(HealthViewModel model) {
        this.model = model;
    }
    
    public void clearModel() {
        this.model = null;
    }

}
