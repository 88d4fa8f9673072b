/*
 * Turns data collection on or off for each listed monitor by switching the monitor and alert flags
 * of its writer configuration, then storing the verifier through VerifierManager.addVerifier.
 * Enabling creates a writer configuration with defaults when a verifier has none. Disabling saves
 * only when a flag was on, so monitors that are already off are left alone. Ids are handled in
 * order, and an unknown id throws after earlier monitors have already been saved.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class MonitorDataCollectionBEExecuter extends BEExecuter {

    private String[] monitorIds;
    /**
     * Defaults to enabling; set it to false to disable collection.
     */
    protected boolean enable = true;

    @Override
    protected Object executeProcess() throws Exception {

        // A null or empty id array is rejected before any verifier is touched.
        if (this.monitorIds == null || this.monitorIds.length == 0) {
            throw new MiddlewareIllegalArgumentException(
                    "Could not change monitor collecting data: monitor id is empty");
        }

        for (String monitorId : this.monitorIds) {
            Verifier verifier = VerifierManager.getInstance().getVerfierFromId(monitorId);
            if (verifier == null) {
                throw new MiddlewareIllegalArgumentException(
                        "Could not change monitor collecting data: monitor not found (id: " + monitorId + ")");
            }
            // Cleared only when disabling finds nothing to change, which skips the addVerifier
            // call.
            boolean doSave = true;
            if (isEnable()) {
                MonitorWriterConfiguration writer = verifier.getWriterConfiguration();
                if (writer == null) {
                    writer = new MonitorWriterConfiguration();
                    writer.initDefaults();
                    verifier.setWriterConfiguration(writer);
                }
                writer.setMonitorEnabled(true);
                writer.setAlertsEnabled(true);

            } else {
                MonitorWriterConfiguration writer = verifier.getWriterConfiguration();
                if (writer != null && (writer.isMonitorEnabled() || writer.isAlertsEnabled()) ) {
                    writer.setMonitorEnabled(false);
                    writer.setAlertsEnabled(false);
                } else {
                    doSave = false;
                }
            }
            if (doSave) {
                VerifierManager.getInstance().addVerifier(verifier);
            }
        }

        // True is returned once every id is processed; failures come out as exceptions, not as
        // false.
        return true;
    }

    public String[] getMonitorIds() {
        return this.monitorIds;
    }

    public void setMonitorIds(String[] monitorIds) {
        this.monitorIds = monitorIds;
    }

    /**
     * @return the enable
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * @param enable the enable to set
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
