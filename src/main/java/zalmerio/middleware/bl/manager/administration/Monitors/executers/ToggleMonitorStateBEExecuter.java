/*
 * Suspends or resumes the scheduled operations of the given monitors, expanding each MultiVerifier
 * to its children. All ids are resolved first, so an unknown id throws before any schedule is
 * touched. Each collected verifier with a scheduled operation is then set active or suspended.
 * When merging is enabled, its id is also added to or removed from the merge set for its cron
 * schedule, and the verifier is finally passed back to VerifierManager.addVerifier.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class ToggleMonitorStateBEExecuter extends BEExecuter {

    private String[] monitorIds;
    private boolean schedulerShouldBeActive;

    @Override
    protected Object executeProcess() throws Exception {
        if (monitorIds == null || monitorIds.length == 0) {
            throw new MiddlewareIllegalArgumentException("Could not toggle monitor state: monitor id is empty");
        }
        // Ids named directly in the request; children found among them are skipped during
        // expansion and are collected through their own entry instead.
        Set<String> setVerifiersIdsReceived = new HashSet<String>(Arrays.asList(monitorIds));

        Set<Verifier> verifiersToUpdate = new HashSet<>();
        for (String monitorId : monitorIds) {
            VerifierManager verMngr = VerifierManager.getInstance();
            Verifier verifier = verMngr.getVerfierFromId(monitorId);
            if (verifier == null) {
                throw new MiddlewareIllegalArgumentException("Could not toggle monitor state: monitor not found (id: " + monitorId + ")");
            } else if (verifier instanceof MultiVerifier) {
                // Children not named in the request are added so that toggling a parent toggles
                // them too; for ids A (multi, children B and C) and C, only B is added here.
                List listChildren = verMngr.getChildsForVerifier(getUserContext(), monitorId, true);
                for (int i = 0; i < listChildren.size(); i++) {
                    Verifier child = (Verifier) listChildren.get(i);
                    if (!setVerifiersIdsReceived.contains(child.getId())) {
                        verifiersToUpdate.add(child);
                    }

                }
            }
            verifiersToUpdate.add(verifier);
        }

        VerifierManager verMngr = VerifierManager.getInstance();
        for (Verifier verifier : verifiersToUpdate) {
            XpoScheduledOperation schedOp = verifier.getSchedOp();
            // Verifiers without a scheduled operation are skipped entirely and never reach
            // addVerifier.
            if (schedOp == null)
                continue;
            if (VerifierManager.isMonitorMergeEnabled()) {
                // Monitors are grouped under an id derived from the cron expression, and this
                // verifier's id is added to or removed from that group's set.
                Map<String, Set<String>> mergeVerifierJobIdToListOfMonitors = verMngr.mergeVerifierJobIdToListOfMonitors;
                String cronExpression = verMngr.getCronExpression(schedOp);
                String keyToMap = verMngr.recalculateIdForScheduler(cronExpression);
                Set<String> verifiersSet = mergeVerifierJobIdToListOfMonitors.getOrDefault(keyToMap, new HashSet<>());
                if (schedulerShouldBeActive) {
                    schedOp.setActive();
                    verifiersSet.add(verifier.getId());
                } else {
                    // On suspend, the verifier's temp directory is removed before the operation is
                    // suspended, in both modes.
                    SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(verifier.getId());
                    schedOp.setSuspend();
                    verifiersSet.remove(verifier.getId());
                }
            } else {
                if (schedulerShouldBeActive) {
                    schedOp.setActive();
                } else {
                    SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(verifier.getId());
                    schedOp.setSuspend();
                }
            }
            // Passes the updated verifier back to the manager.
            verMngr.addVerifier(verifier);
        }

        // Returns true once every verifier is processed; failures surface only as exceptions.
        return true;
    }

    public String[] getMonitorIds() {
        return monitorIds;
    }

    public void setMonitorIds(String[] monitorIds) {
        this.monitorIds = monitorIds;
    }

    public boolean isSchedulerShouldBeActive() {
        return schedulerShouldBeActive;
    }

    public void setSchedulerShouldBeActive(boolean isActive) {
        this.schedulerShouldBeActive = isActive;
    }

}
