/*
 * Request holder with a single private type string.
 */
package zalmerio.eye.audity;

public class GraphFetchRequest {

    private String type;

}
