/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package zalmerio.eye.util.pdf;

public class HTMLResponse {
}
