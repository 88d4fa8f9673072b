package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders events by time, earliest first. Nulls and a time of -1 (unknown) sort after all other
 * values.
 */
public class SearchDataModelEventTimeComparator implements Comparator<SearchDataModelEvent>, Serializable {

    private static final long serialVersionUID = -2086410379425830711L;

    @Override
    public int compare(SearchDataModelEvent arg0, SearchDataModelEvent arg1) {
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
        if (time1 == -1) {
            return 1;
        }
        if (time2 == -1) {
            return -1;
        }
        return time1 < time2 ? -1 : 1;
    }
}
