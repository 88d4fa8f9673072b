package zalmerio.middleware.bl.commons.popup.pojo;

/**
 * A popup sent back to the UI: its kind and the message it shows.
 */
public class PopupModel {

	protected PopupType popupType;
	protected String message;

	public PopupType getPopupType() {
		return popupType;
	}

	public void setPopupType(PopupType popupType) {
		this.popupType = popupType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
