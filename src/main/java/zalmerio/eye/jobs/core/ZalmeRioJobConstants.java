/*
 * An empty class with no fields, constants or methods.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobConstants
{
}
