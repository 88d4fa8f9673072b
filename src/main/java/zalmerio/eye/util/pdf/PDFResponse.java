package zalmerio.eye.util.pdf;

/**
 * The result of PDFUtil.generatePDF: status 0 when the PDF was made, 1 when it failed, and the
 * path of the file made.
 */
public class PDFResponse {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;

	protected int status = STATUS_OK;

	protected String path = null;

	public PDFResponse() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String toString() {
		return "[status=" + status + ", path=" + path + "]";
	}
}
