/*
 * Queues one saved-search multi job of generation type "scheduled" on the jobs manager, but only
 * when the task is enabled and licensed, the apps are valid, the widgets cache is in use and no
 * run is in progress. The savedSearch.task.enabled property must also be true, and enough time
 * must have passed since the last pass. The in-progress flag and last-run time are static, so
 * every instance shares them.
 */
package zalmerio.eye.search.savedsearch.core.tasks;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioSavedSearchMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;

public class SavedSearchGenerationTask extends XpoTask {

    static Logger log = Logger.getLogger(SavedSearchGenerationTask.class);
    /**
     * Set only while executeJobs is inside its try block; the finally block clears it on every
     * exit, including early returns and errors.
     */
    static boolean isRunning = false;
    static long lastRun = -1;

    @Override
    public void execute() {

        boolean appsValid = SiteManagment.getInstance().getZalmerioManagment().isAppsValid();

        if (isDisabled() || !shouldBeExecutedByLicense() || !appsValid) {
            return;
        }

        executeJobs();
    }

    protected void executeJobs() {
        if (WidgetsDataCache.USE_CACHE == false || isRunning) {
            return;
        }

        try {

            final boolean USE_SAVED_SEARCH_TASK = Configuration
                    .getInstance()
                    .getPropertiesManager()
                    .getPropertyAsBoolean("savedSearch.task.enabled", true);

            if (USE_SAVED_SEARCH_TASK) {
                isRunning = true;
                // lastRun stays -1 until a pass finishes, so the first run is never throttled.
                if (lastRun > 0) {
                    // A missing or non-positive value turns throttling off. With 60000 and a last
                    // run 20000 ms ago, 20000 < 60000, so the run is skipped.
                    long diff = Configuration
                            .getInstance()
                            .getPropertiesManager()
                            .getPropertyAsLong("savedSearch.task.minTimeFromLastRun", -1L);

                    // skip this run if the previous one was too recent
                    if (diff > 0 && (System.currentTimeMillis() - lastRun) < diff) {
                        // The finally block still clears isRunning here, and lastRun keeps its old
                        // value.
                        return;
                    }
                }

                ZalmeRioSavedSearchMultiJobBuilder savedSearchMultiJobBuilder = new ZalmeRioSavedSearchMultiJobBuilder();
                savedSearchMultiJobBuilder.setDataGenerationType("scheduled");
                ZalmeRioQueueJob saveSearchJob = savedSearchMultiJobBuilder.createZalmeRioQueueJob();
                if (saveSearchJob != null) {
                    ZalmeRioJobsManager.getInstance().addJob(saveSearchJob);
                }

            }

            // Recorded even when the property disabled the task or the builder returned no job.
            lastRun = System.currentTimeMillis();

        } catch (Throwable e) {
            log.error("Failed to add widgets cache data generation jobs for group type scheduled", e);
        } finally {
            isRunning = false;
        }
    }

}
