/*
 * Declares a class with no fields or methods.
 */
package zalmerio.eye.data.filters.query.inputs;

public class UpdateQueryInputs {
	
}
