/*
 * Empty request type with no fields or methods.
 */
package zalmerio.eye.data.store.file;

public class StoreFileInfoUpdateRequest {
}
