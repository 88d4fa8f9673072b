package zalmerio.middleware.bl.manager.general.pojo;

/**
 * The answer to a restart request or a restart status query: whether it succeeded, and the message
 * to show.
 */
public class RestartResp {
    protected boolean success;
    protected String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
