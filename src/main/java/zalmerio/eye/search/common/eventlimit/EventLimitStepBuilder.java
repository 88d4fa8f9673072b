/*
 * Lombok-built parameters for choosing the time step of an event-limited search. generateMinStep
 * starts from currentStep, falls back to the request's step, and may replace it with a computed
 * step. The computed step comes from a RAM-based result budget divided by the log count and capped
 * per log, then spread over the time range and floored at a minimum step. The step is replaced
 * only when the computed step is smaller, and each replacement is written as an audit event.
 */
package zalmerio.eye.search.common.eventlimit;

import lombok.Builder;
import lombok.Data;
import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

@Builder
@Data
public class EventLimitStepBuilder {
    protected SearchDataRequest request;
    long startTime;
    long endTime;
    protected long currentStep;
    protected long logsCount = 0;

    /**
     * Each early exit returns currentStep unchanged. This happens when logsCount, startTime or
     * endTime is 0 or less, the request is null or has no event limit applied, the limitation
     * property is off (default on), or step calculation is off (default off).
     */
    public long generateMinStep ( ) {

        long result = currentStep;

        if (logsCount <= 0) {
            return  result;
        }

        if (startTime <= 0) {
            return  result;
        }

        if (endTime <= 0) {
            return  result;
        }


        boolean skipCalculation = request == null || !request.isEventLimitApplied();

        if (skipCalculation) {
            return  result;
        }

        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.enabled", true)) {
            return result;
        }


        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.enabled", false)) {
            return result;
        }

        // If currentStep is 0 or less, the request's step is used; if that is also 0 or less, it
        // is returned as is.
        if (result <= 0) {
            result = request.getStep();
        }

        if (result <= 0) {
            return result;
        }



        long maxResultsPerGB = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsLong("complexQuery.searchLimitation.calculateStep.maxResultsPerGBRam", 10000);


        // The property, on by default, chooses the free-RAM budget over the maximum-RAM budget;
        // both are derived from maxResultsPerGB.
        long calculatePerFreeRam = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.calculatePerFreeRam", true) ? ZalmerioUtil.calculateValuePerFreeGBRam(maxResultsPerGB) : ZalmerioUtil.calculateValuePerMaxGBRam(maxResultsPerGB);

        if (calculatePerFreeRam > 1) {
            long diff = endTime - startTime;
            // Integer division: a budget of 40000 over 8 logs gives 5000 per log. Over 50000 logs
            // it gives 0, and the step is left unchanged.
            int maxResultsPerLog = (int)(calculatePerFreeRam / logsCount);


            if (maxResultsPerLog > 1) {

                int limitedResultsPerLog = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsInt("complexQuery.searchLimitation.calculateStep.maxResultsPerLog", 10000);

                if (maxResultsPerLog > limitedResultsPerLog) {
                    maxResultsPerLog = limitedResultsPerLog;
                }

                long minStep = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsLong("complexQuery.searchLimitation.calculateStep.minStep", 300000);

                // A step already at or below minStep could never be lowered, because the computed
                // step is floored at minStep, so the calculation runs only when the current step
                // is larger.
                if (minStep < result) {
                    long timeSteps = result;

                    if (Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.calculatePredefinedSteps", true)  ) {
                        timeSteps = DateUtil.getSteps(startTime, endTime, minStep, result, maxResultsPerLog);

                    } else {
                        // Example: a diff of 3600000000 over 5000 results per log gives 720000;
                        // subtracting 720000 % 300000 rounds it down to 600000, a multiple of
                        // minStep.
                        timeSteps = diff / maxResultsPerLog;

                        timeSteps = timeSteps - timeSteps % minStep;
                    }

                    if (timeSteps < minStep) {
                        timeSteps = minStep;
                    }

                    // The step is only ever lowered; a computed step that is equal or larger
                    // leaves the result as it was.
                    if (timeSteps < result) {


                        AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,
                                request.getUserContext(),
                                "VIEW",
                                "Search",
                                "SEARCH_ENGINE",
                                "Limit event change index step from " +
                                        result + " to " + timeSteps +
                                        " , query = " + request.getQuery() +
                                        " , maxResultsPerLog = " + maxResultsPerLog +
                                        " , maxResults = " + calculatePerFreeRam +
                                        " , maxResultsPerGB = " + maxResultsPerGB +
                                        " , logs count " + logsCount +
                                        " , time diff " + DateUtil.formatTime(diff),
                                null));

                        result = timeSteps;
                    }
                }

            }
        }



        return result;
    }
}
