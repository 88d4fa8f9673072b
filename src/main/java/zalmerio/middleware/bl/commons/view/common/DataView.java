package zalmerio.middleware.bl.commons.view.common;

/**
 * View that carries one data object as it is; data stays null when built without one, and is
 * stored and returned without copying.
 */
public class DataView<T> implements ZalmerioView {

	T data;

	public DataView() {
	}

	public DataView(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

}
