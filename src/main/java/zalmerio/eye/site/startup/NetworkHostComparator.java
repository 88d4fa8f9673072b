package zalmerio.eye.site.startup;

import java.util.Comparator;

/**
 * Orders the network hosts of the startup view by their index.
 */
public class NetworkHostComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        NetworkHost host1 = (NetworkHost)o1;
        NetworkHost host2 = (NetworkHost)o2;
        return Integer.compare(host1.getIndex(), host2.getIndex());
    }
}
