/*
 * Declares an empty public class with no fields or methods.
 */
package zalmerio.eye.media.telsh;

public class X509AuthenticationClient
{
}
