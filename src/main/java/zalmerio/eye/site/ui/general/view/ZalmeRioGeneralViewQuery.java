/*
 * Query passed through every builder method; it declares no fields.
 */
package zalmerio.eye.site.ui.general.view;

public class ZalmeRioGeneralViewQuery {

}
