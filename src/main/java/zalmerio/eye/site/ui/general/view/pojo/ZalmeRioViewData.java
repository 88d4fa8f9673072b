/*
 * Payload type for a view's data; it declares no fields of its own.
 */
package zalmerio.eye.site.ui.general.view.pojo;

public class ZalmeRioViewData {

}
