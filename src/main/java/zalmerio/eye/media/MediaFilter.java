/*
 * Predicate over Media instances; TemplateBook.getAccountsByFilter keeps those for which it
 * returns true.
 */
package zalmerio.eye.media;

public interface MediaFilter {
    public boolean isAccepted(Media med);
}
