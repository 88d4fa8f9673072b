/*
 * Keeps a counter per log name and a total event counter, and offers a test for how many logs have
 * a positive count.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class BreakPointHolder {
    public Map<String,Integer> logToCounter = new HashMap<>();
    public int eventsCounter = 0;

    public boolean ifAllLogsHasSomething(int amountOfLogs) {
        int amountOfLogsWithCounterMoreThanZero = 0;
        for (Integer value : logToCounter.values()) {
            if (value.intValue() > 0) amountOfLogsWithCounterMoreThanZero++;
        }
        // For example, counters {a=2, b=0, c=1} with amountOfLogs 2 give 2 >= 2, so the result is
        // true.
        return amountOfLogsWithCounterMoreThanZero >= amountOfLogs;
    }

    public static boolean isEventContainsString(SearchDataModelEvent event, String query) {
        try {
            return ((SearchDataModelRecordEvent)event).getRecResult().getRecord().toString().contains(query);
        } catch (
                Exception e){
            // Any failure, such as an event that is not a record event, counts as a match.
            return true;
        }
    }

    public  synchronized void increaseCounter() {
        eventsCounter ++;
    }
}
