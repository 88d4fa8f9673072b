/*
 * Coarse account categories; the third constant is lowercase, so its name() returns "other".
 */
package zalmerio.eye.media;

public enum AccountType {
    Listener, Plugin, other
}
