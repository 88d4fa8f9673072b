/*
 * Declares an empty type with no fields or methods.
 */
package zalmerio.eye.data.transform;

public class TransformationEvent {

}
