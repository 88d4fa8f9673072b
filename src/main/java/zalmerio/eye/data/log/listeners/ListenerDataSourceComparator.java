package zalmerio.eye.data.log.listeners;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This is the Listener data source comparator.
 *
 */
public class ListenerDataSourceComparator implements Comparator, Serializable {

    private static final long serialVersionUID = 3469280959021363302L;

    /**
     * @param o1 the Object 1
     * @param o2 the Object 2
     *
     * @return always 0
     */
    public int compare(Object o1, Object o2) {
        // Every pair compares equal, so sorting with this comparator keeps the given order.
        return 0;
    }
}
