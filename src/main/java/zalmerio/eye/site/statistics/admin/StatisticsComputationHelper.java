/*
 * An empty class that declares no fields or methods.
 */
package zalmerio.eye.site.statistics.admin;

public class StatisticsComputationHelper {
}
