/*
 * Keeps a count for each log name in a map, plus a thread-safe event counter, and offers a static
 * check for whether a record event's text contains a query.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class BreakPointHolder {
    public Map<String, Integer> logToCounter = new HashMap<>();
    public AtomicInteger eventsCounter = new AtomicInteger(0);

    /**
     * Counts the map entries with a positive value; for example {a=2, b=0, c=1} with amountOfLogs
     * 2 gives 2 >= 2, which is true; with amountOfLogs 0 or less it is always true.
     */
    public boolean ifAllLogsHasSomething(int amountOfLogs) {
        int amountOfLogsWithCounterMoreThanZero = 0;
        for (Integer value : logToCounter.values()) {
            if (value > 0) {
                amountOfLogsWithCounterMoreThanZero++;
            }
        }
        return amountOfLogsWithCounterMoreThanZero >= amountOfLogs;
    }

    public static boolean isEventContainsString(SearchDataModelEvent event, String query) {
        try {
            return ((SearchDataModelRecordEvent) event).getRecResult().getRecord().toString().contains(query);
        } catch (Exception e) {
            return true;
        }
    }

    public void increaseCounter() {
        eventsCounter.getAndIncrement();
    }

}
