package zalmerio.middleware.bl.manager.administration.settings.pojo;

/**
 * Progress of a background file copy: whether it has finished and its current status text.
 */
public class FileCopyResp {

	private boolean finished = false;
	private String message = null;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
