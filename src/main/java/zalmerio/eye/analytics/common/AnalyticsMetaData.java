/*
 * Declares an empty class with no fields or behavior.
 */
package zalmerio.eye.analytics.common;

public class AnalyticsMetaData
{
}
