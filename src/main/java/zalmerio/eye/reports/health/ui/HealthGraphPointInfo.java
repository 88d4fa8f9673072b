/*
 * An empty class with no fields or methods of its own.
 */
package zalmerio.eye.reports.health.ui;

public class HealthGraphPointInfo {
}
