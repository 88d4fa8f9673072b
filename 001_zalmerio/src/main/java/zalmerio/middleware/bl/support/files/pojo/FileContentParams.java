package zalmerio.middleware.bl.support.files.pojo;

/**
 * The body of the file content requests: the path of the file, and the text to save in it.
 */
public class FileContentParams {

	protected String path;
	protected String text;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
