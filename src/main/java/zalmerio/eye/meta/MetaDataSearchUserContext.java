/*
 * Declares an empty class with no fields or methods.
 */
package zalmerio.eye.meta;

public class MetaDataSearchUserContext {
}
