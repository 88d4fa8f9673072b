/*
 * Holds one string constant shared by the cluster messaging code.
 */
package zalmerio.eye.util.cluster.com;

public class ClusterMessagingConstants
{
	public static final String CLUSTER_HEAVY_PRIORITY = "clusterHeavyPriority";
}
