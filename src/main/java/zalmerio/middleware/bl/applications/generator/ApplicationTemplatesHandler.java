/*
 * Declares an empty public class with no fields or methods.
 */
package zalmerio.middleware.bl.applications.generator;

public class ApplicationTemplatesHandler
{
}
