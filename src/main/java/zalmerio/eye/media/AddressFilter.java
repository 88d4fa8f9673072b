/*
 * Predicate over Account instances; implementations return true for accounts they accept.
 */
package zalmerio.eye.media;

public interface AddressFilter {
    public boolean isAccepted(Account acc);
}
