/*
 * Holds a task's outcome as a result code and an optional message. The code starts at -1, which
 * matches neither SUCCESS nor FAIL, so isSuccess and isFail both return false until a code is set.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobTaskResponse {

	public static final int SUCCESS = 1;
	public static final int FAIL = 2;

	protected int resultType = -1;
	protected String message = null;

	public ZalmeRioJobTaskResponse() {

	}

	public ZalmeRioJobTaskResponse(int resultType) {
		this.resultType = resultType;
	}

	public ZalmeRioJobTaskResponse(int resultType, String message) {
		this.resultType = resultType;
		this.message = message;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Codes other than the two constants print as their number, e.g. -1 prints as "-1".
	 */
	public String getResultTypeString() {
		String result = null;
		switch (resultType) {
		case SUCCESS:
			result = "Success";
			break;
		case FAIL:
			result = "Fail";
			break;
		default:
			result = String.valueOf(resultType);
		}
		return result;
	}

	/**
	 * Example output: resultType=Fail, message=disk full; a null message prints as empty text.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("resultType=");
		buffer.append(getResultTypeString());
		buffer.append(", message=");
		buffer.append(message == null ? "" : message);
		return buffer.toString();
	}

	public boolean isSuccess() {
		return (resultType == SUCCESS);
	}

	public boolean isFail() {
		return (resultType == FAIL);
	}
}
