/*
 * Declares an empty public class with no fields or methods of its own.
 */
package zalmerio.eye.site;

public class SessionWrapper 
{
}
