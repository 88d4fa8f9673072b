/*
 * The three kinds of popup: ERROR, WARNING and CONFIRM.
 */
package zalmerio.middleware.bl.commons.popup.pojo;

public enum PopupType {
	ERROR, WARNING, CONFIRM
}
