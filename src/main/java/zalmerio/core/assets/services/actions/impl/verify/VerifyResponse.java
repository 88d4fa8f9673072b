package zalmerio.core.assets.services.actions.impl.verify;

/**
 * The outcome of a Verifiable's check: whether it succeeded and, when it failed, why.
 */
public class VerifyResponse {

    protected boolean success = false;

    protected String errorMessage = null;

    public VerifyResponse() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
