/*
 * Orders transaction events by ascending time. Null events sort after all others, and so do events
 * whose time is -1. Equal times compare as 0, and that includes two -1 times.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.Comparator;

public class SearchTransactionEventTimeComparator implements Comparator<SearchDataModelTransactionEvent> {

    @Override
    public int compare(SearchDataModelTransactionEvent arg0, SearchDataModelTransactionEvent arg1) {
        if (arg0 == arg1) {
            return 0;
        }

        if (arg0 == null) {
            return 1;
        }

        if (arg1 == null) {
            return -1;
        }

        long time1 = arg0.getTime();
        long time2 = arg1.getTime();

        if (time1 == time2) {
            return 0;
        }

        // Example: times 5 and -1 put 5 first, because a -1 on the left returns 1.
        if (time1 == -1) {
            return 1;
        }

        if (time2 == -1) {
            return -1;
        }

        return (time1 < time2) ? -1 : ((time1 == time2) ? 0 : 1);
    }
}
