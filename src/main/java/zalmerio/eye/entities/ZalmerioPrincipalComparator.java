package zalmerio.eye.entities;

import java.util.Comparator;

public class ZalmerioPrincipalComparator implements Comparator {

    boolean ascend = true;

    public ZalmerioPrincipalComparator(boolean ascend) {
        this.ascend = ascend;
    }

    /**
     * Both arguments must be ZalmerioPrincipal, or the cast fails; the ordering is the
     * case-insensitive one from compareTo.
     */
    public int compare(Object o1, Object o2) {
        ZalmerioPrincipal principal1 = (ZalmerioPrincipal)o1;
        int result = principal1.compareTo(o2);
        return (ascend ? result : -result);
    }

}
