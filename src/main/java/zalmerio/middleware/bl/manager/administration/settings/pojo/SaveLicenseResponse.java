package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

/**
 * The answer to saving the license configuration: whether the server must be restarted for it to
 * take effect.
 */
public class SaveLicenseResponse implements Serializable {
	private static final long serialVersionUID = -1829204431156628473L;
	private boolean restart;

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}
}
